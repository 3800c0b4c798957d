package com.torletra.system.app.debloater;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, with Robolectric as the host that a phone's launcher would be: it runs the app
 * on a fresh copy of the stand-in rooted device from stubs/, presses Accept on the disclaimer as
 * a first-time user would, and prints what each screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private int printed = 0;

	@Test
	public void start() throws Exception {
		installDevice();
		Disclaimer launcher = Robolectric.buildActivity(Disclaimer.class).setup().get();
		printDialogs();
		System.out.println("> Accept");
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		SystemAppDebloaterActivity main = Robolectric.buildActivity(SystemAppDebloaterActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		waitFor(() -> main.getListAdapter() != null);
		printDialogs();
		System.out.println("App list:");
		for (String row : rows(main)) {
			System.out.println("  " + row);
		}
	}

	private void printDialogs() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; printed < dialogs.size(); printed++) {
			Dialog dialog = dialogs.get(printed);
			if (dialog instanceof ProgressDialog) {
				System.out.println("[" + shadowOf((ProgressDialog) dialog).getMessage() + "]");
			} else {
				System.out.println("[" + shadowOf((AlertDialog) dialog).getTitle() + "] "
						+ shadowOf((AlertDialog) dialog).getMessage());
			}
		}
	}

	/**
	 * Copies the stand-in device from stubs/ to $DEVICE_ROOT and points the app at it. The app's
	 * own data folder is there, as on a phone where the app is installed; its files folder is not
	 * yet.
	 */
	static File installDevice() throws Exception {
		new ProcessBuilder("sh", "-c", "rm -rf \"${DEVICE_ROOT:?}\" && cp -r stubs \"$DEVICE_ROOT\"")
				.inheritIO().start().waitFor();
		File device = new File(System.getenv("DEVICE_ROOT"));
		File appData = new File(device, "data/data/com.torletra.system.app.debloater");
		appData.mkdirs();
		SystemAppDebloaterActivity.path = device + "/system/app";
		SystemAppDebloaterActivity.dataPath = appData + "/files";
		return device;
	}

	/** Presses a dialog's button and runs what the press posts to the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the app's background work has done what is asked, 20 s at most. */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	static List<String> rows(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}
}
