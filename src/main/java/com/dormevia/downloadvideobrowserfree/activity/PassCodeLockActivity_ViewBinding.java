/*
 * Wires PassCodeLockActivity's view fields and click handlers from a layout root: each required
 * view is looked up by id and cast to its field type, and the two TextViews also get debounced
 * click listeners that call clickOnOffPasscode and clickChangePasscode. unbind reverses this,
 * nulling the fields and removing the listeners.
 */
package com.dormevia.downloadvideobrowserfree.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dormevia.downloadvideobrowserfree.R;

public class PassCodeLockActivity_ViewBinding implements Unbinder {
    public PassCodeLockActivity target;

    /**
     * Kept so unbind can detach the click listeners after the activity's own fields are cleared.
     */
    public View viewOnOffPasscode;
    public View viewChangePasscode;

    public PassCodeLockActivity_ViewBinding(final PassCodeLockActivity target, View source) {
        this.target = target;

        View view;
        // The description string names the field and method, for the error raised when the id is
        // missing from the layout.
        view = Utils.findRequiredView(source, R.id.txt_on_off_passcode, "field 'txtOnOffPasscode' and method 'clickOnOffPasscode'");
        target.txtOnOffPasscode = Utils.castView(view, R.id.txt_on_off_passcode, "field 'txtOnOffPasscode'", TextView.class);
        viewOnOffPasscode = view;
        // DebouncingOnClickListener passes only doClick on, so fast repeated taps do not open the
        // passcode fragment twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.clickOnOffPasscode();
            }
        });
        view = Utils.findRequiredView(source, R.id.txt_change_passcode, "field 'txtChangePasscode' and method 'clickChangePasscode'");
        target.txtChangePasscode = Utils.castView(view, R.id.txt_change_passcode, "field 'txtChangePasscode'", TextView.class);
        viewChangePasscode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.clickChangePasscode();
            }
        });
        target.rlPasscodeLockSetting = Utils.findRequiredViewAsType(source, R.id.rl_passcode_lock_setting, "field 'rlPasscodeLockSetting'", RelativeLayout.class);
        target.framePasscodeSetting = Utils.findRequiredViewAsType(source, R.id.frame_passcode_setting, "field 'framePasscodeSetting'", FrameLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);

    }

    @Override
    public void unbind() {
        PassCodeLockActivity target = this.target;
        // Target is nulled on the first call, so a second unbind throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtOnOffPasscode = null;
        target.txtChangePasscode = null;
        target.rlPasscodeLockSetting = null;
        target.framePasscodeSetting = null;
        target.toolbar = null;

        // Removing the listeners drops their references to the activity held through the final
        // target captured in the constructor.
        viewOnOffPasscode.setOnClickListener(null);
        viewOnOffPasscode = null;
        viewChangePasscode.setOnClickListener(null);
        viewChangePasscode = null;
    }
}
