/*
 * Drives MainActivity through Robolectric as a user would: it starts the activity, presses volume
 * keys, fills in and confirms the PIN dialogs, clicks menu items and disguise buttons, and checks
 * what is visible, stored, toasted or started. Several small helpers carry the shared steps:
 * `press` and the dialog helpers idle the main looper after acting, so posted work has run before
 * the next assertion. Stored values such as the PIN and flags read through `Utils` outlive each
 * activity within a test, which is why several tests start a second activity to see what the first
 * one saved.
 */
package com.mr.M.teleWeb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        // `setup()` takes the activity through create, start, resume and visible, so the options
        // menu and the views are ready to assert on.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void press(MainActivity activity, int keyCode) {
        // Only ACTION_DOWN is sent, which is enough for the activity's key handling under test.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // This is the most recent dialog Robolectric saw, and it can be null before any dialog has
        // been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the PIN into the lock dialog on screen and presses OK. */
    private static void enter(String pin) {
        AlertDialog dialog = dialog();
        ((EditText) ((ShadowAlertDialog) Shadow.extract(dialog)).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cancel() {
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startWithLock(String pin) {
        MainActivity activity = start();
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        enter(pin);
        // The lock is stored by the first activity, and a fresh one is returned so the test starts
        // again from the disguise with a PIN already set.
        return start();
    }

    private static boolean stored(String key) {
        return (Boolean) Utils.getSharedPrefValue(key);
    }

    @Test
    public void startShowsTheDisguiseUnderTheActionBarAndTheHintUntilTheIntroIsStored() {
        MainActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.item_share));
        assertEquals(View.VISIBLE, activity.illusion.getVisibility());
        assertTrue(activity.introLabel.getText().toString().startsWith("Click Volume Down Button 2 times"));
        assertTrue(ShadowToast.showedToast("Click volume down button 2 times"));

        Utils.setSharedPrefValue("intro");
        // Once "intro" is stored, a new activity shows an empty hint label.
        assertEquals("", start().introLabel.getText().toString());
    }

    @Test
    public void doubleVolumeDownCreatesTheLockAndOpensThePage() {
        MainActivity activity = start();
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        // The null check is needed because a single press may not have created any dialog yet.
        assertFalse(dialog() != null && dialog().isShowing());
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        // The second press opens the creation dialog; cancelling it keeps the disguise and stores
        // no lock.
        cancel();
        assertTrue(ShadowToast.showedToast("You canceled..."));
        assertEquals(View.VISIBLE, activity.illusion.getVisibility());
        assertFalse(stored("lock"));

        // Here a single further press is expected to reopen the creation dialog.
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        enter("1234");
        assertTrue(stored("lock"));
        assertTrue(stored("intro"));
        assertTrue(ShadowToast.showedToast("Done"));
        assertEquals(View.GONE, activity.illusion.getVisibility());
        assertEquals(activity.URLToOpen, shadowOf(activity.webview).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.mProgress.getVisibility());
        // Page completion is simulated by calling the captured WebViewClient directly, which
        // should hide the progress view.
        shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, activity.URLToOpen);
        assertEquals(View.GONE, activity.mProgress.getVisibility());
    }

    @Test
    public void doubleVolumeDownUnlocksOnlyWithTheStoredPin() {
        MainActivity activity = startWithLock("1234");
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        // A wrong PIN leaves the disguise showing.
        enter("9999");
        assertEquals(View.VISIBLE, activity.illusion.getVisibility());

        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        enter("1234");
        assertEquals(View.GONE, activity.illusion.getVisibility());
        assertEquals(activity.URLToOpen, shadowOf(activity.webview).getLastLoadedUrl());

        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        cancel();
        // Cancelling the unlock dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doubleVolumeUpShowsTheDisguiseAgain() {
        MainActivity activity = start();
        // This opens the real app directly, with no PIN, so only the two volume-up presses are
        // under test.
        activity.openRealApp();
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(View.GONE, activity.illusion.getVisibility());
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(View.VISIBLE, activity.illusion.getVisibility());
    }

    @Test
    public void menuChangePinAsksForTheCurrentPinThenMakesANewOne() {
        MainActivity activity = startWithLock("1234");
        shadowOf(activity).clickMenuItem(R.id.item_pinchange);
        // The current PIN is entered into the unlock dialog, then 5678 into the creation dialog
        // that follows.
        enter("1234");
        enter("5678");
        assertEquals(View.GONE, activity.illusion.getVisibility());

        // A new activity proves the new PIN was stored, not just accepted.
        activity = start();
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        enter("5678");
        assertEquals(View.GONE, activity.illusion.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.item_pinchange);
        cancel();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuShareSendsTheStoreLink() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.item_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Share app link", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://play.google.com/store/apps/details?id=com.mr.M.teleWeb3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuKeyIsConsumedAtKeyDown() {
        MainActivity activity = start();
        // `onKeyDown` is called directly, bypassing dispatch, to check its return value alone.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    /** From here on, starting an activity that nothing handles throws; a browser handles http and https. */
    static void onlyABrowserHandlesViews() {
        Application application = RuntimeEnvironment.getApplication();
        // With checking on, starting an intent that no activity resolves throws instead of being
        // recorded.
        shadowOf(application).checkActivities(true);
        ComponentName browser = new ComponentName("web.browser", "web.browser.Browser");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        // Market-scheme intents now have no handler, which drives the buttons' fallbacks.
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    private static String click(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        // `getNextStartedActivity` consumes the recorded intent, so each click reads only its own
        // intent.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void disguiseButtonsOpenTheirPagesAndTheStoreWebPageWithoutAStoreApp() {
        MainActivity activity = start();
        // Before `onlyABrowserHandlesViews`, every intent is recorded unchecked, so the market
        // links appear as they are.
        assertEquals("https://channel.example/feedback?view_as=subscriber", click(activity, R.id.feedback));
        assertEquals("https://social.example/page", click(activity, R.id.page));
        assertEquals("market://details?id=com.example.otherapp", click(activity, R.id.update));
        assertEquals("market://details?id=com.mr.M.teleWeb3", click(activity, R.id.rate));

        onlyABrowserHandlesViews();
        // Once the market scheme fails, update falls back to an https store page with a language
        // parameter, and rate falls back to an http one.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.otherapp&hl=en_US",
                click(activity, R.id.update));
        assertEquals("http://play.google.com/store/apps/details?id=com.mr.M.teleWeb3", click(activity, R.id.rate));
    }
}
