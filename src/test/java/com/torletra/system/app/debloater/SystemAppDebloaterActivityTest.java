/*
 * Drives the main debloater screen under Robolectric against a device tree that installDevice
 * copies fresh before each test, and checks both what the screen shows and which files the app's
 * commands change. launch waits for the list adapter, tick clicks a row by its label, pressOkOn
 * answers the "Are you sure?" dialog, and delete chains them up to the reboot question. Results
 * are awaited with waitFor because the app's work lands after the click returns. Rows are labels
 * of the files in path, e.g. Email.frz shows as "Email (F)".
 */
package com.torletra.system.app.debloater;

import static com.torletra.system.app.debloater.Start.installDevice;
import static com.torletra.system.app.debloater.Start.press;
import static com.torletra.system.app.debloater.Start.rows;
import static com.torletra.system.app.debloater.Start.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemAppDebloaterActivityTest {

	/**
	 * device is the root of the copied tree; apps is the folder the app lists.
	 */
	private File device;
	private File apps;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so files frozen or deleted by one test are back for the next.
		device = installDevice();
		apps = new File(SystemAppDebloaterActivity.path);
	}

	private SystemAppDebloaterActivity launch() throws Exception {
		SystemAppDebloaterActivity activity = Robolectric.buildActivity(SystemAppDebloaterActivity.class).setup().get();
		// The adapter is set only once loading has finished. Asserting the result fails the test
		// after 20 s instead of going on with no list.
		assertTrue(waitFor(() -> activity.getListAdapter() != null));
		return activity;
	}

	/** The latest dialog shown with this title, or null. */
	private static AlertDialog dialog(String title) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches newest first because a title such as "Are you sure?" can be shown several times
		// in one test. Progress dialogs are skipped so that only alert dialogs are compared and
		// cast.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (!(dialogs.get(i) instanceof ProgressDialog)
					&& title.equals(String.valueOf(shadowOf(dialogs.get(i)).getTitle()))) {
				return (AlertDialog) dialogs.get(i);
			}
		}
		return null;
	}

	private static CheckedTextView tick(SystemAppDebloaterActivity activity, String row) {
		ListView list = activity.getListView();
		// The label must match exactly, suffix included, e.g. "Email (F)".
		int position = rows(activity).indexOf(row);
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt takes a visible-child index, which equals the adapter position only while the
		// list is scrolled to the top.
		return (CheckedTextView) list.getChildAt(position);
	}

	private static void pressOkOn(String message) {
		AlertDialog sure = dialog("Are you sure?");
		// Only the opening words of the confirmation message are checked.
		assertTrue(String.valueOf(shadowOf(sure).getMessage()).startsWith(message));
		press(sure, AlertDialog.BUTTON_POSITIVE);
	}

	/** Ticks the row, deletes it with Ok and returns the reboot question that follows. */
	private static AlertDialog delete(SystemAppDebloaterActivity activity, String row) throws Exception {
		tick(activity, row);
		activity.findViewById(R.id.button_deb_delete).performClick();
		pressOkOn("WARNING!");
		// The reboot question appears only after the delete work ends, so the method waits for it.
		assertTrue(waitFor(() -> dialog("Reboot?") != null));
		return dialog("Reboot?");
	}

	private List<String> files() {
		// File.list gives no fixed order, so the names are sorted for comparing lists.
		String[] names = apps.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void withoutRootOnlyExitIsOffered() throws Exception {
		// With this marker in the device tree, root is refused.
		new File(device, "su-denied").createNewFile();
		SystemAppDebloaterActivity activity = Robolectric.buildActivity(SystemAppDebloaterActivity.class).setup().get();
		AlertDialog noRoot = dialog("No root permission given!");
		assertTrue(String.valueOf(shadowOf(noRoot).getMessage()).contains("remove System App Debloater"));
		assertNull(activity.getListAdapter());
		// The tools folder was never created, so nothing was copied without root.
		assertFalse(new File(SystemAppDebloaterActivity.dataPath).exists());

		press(noRoot, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutBusyboxTheMarketIsOfferedOrTheListIsUsedWithout() throws Exception {
		SystemAppDebloaterActivity stays = launch();
		AlertDialog busybox = dialog("Busybox not detected!");
		press(busybox, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(busybox.isShowing());
		assertFalse(stays.isFinishing());
		// Cancel dismisses the busybox dialog and the three apps are still listed.
		assertEquals(3, rows(stays).size());

		// Forgets the first launch's dialogs so that the next lookup finds the second one.
		ShadowDialog.reset();
		SystemAppDebloaterActivity leaves = launch();
		press(dialog("Busybox not detected!"), AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(leaves).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/search?q=busybox", market.getDataString());
		assertTrue(leaves.isFinishing());
	}

	@Test
	public void firstRunCopiesTheBundledToolsAsExecutables() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		for (String tool : new String[] {"pm", "reboot"}) {
			File copy = new File(SystemAppDebloaterActivity.dataPath, tool);
			// The copy finishes after launch, so this waits until the file exists and is
			// executable. The tool name labels any failure.
			assertTrue(tool, waitFor(copy::canExecute));
			int id = tool.equals("pm") ? R.raw.pm : R.raw.reboot;
			// The copy must match the raw resource byte for byte.
			assertArrayEquals(activity.getResources().openRawResource(id).readAllBytes(),
					Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void listShowsTheAppsOfPathSortedWithFrozenMarked() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		// This is the first progress dialog shown, and it must be dismissed once the list is
		// ready.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals("Loading...", shadowOf(loading).getMessage());
		assertFalse(loading.isShowing());
		// The order ignores case, so "calculator" sits between "Browser" and "Email (F)".
		assertEquals(Arrays.asList("Browser", "calculator", "Email (F)"), rows(activity));
	}

	@Test
	public void tickingTogglesTheRowAndTheBarShowsWhileARowIsTicked() throws Exception {
		// An .apk that is not a real package: ticking it shows "Failed", leaves it unticked and
		// keeps the bar hidden.
		Files.write(new File(apps, "Broken.apk").toPath(), "not a package".getBytes());
		SystemAppDebloaterActivity activity = launch();
		View bar = activity.findViewById(R.id.linear_buttons_debloat);
		assertEquals(View.GONE, bar.getVisibility());

		assertFalse(tick(activity, "Broken").isChecked());
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, bar.getVisibility());

		assertTrue(tick(activity, "Browser").isChecked());
		assertTrue(tick(activity, "calculator").isChecked());
		assertFalse(tick(activity, "Browser").isChecked());
		// The bar stays visible while any row is ticked and hides when the last tick goes.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertFalse(tick(activity, "calculator").isChecked());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void tickMarksStayWithTheirRowsWhenTheListScrolls() throws Exception {
		// Adds 30 copies, App10 to App39, for 33 rows sorted with App10 first, so the list
		// outgrows the screen and reuses row views when scrolled.
		for (int i = 10; i < 40; i++) {
			Files.copy(new File(apps, "Browser.apk").toPath(), new File(apps, "App" + i + ".apk").toPath());
		}
		SystemAppDebloaterActivity activity = launch();
		ListView list = activity.getListView();
		tick(activity, "App10");
		// Scrolling by one screen height must not carry App10's tick onto a reused view.
		list.scrollListBy(list.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			assertFalse(((CheckedTextView) list.getChildAt(i)).isChecked());
		}
		int last = list.getChildCount() - 1;
		// The position is absolute: the first visible position plus the child index.
		list.performItemClick(list.getChildAt(last), list.getFirstVisiblePosition() + last, 0);
		assertTrue(((CheckedTextView) list.getChildAt(last)).isChecked());

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Ticks follow rows, not views: back at the top, App10 is still ticked and App11 is not.
		assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
		assertFalse(((CheckedTextView) list.getChildAt(1)).isChecked());
	}

	@Test
	public void freezeRenamesTheTickedApksToFrz() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		tick(activity, "Browser");
		activity.findViewById(R.id.button_deb_freeze).performClick();
		pressOkOn("Press Ok to freeze selected app(s)");
		assertTrue(waitFor(() -> rows(activity).contains("Browser (F)")));
		assertEquals("Froze:\nBrowser", ShadowToast.getTextOfLatestToast());
		// Only Browser.apk is renamed. Browser.odex is left alone, and Email.frz was frozen
		// already.
		assertEquals(Arrays.asList("Browser.frz", "Browser.odex", "Email.frz", "calculator.apk"), files());
		assertEquals(View.GONE, activity.findViewById(R.id.linear_buttons_debloat).getVisibility());
	}

	@Test
	public void cancelLeavesTheAppsAsTheyWere() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		List<String> before = files();
		tick(activity, "Browser");
		activity.findViewById(R.id.button_deb_delete).performClick();
		press(dialog("Are you sure?"), AlertDialog.BUTTON_NEGATIVE);
		// Cancel starts no work, so no progress dialog follows.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(before, files());
		assertTrue(new File(device, "data/data/com.android.browser").exists());
	}

	@Test
	public void defrostRenamesATickedFrozenAppBackToApk() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		// A frozen row can be ticked like any other.
		assertTrue(tick(activity, "Email (F)").isChecked());
		assertTrue(new File(apps, "Email.frz").exists());
		assertFalse(new File(apps, "Email.apk").exists());

		activity.findViewById(R.id.button_deb_defrost).performClick();
		pressOkOn("Press Ok to defrost selected app(s)");
		assertTrue(waitFor(() -> rows(activity).contains("Email")));
		assertEquals("Defrosted:\nEmail", ShadowToast.getTextOfLatestToast());
		// Email.frz becomes Email.apk again.
		assertEquals(Arrays.asList("Browser.apk", "Browser.odex", "Email.apk", "calculator.apk"), files());
	}

	@Test
	public void deleteRemovesTheAppAndItsDataThenRebootClearsTheCaches() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		// Email is ticked together with Browser, so both are deleted and only calculator.apk is
		// left.
		tick(activity, "Email (F)");
		AlertDialog reboot = delete(activity, "Browser");
		assertEquals(Arrays.asList("calculator.apk"), files());
		assertFalse(new File(device, "data/data/com.android.browser").exists());

		// Ok on the reboot question reboots the device, and dalvik-cache and cache end up empty.
		press(reboot, AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> new File(device, "rebooted").exists()));
		assertEquals(0, new File(device, "data/dalvik-cache").list().length);
		assertEquals(0, new File(device, "cache").list().length);
	}

	@Test
	public void deleteWithoutRebootReloadsTheList() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		// Declining the reboot reloads the list without calculator and leaves cache untouched, as
		// cache/last_log shows.
		press(delete(activity, "calculator"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(waitFor(() -> rows(activity).equals(Arrays.asList("Browser", "Email (F)"))));
		assertEquals(View.GONE, activity.findViewById(R.id.linear_buttons_debloat).getVisibility());
		assertFalse(new File(device, "rebooted").exists());
		assertTrue(new File(device, "cache/last_log").exists());
	}

	@Test
	public void clearUnticksEveryRow() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		// Clear hides the bar at once and installs a new adapter later; comparing references
		// detects that new adapter.
		Object before = activity.getListAdapter();
		tick(activity, "Browser");
		activity.findViewById(R.id.button_deb_clear).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.linear_buttons_debloat).getVisibility());
		assertTrue(waitFor(() -> activity.getListAdapter() != before));
		ListView list = activity.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			assertFalse(((CheckedTextView) list.getChildAt(i)).isChecked());
		}
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		SystemAppDebloaterActivity activity = launch();
		// Only a key-down is sent, straight to onKeyDown.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog exit = dialog("Are you sure?");
		assertEquals("Press Ok to exit the app", shadowOf(exit).getMessage());
		press(exit, AlertDialog.BUTTON_NEGATIVE);
		// Cancel keeps the activity open; only Ok finishes it.
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		press(dialog("Are you sure?"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
