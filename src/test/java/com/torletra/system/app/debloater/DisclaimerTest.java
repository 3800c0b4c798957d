/*
 * Checks the disclaimer screen under Robolectric. It shows a dialog titled DISCLAIMER that neither
 * Back nor a touch outside can dismiss. Accept stores the "Disclaimer" preference as true, starts
 * SystemAppDebloaterActivity and finishes. Decline finishes without starting anything or storing a
 * value, so the next launch asks again. Once the flag is true, a launch skips the dialog and goes
 * straight to the main screen.
 */
package com.torletra.system.app.debloater;

import static com.torletra.system.app.debloater.Start.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

	/**
	 * Reads the default shared preferences, which is where the tests expect the activity to record
	 * acceptance.
	 */
	private static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void acceptIsStoredAndOpensTheMainScreen() {
		Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("DISCLAIMER", shadowOf(dialog).getTitle());
		// Back is sent while the dialog is shown, and the next assert requires the dialog to stay
		// open.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

		// press also idles the main looper, so the preference write and activity start that the
		// click posts have run before the asserts.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings().getBoolean("Disclaimer", false));
		assertEquals(SystemAppDebloaterActivity.class.getName(),
				shadowOf(disclaimer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(disclaimer.isFinishing());
	}

	@Test
	public void declineAsksAgainNextLaunchAndAnAcceptedDisclaimerIsSkipped() {
		Disclaimer declined = Robolectric.buildActivity(Disclaimer.class).setup().get();
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());
		assertNull(shadowOf(declined).getNextStartedActivity());
		// This checks contains rather than getBoolean, because a stored false would also read as
		// false; declining must leave no key at all.
		assertFalse(settings().contains("Disclaimer"));

		// Clears the recorded dialogs so that getLatestDialog can only return the second launch's
		// dialog.
		ShadowDialog.reset();
		Robolectric.buildActivity(Disclaimer.class).setup();
		assertEquals("DISCLAIMER", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		// commit writes synchronously, so the flag is there when the next activity reads it.
		settings().edit().putBoolean("Disclaimer", true).commit();
		ShadowDialog.reset();
		Disclaimer accepted = Robolectric.buildActivity(Disclaimer.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(SystemAppDebloaterActivity.class.getName(),
				shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
		assertTrue(accepted.isFinishing());
	}
}
