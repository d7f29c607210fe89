/*
 * Binds ReadingActivity's title and body TextViews by id from a layout root; unbind clears both
 * fields, and a second unbind throws IllegalStateException because the first one nulls target.
 */
package com.dormevia.downloadvideobrowserfree.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dormevia.downloadvideobrowserfree.R;

public class ReadingActivity_ViewBinding implements Unbinder {
    public ReadingActivity target;

    public ReadingActivity_ViewBinding(ReadingActivity target, View source) {
        this.target = target;

        target.mTitle = Utils.findRequiredViewAsType(source, R.id.read_title, "field 'mTitle'", TextView.class);
        target.mBody = Utils.findRequiredViewAsType(source, R.id.read_body, "field 'mBody'", TextView.class);
    }

    @Override
    public void unbind() {
        ReadingActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitle = null;
        target.mBody = null;
    }
}
