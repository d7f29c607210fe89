/*
 * Each onResume checks, in order, whether the shared LockHelper is active, whether a pad is
 * already up, and whether the passcode setting is on. Only then does it build a PIN pad in auth
 * mode with the stored code and lay it over the whole window. A correct PIN or fingerprint calls
 * unlock, which removes the pad and deactivates LockHelper. Later resumes then pass straight
 * through until LockHelper is active again.
 */
package com.dormevia.downloadvideobrowserfree.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.beautycoder.pflockscreen.PFFLockScreenConfiguration;
import com.beautycoder.pflockscreen.fragments.PFLockScreenFragment;
import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.app.BrowserApp;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import unnamed.LockHelper;

/**
 * Base of the passcode-guarded screens. While lockHelper is active and the lock is on, the screen
 * is covered by the PIN pad in check mode until the stored code is entered.
 */
public class ThemablePasscodeSettingActivity extends AppCompatActivity {

    public static final String LOCK_TAG = "passcode_lock";

    public LockHelper lockHelper = LockHelper.getInstance();
    public PFLockScreenFragment lockScreenFragment;

    @Override
    protected void onResume() {
        super.onResume();
        // lockScreenFragment is non-null while a pad is up, which stops a second resume from
        // stacking another pad.
        if (!lockHelper.isActive() || lockScreenFragment != null) {
            return;
        }
        PreferenceManager preferences = BrowserApp.getAppComponent().preferenceManager();
        if (!preferences.isPasscodeLockEnabled()) {
            // With the setting off the helper is reset here, so the next resume returns at the
            // first check.
            lockHelper.setActive(false);
            return;
        }
        lockScreenFragment = new PFLockScreenFragment();
        lockScreenFragment.setConfiguration(new PFFLockScreenConfiguration.Builder(this)
                .setTitle(getString(R.string.enter_passcode))
                .setMode(PFFLockScreenConfiguration.MODE_AUTH)
                .build());
        lockScreenFragment.setEncodedPinCode(preferences.getPasscode());
        lockScreenFragment.setLoginListener(new PFLockScreenFragment.OnPFLockScreenLoginListener() {
            @Override
            public void onCodeInputSuccessful() {
                unlock();
            }

            @Override
            public void onFingerprintSuccessful() {
                unlock();
            }

            // A wrong entry does nothing, so the pad stays up for another try.
            @Override
            public void onPinLoginFailed() {
            }

            @Override
            public void onFingerprintLoginFailed() {
            }
        });
        // A pad the system restored after a configuration change has lost its code and listener.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment restored = getSupportFragmentManager().findFragmentByTag(LOCK_TAG);
        if (restored != null) {
            transaction.remove(restored);
        }
        // android.R.id.content is the window's root content view, so the pad covers the activity's
        // own layout.
        transaction.add(android.R.id.content, lockScreenFragment, LOCK_TAG).commit();
    }

    /**
     * Order matters: the fragment is removed while the field still points at it, then the field is
     * cleared so the next locked resume builds a new pad.
     */
    public void unlock() {
        getSupportFragmentManager().beginTransaction().remove(lockScreenFragment).commit();
        lockScreenFragment = null;
        lockHelper.setActive(false);
    }
}
