/*
 * Binds ProgressFragment's views by id from the inflated layout and wires the menu icon's click to
 * clickimgMenuProgress, and unbind reverses both. An id missing from the layout makes the
 * constructor throw, with a message naming the field.
 */
package com.dormevia.downloadvideobrowserfree.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dormevia.downloadvideobrowserfree.R;

public class ProgressFragment_ViewBinding implements Unbinder {
  public ProgressFragment target;

  /**
   * Kept so that unbind can remove the click listener after the fragment's own field has been
   * cleared.
   */
  public View imgMenuProgressView;

  public ProgressFragment_ViewBinding(final ProgressFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.imgMenuProgress, "field 'imgMenuProgress' and method 'clickimgMenuProgress'");
    target.imgMenuProgress = Utils.castView(view, R.id.imgMenuProgress, "field 'imgMenuProgress'", ImageView.class);
    imgMenuProgressView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so
    // one tap opens one popup.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickimgMenuProgress();
      }
    });
    target.recyclerProgress = Utils.findRequiredViewAsType(source, R.id.recyclerProgress, "field 'recyclerProgress'", RecyclerView.class);
    target.rlToolbar = Utils.findRequiredViewAsType(source, R.id.rlToolbar, "field 'rlToolbar'", RelativeLayout.class);
    target.txtProgress = Utils.findRequiredViewAsType(source, R.id.txtProgress, "field 'txtProgress'", TextView.class);
    target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rlProgress, "field 'rlProgress'", RelativeLayout.class);
    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
    target.rlBanner = Utils.findRequiredViewAsType(source, R.id.rlBanner, "field 'rlBanner'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ProgressFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgMenuProgress = null;
    target.recyclerProgress = null;
    target.rlToolbar = null;
    target.txtProgress = null;
    target.rlProgress = null;
    target.pbLoading = null;
    target.rlBanner = null;

    imgMenuProgressView.setOnClickListener(null);
    imgMenuProgressView = null;
  }
}
