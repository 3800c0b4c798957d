/*
 * Shows a one-time disclaimer before opening SystemAppDebloaterActivity; accepting stores a
 * "Disclaimer" flag so later launches go straight there.
 */
package com.torletra.system.app.debloater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

public class Disclaimer extends Activity {

	/**
	 * Holds the stored flag, which reads false when it was never set, so a fresh install shows the
	 * dialog.
	 */
	boolean dis = false;
	private SharedPreferences mSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

		dis = mSettings.getBoolean("Disclaimer", false);

		if (dis == false) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle("DISCLAIMER");
			// Back or an outside tap cannot dismiss the dialog, so the user must press one of the
			// two buttons.
			myAlertDialog.setCancelable(false);
			myAlertDialog
					.setMessage("I, the app developer, will not be held responsible if you lose data or your device gets damaged in the use of this app. This app can and will remove system apps and their data. Some system apps are required for your phone to function. Proceed at your own risk. Upon accepting; the app will check if you have superuser permission and busybox, both of which are required. On the Superuser Request, click allow.");
			myAlertDialog.setPositiveButton("Accept",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

							// commit writes synchronously, so the flag is saved before the next
							// activity starts.
							SharedPreferences.Editor editor = mSettings.edit();
							editor.putBoolean("Disclaimer", true);
							editor.commit();

							startActivity(new Intent(Disclaimer.this,
									SystemAppDebloaterActivity.class));
							// Finishing removes this screen from the back stack, so Back from the
							// main activity does not return here.
							finish();
						}
					});
			myAlertDialog.setNegativeButton("Decline",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Declining saves nothing, so the dialog appears again on the next
							// launch.
							finish();
						}
					});
			myAlertDialog.show();
		} else {
			startActivity(new Intent(Disclaimer.this,
					SystemAppDebloaterActivity.class));
			finish();
			
		}

	}
}
