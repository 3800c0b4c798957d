package com.torletra.system.app.debloater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

/**
 * Runs commands in a root shell through the activity's startCmds and doRegCmd, and waits for it
 * to end.
 */
public class ShellInterface {

	// Tells whether su gives a root shell: it exits with an error when root is refused.
	public static boolean isSuAvailable() {
		try {
			return SystemAppDebloaterActivity.startCmds(Collections.singletonList("id")).waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	// Returns what the command printed in the root shell, or an empty string when it can't run.
	public static String getProcessOutput(String command) {
		try {
			Process process = SystemAppDebloaterActivity.startCmds(Collections.singletonList(command));
			InputStream in = process.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			process.waitFor();
			return output.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static void runCommand(String command) {
		try {
			SystemAppDebloaterActivity.doRegCmd(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
