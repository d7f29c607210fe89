/*
 * Settings screen that turns a passcode lock on or off and changes its code, showing a
 * PFLockScreenFragment in framePasscodeSetting while the settings row rlPasscodeLockSetting is
 * hidden. Turning the lock on runs create mode, then a re-entry check against the code just
 * created, and only then saves it to PreferenceManager and enables the lock. Turning it off, or
 * changing it, first checks the stored code; a change then goes through create and re-entry again.
 * The flags creatingCode and changingPasscode must be set before showPasscodeFragment runs,
 * because it reads them to pick the fragment mode and listeners.
 */
package com.dormevia.downloadvideobrowserfree.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.beautycoder.pflockscreen.PFFLockScreenConfiguration;
import com.beautycoder.pflockscreen.fragments.PFLockScreenFragment;
import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.app.BrowserApp;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import javax.inject.Inject;

import androidx.fragment.app.FragmentTransaction;

public class PassCodeLockActivity extends ThemablePasscodeSettingActivity {

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    @BindView(R.id.rl_passcode_lock_setting)
    public RelativeLayout rlPasscodeLockSetting;

    @BindView(R.id.txt_on_off_passcode)
    public TextView txtOnOffPasscode;

    @BindView(R.id.txt_change_passcode)
    public TextView txtChangePasscode;

    @BindView(R.id.frame_passcode_setting)
    public FrameLayout framePasscodeSetting;

    @Inject
    public PreferenceManager preferenceManager;

    /**
     * When true, showPasscodeFragment builds a create-mode fragment; when false, an auth-mode
     * fragment checked against the stored code.
     */
    public boolean creatingCode = false;
    /**
     * Decides what a successful auth does in loginListener: true goes on to create a new code,
     * false turns the lock off.
     */
    public boolean changingPasscode = false;

    /**
     * True while the fragment frame replaces the settings row; onBackPressed reads it to return to
     * the row instead of leaving the screen.
     */
    public boolean inPasscodeSetting = false;

    /**
     * Encoded code from the create step, held only until the re-entry check in showVerifyFragment
     * passes and it is saved.
     */
    public String passcode = "";

    /**
     * Called after the user enters a new code; a second fragment must confirm it before anything
     * is stored.
     */
    public final PFLockScreenFragment.OnPFLockScreenCodeCreateListener codeCreateListener = new PFLockScreenFragment.OnPFLockScreenCodeCreateListener() {
        @Override
        public void onCodeCreated(String encodedCode) {
            passcode = encodedCode;
            showVerifyFragment();
        }
    };

    /**
     * Used for auth against the stored code; the PIN and fingerprint success paths do the same
     * work, so a change to one should be made to the other.
     */
    public final PFLockScreenFragment.OnPFLockScreenLoginListener loginListener = new PFLockScreenFragment.OnPFLockScreenLoginListener() {

        @Override
        public void onCodeInputSuccessful() {
            // Change flow: the old code has been confirmed, so switch to create mode for the new
            // one.
            if (changingPasscode) {
                creatingCode = true;
                showPasscodeFragment();
            } else {
                // Disable flow: restore the row with the lock shown as off, and grey out and
                // disable the change option, since there is no code to change.
                txtOnOffPasscode.setText(getResources().getString(R.string.off_passcode_lock));

                txtChangePasscode.setTextColor(getResources().getColor(R.color.color_gray));
                txtChangePasscode.setEnabled(false);

                rlPasscodeLockSetting.setVisibility(View.VISIBLE);
                framePasscodeSetting.setVisibility(View.GONE);

                inPasscodeSetting = false;

                preferenceManager.setPasscodeLockEnabled(false);
            }
        }

        @Override
        public void onPinLoginFailed() {
        }

        @Override
        public void onFingerprintSuccessful() {

            if (changingPasscode) {
                creatingCode = true;
                showPasscodeFragment();
            } else {
                txtOnOffPasscode.setText(getResources().getString(R.string.off_passcode_lock));

                txtChangePasscode.setTextColor(getResources().getColor(R.color.color_gray));
                txtChangePasscode.setEnabled(false);

                rlPasscodeLockSetting.setVisibility(View.VISIBLE);
                framePasscodeSetting.setVisibility(View.GONE);

                inPasscodeSetting = false;

                preferenceManager.setPasscodeLockEnabled(false);
            }
        }

        @Override
        public void onFingerprintLoginFailed() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.passcode_lock_settings);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable arrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setHomeAsUpIndicator(arrow);

        // Sets the initial labels from the saved setting; the change option is clickable only
        // while the lock is enabled.
        if (preferenceManager.isPasscodeLockEnabled()) {
            txtOnOffPasscode.setText(getResources().getString(R.string.on_passcode_lock));

            txtChangePasscode.setTextColor(getResources().getColor(R.color.color_blue));
            txtChangePasscode.setEnabled(true);

        } else {
            txtOnOffPasscode.setText(getResources().getString(R.string.off_passcode_lock));

            txtChangePasscode.setTextColor(getResources().getColor(R.color.color_gray));
            txtChangePasscode.setEnabled(false);
        }
    }

    @OnClick(R.id.txt_on_off_passcode)
    public void clickOnOffPasscode() {
        // Lock on: clear both flags so the fragment runs in auth mode and a success turns the lock
        // off.
        if (preferenceManager.isPasscodeLockEnabled()) {
            changingPasscode = false;
            creatingCode = false;

            framePasscodeSetting.setVisibility(View.VISIBLE);
            rlPasscodeLockSetting.setVisibility(View.GONE);
            inPasscodeSetting = true;
            showPasscodeFragment();

        } else {

            // Lock off: go straight to create mode; the new code is saved only after
            // showVerifyFragment confirms it.
            creatingCode = true;

            framePasscodeSetting.setVisibility(View.VISIBLE);
            rlPasscodeLockSetting.setVisibility(View.GONE);
            inPasscodeSetting = true;
            showPasscodeFragment();
        }
    }

    @OnClick(R.id.txt_change_passcode)
    public void clickChangePasscode() {
        // Auth first with the stored code; loginListener then moves to create mode because this
        // flag is set.
        changingPasscode = true;
        creatingCode = false;

        framePasscodeSetting.setVisibility(View.VISIBLE);
        rlPasscodeLockSetting.setVisibility(View.GONE);
        inPasscodeSetting = true;

        showPasscodeFragment();
    }

    /**
     * Builds a new fragment on each call and replaces whatever the frame holds, so the flags at
     * call time decide its behaviour.
     */
    public final void showPasscodeFragment() {
        PFLockScreenFragment mLockScreenFragment = new PFLockScreenFragment();
        PFFLockScreenConfiguration.Builder builder = new PFFLockScreenConfiguration.Builder(this)
                .setTitle(creatingCode ? "Create Code" : "Unlock with your pin code or fingerprint")
                .setUseFingerprint(true);

        // create mode makes a new code, auth mode checks the entered code against a stored one
        int fragmentMode = creatingCode ? PFFLockScreenConfiguration.MODE_CREATE : PFFLockScreenConfiguration.MODE_AUTH;
        builder.setMode(fragmentMode);
        // Only auth mode needs the stored encoded code to compare with and the login listener;
        // create mode reports through codeCreateListener.
        if (!creatingCode) {
            mLockScreenFragment.setEncodedPinCode(preferenceManager.getPasscode());
            mLockScreenFragment.setLoginListener(loginListener);
        }
        mLockScreenFragment.setConfiguration(builder.build());
        mLockScreenFragment.setCodeCreateListener(codeCreateListener);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_passcode_setting, mLockScreenFragment);
        transaction.commit();

    }

    /**
     * Re-entry step of the create flow: an auth-mode fragment compares the input with the
     * just-created passcode field rather than the stored one.
     */
    public final void showVerifyFragment() {
        PFLockScreenFragment mLockScreenFragment = new PFLockScreenFragment();
        PFFLockScreenConfiguration.Builder builder = new PFFLockScreenConfiguration.Builder(this)
                .setTitle(getResources().getString(R.string.re_enter_password))
                .setUseFingerprint(true);

        builder.setMode(PFFLockScreenConfiguration.MODE_AUTH);

        mLockScreenFragment.setEncodedPinCode(passcode);
        mLockScreenFragment.setConfiguration(builder.build());

        // On success, whether by PIN or fingerprint, the new code is saved, the lock enabled and
        // the settings row shown again with the change option active.
        mLockScreenFragment.setLoginListener(new PFLockScreenFragment.OnPFLockScreenLoginListener() {

            @Override
            public void onCodeInputSuccessful() {

                preferenceManager.setPasscode(passcode);

                txtOnOffPasscode.setText(getResources().getString(R.string.on_passcode_lock));

                txtChangePasscode.setTextColor(getResources().getColor(R.color.color_blue));
                txtChangePasscode.setEnabled(true);

                rlPasscodeLockSetting.setVisibility(View.VISIBLE);
                framePasscodeSetting.setVisibility(View.GONE);

                inPasscodeSetting = false;

                preferenceManager.setPasscodeLockEnabled(true);

            }

            @Override
            public void onFingerprintSuccessful() {
                preferenceManager.setPasscode(passcode);

                txtOnOffPasscode.setText(getResources().getString(R.string.on_passcode_lock));

                txtChangePasscode.setTextColor(getResources().getColor(R.color.color_blue));
                txtChangePasscode.setEnabled(true);

                rlPasscodeLockSetting.setVisibility(View.VISIBLE);
                framePasscodeSetting.setVisibility(View.GONE);

                inPasscodeSetting = false;

                preferenceManager.setPasscodeLockEnabled(true);
            }

            @Override
            public void onFingerprintLoginFailed() {

            }

            @Override
            public void onPinLoginFailed() {

            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_passcode_setting, mLockScreenFragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The Up arrow closes the screen at once, even in the middle of a passcode step,
                // unlike the back key.
                lockHelper.setActive(false);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back during a passcode step only hides the frame and shows the settings row; nothing is
        // saved and the fragment stays in the hidden frame.
        if (inPasscodeSetting) {
            rlPasscodeLockSetting.setVisibility(View.VISIBLE);
            framePasscodeSetting.setVisibility(View.GONE);
            inPasscodeSetting = false;
        } else super.onBackPressed();
    }
}
