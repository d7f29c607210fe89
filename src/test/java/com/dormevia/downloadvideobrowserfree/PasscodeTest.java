/*
 * Tests the passcode lock in two places: its settings screen, opened from BrowserActivity's menu,
 * and the pad that covers the browser. The fields app and settings hold the activity controllers
 * that the helpers share. openSettings starts the app on first use, and lockOn and upArrow act on
 * the settings controller that openSettings last built. Robolectric only records started
 * activities, so the helpers build them from the intent and run each lifecycle step by hand, in
 * the order Android uses when one activity covers another and then returns. Codes are typed by
 * clicking the pad's digit and OK buttons, and stored values are compared with encodeCode output.
 */
package com.dormevia.downloadvideobrowserfree;

import static com.beautycoder.pflockscreen.fragments.PFLockScreenFragment.encodeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beautycoder.pflockscreen.fragments.PFLockScreenFragment;
import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.activity.PassCodeLockActivity;
import com.dormevia.downloadvideobrowserfree.app.BrowserApp;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The passcode lock, driven from BrowserActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    /**
     * Null until a test or openSettings starts the app; an explicit startApp in a test must come
     * before openSettings for openSettings to reuse it.
     */
    private ActivityController<BrowserActivity> app;
    /**
     * Controller of the most recently opened settings screen; upArrow finishes its lifecycle.
     */
    private ActivityController<PassCodeLockActivity> settings;

    /**
     * Reads the stored code and flag through the app's dependency component, which is where the
     * app's own code gets its preference manager.
     */
    private PreferenceManager prefs() {
        return BrowserApp.getAppComponent().preferenceManager();
    }

    @Test
    public void turningTheLockOnStoresTheCodeAndEnablesChange() {
        PassCodeLockActivity screen = openSettings();
        // With no code stored yet, changing the code is disabled.
        assertFalse(screen.txtChangePasscode.isEnabled());
        click(screen.txtOnOffPasscode);
        // The first entry sets the code and the second confirms it; both must match for anything
        // to be stored.
        enter(screen, "1234");
        enter(screen, "1234");
        // The preference holds the encoded form, not the raw digits.
        assertEquals(encodeCode("1234"), prefs().getPasscode());
        assertTrue(prefs().isPasscodeLockEnabled());
        assertTrue(screen.txtChangePasscode.isEnabled());
        assertEquals(View.VISIBLE, screen.rlPasscodeLockSetting.getVisibility());
    }

    @Test
    public void turningTheLockOffTakesTheStoredCode() {
        // lockOn leaves the browser resumed, so openSettings reuses the same app.
        lockOn("1234");
        PassCodeLockActivity screen = openSettings();
        assertTrue(screen.txtChangePasscode.isEnabled());
        click(screen.txtOnOffPasscode);
        // Turning the lock off asks once, for the stored code.
        enter(screen, "1234");
        assertFalse(prefs().isPasscodeLockEnabled());
        assertFalse(screen.txtChangePasscode.isEnabled());
        assertEquals(View.VISIBLE, screen.rlPasscodeLockSetting.getVisibility());
    }

    @Test
    public void changingTheCodeStoresTheNewOne() {
        lockOn("1234");
        PassCodeLockActivity screen = openSettings();
        click(screen.txtChangePasscode);
        // Changing the code asks for the old code first, then the new one twice.
        enter(screen, "1234");
        enter(screen, "5678");
        enter(screen, "5678");
        assertEquals(encodeCode("5678"), prefs().getPasscode());
        assertTrue(prefs().isPasscodeLockEnabled());
    }

    @Test
    public void backLeavesThePadAndTheUpArrowClosesTheScreen() {
        lockOn("1234"); // leaves by the up arrow, which closes the screen
        PassCodeLockActivity screen = openSettings();
        click(screen.txtChangePasscode);
        // Opening the change flow swaps the settings row for the pad frame.
        assertEquals(View.VISIBLE, screen.framePasscodeSetting.getVisibility());
        // The first back press only closes the pad; the screen stays open, as the next lines
        // check.
        screen.onBackPressed();
        Harness.idle();
        assertEquals(View.VISIBLE, screen.rlPasscodeLockSetting.getVisibility());
        assertEquals(View.GONE, screen.framePasscodeSetting.getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue("Back from the settings row closes the screen", screen.isFinishing());
    }

    @Test
    public void theLockGuardsOpeningTheApp() {
        // The code and flag are stored before the app starts, so BrowserActivity finds the lock
        // already on at launch.
        prefs().setPasscode(encodeCode("1234"));
        prefs().setPasscodeLockEnabled(true);
        // Assigned to the field because assertGuardedUntil reads the browser from it.
        app = Harness.startApp();
        assertGuardedUntil("1234");
    }

    @Test
    public void theLockSurvivesTurningTheScreen() {
        prefs().setPasscode(encodeCode("1234"));
        prefs().setPasscodeLockEnabled(true);
        app = Harness.startApp();
        // Recreating, as a screen rotation does, must bring the pad back in the new activity
        // instance.
        app.recreate();
        Harness.idle();
        assertGuardedUntil("1234");
    }

    @Test
    public void theLockGuardsComingBackButNotLeavingSettingsByTheUpArrow() {
        lockOn("1234");
        // Returning by the up arrow leaves no pad over the browser.
        assertNull("up arrow returns without asking", pad(app.get()));
        app.pause().stop();
        // A full stop and restart, as after leaving the app, must show the pad again.
        app.restart().resume();
        Harness.idle();
        assertGuardedUntil("1234");
    }

    @Test
    public void aWrongCodeChangesNothing() {
        lockOn("1234");
        PassCodeLockActivity screen = openSettings();
        click(screen.txtOnOffPasscode);
        // A wrong code on the turn-off prompt leaves the lock on and the pad open.
        enter(screen, "9999");
        assertTrue(prefs().isPasscodeLockEnabled());
        assertEquals(View.VISIBLE, screen.framePasscodeSetting.getVisibility());
        screen.onBackPressed();
        Harness.idle();
        assertTrue(screen.txtChangePasscode.isEnabled());
        click(screen.txtChangePasscode);
        // The wrong old code comes first, so the two matching new entries that follow must not be
        // accepted as a change.
        enter(screen, "9999");
        enter(screen, "5678");
        enter(screen, "5678");
        assertEquals("a wrong check never leads to a new code", encodeCode("1234"), prefs().getPasscode());
        assertTrue(prefs().isPasscodeLockEnabled());
    }

    @Test
    public void aSecondEntryThatDiffersStoresNothing() {
        PassCodeLockActivity screen = openSettings();
        click(screen.txtOnOffPasscode);
        enter(screen, "1234");
        // A confirmation that differs from the first entry stores nothing and leaves the lock off.
        enter(screen, "5678");
        assertEquals("", prefs().getPasscode());
        assertFalse(prefs().isPasscodeLockEnabled());
        assertFalse(screen.txtChangePasscode.isEnabled());
    }

    /** The browser is covered by the pad in check mode; a wrong code keeps it, the stored one removes it. */
    private void assertGuardedUntil(String code) {
        BrowserActivity browser = app.get();
        PFLockScreenFragment pad = pad(browser);
        assertNotNull("pad shown", pad);
        // The pad's view sits directly in android.R.id.content, over the whole activity, not
        // inside the app's content frame.
        assertEquals(android.R.id.content, ((View) pad.getView().getParent()).getId());
        assertTrue(pad.getView().isShown());
        // The wrong code is fixed as 0000, so this helper only works for codes other than 0000.
        enter(browser, "0000");
        assertNotNull("wrong code keeps the pad", pad(browser));
        enter(browser, code);
        assertNull("right code removes the pad", pad(browser));
        // Only one child remains in the content view, so the pad's container was removed as well
        // as the fragment.
        assertEquals("nothing covers the browser", 1, ((ViewGroup) browser.findViewById(android.R.id.content)).getChildCount());
    }

    /** Turns the lock on through the settings screen and leaves it by the up arrow. */
    private void lockOn(String code) {
        // After this helper returns, the settings screen is destroyed and the browser is resumed.
        PassCodeLockActivity screen = openSettings();
        click(screen.txtOnOffPasscode);
        enter(screen, code);
        enter(screen, code);
        upArrow();
    }

    private PassCodeLockActivity openSettings() {
        if (app == null) {
            app = Harness.startApp();
        }
        // In Robolectric a menu click only records the start request; the activity is built from
        // the intent below.
        shadowOf(app.get()).clickMenuItem(R.id.action_passcode);
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        // Guards against the menu item opening a different screen.
        assertEquals(PassCodeLockActivity.class.getName(), intent.getComponent().getClassName());
        // The order is browser pause, settings create, start and resume, then browser stop, as
        // when a new activity covers the old one.
        app.pause();
        settings = Robolectric.buildActivity(PassCodeLockActivity.class, intent).setup();
        app.stop();
        Harness.idle();
        return settings.get();
    }

    /** Taps the toolbar's up arrow, then does the system's part of returning to the browser. */
    private void upArrow() {
        ViewGroup toolbar = settings.get().toolbar;
        // Clicks each ImageButton child of the toolbar; the navigation icon is the one the toolbar
        // adds as an ImageButton.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
            }
        }
        // The up arrow only calls finish; Robolectric does not run the lifecycle that follows, so
        // the next lines do it.
        assertTrue(settings.get().isFinishing());
        // The browser restarts and resumes before the settings screen is stopped and destroyed,
        // matching the system's order on return.
        settings.pause();
        app.restart().resume();
        settings.stop().destroy();
        Harness.idle();
    }

    private static PFLockScreenFragment pad(FragmentActivity activity) {
        PFLockScreenFragment pad = null;
        // Fragments without a view are skipped, so a pad that has been removed or not yet created
        // counts as absent, and null means no pad.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PFLockScreenFragment && fragment.getView() != null) {
                pad = (PFLockScreenFragment) fragment;
            }
        }
        return pad;
    }

    private static void enter(FragmentActivity activity, String code) {
        View root = pad(activity).getView();
        // 'K' is added as an end marker and clicked as the OK button; for example "12" clicks 1, 2
        // and then OK.
        for (char digit : (code + "K").toCharArray()) {
            click(button(root, digit == 'K' ? "OK" : String.valueOf(digit)));
        }
    }

    /**
     * Depth-first search for a Button whose text equals the given text exactly; it returns the
     * first match in child order, or null, in which case the click throws.
     */
    private static View button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View view) {
        // performClick returns true only if a click listener ran, so a button without a handler
        // fails here; idle then runs the work the click posted.
        assertTrue(view.performClick());
        Harness.idle();
    }
}
