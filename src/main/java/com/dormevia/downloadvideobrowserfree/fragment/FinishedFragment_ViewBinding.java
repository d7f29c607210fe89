/*
 * The constructor finds each required view in source by ID and casts it into the fragment's
 * matching field. unbind then clears the fields and the click listener again. Binding has to
 * follow inflation of the fragment's layout, because findRequiredView throws when an ID is absent.
 * A binding can be unbound only once.
 */
package com.dormevia.downloadvideobrowserfree.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dormevia.downloadvideobrowserfree.R;

/**
 * Binds the fragment's views by ID and wires imgDelete's click to selectDeleteClick.
 */
public class FinishedFragment_ViewBinding implements Unbinder {
  public FinishedFragment target;

  /**
   * Kept so unbind can detach the click listener, since the fragment's imgDelete field is nulled
   * first.
   */
  public View imgDeleteView;

  public FinishedFragment_ViewBinding(final FinishedFragment target, View source) {
    this.target = target;

    View view;
    // The description string goes into the exception message if the view is missing or of the
    // wrong type.
    view = Utils.findRequiredView(source, R.id.imgDelete, "field 'imgDelete' and method 'selectDeleteClick'");
    target.imgDelete = Utils.castView(view, R.id.imgDelete, "field 'imgDelete'", ImageView.class);
    imgDeleteView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
    // handled and its reset posted, so a quick double tap calls selectDeleteClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectDeleteClick();
      }
    });
    target.rlFinish = Utils.findRequiredViewAsType(source, R.id.rlFinish, "field 'rlFinish'", RelativeLayout.class);
    target.rlToolbarFinish = Utils.findRequiredViewAsType(source, R.id.rlToolbarFinish, "field 'rlToolbarFinish'", RelativeLayout.class);
    target.cbSelectAll = Utils.findRequiredViewAsType(source, R.id.cbSelectAll, "field 'cbSelectAll'", CheckBox.class);
    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.txtProgress = Utils.findRequiredViewAsType(source, R.id.txtProgress, "field 'txtProgress'", TextView.class);
    target.imgSearch = Utils.findRequiredViewAsType(source, R.id.imgSearch, "field 'imgSearch'", ImageView.class);
    target.rlFilter = Utils.findRequiredViewAsType(source, R.id.rlFilter, "field 'rlFilter'", RelativeLayout.class);
    target.edtSearchFinish = Utils.findRequiredViewAsType(source, R.id.edtSearchFinish, "field 'edtSearchFinish'", EditText.class);
    target.rlBanner = Utils.findRequiredViewAsType(source, R.id.rlBanner, "field 'rlBanner'", RelativeLayout.class);
    target.imgCancelFilter = Utils.findRequiredViewAsType(source, R.id.imgCancelFilter, "field 'imgCancelFilter'", ImageView.class);
    target.recyclerFinish = Utils.findRequiredViewAsType(source, R.id.recyclerFinish, "field 'recyclerFinish'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FinishedFragment target = this.target;
    // Nulling target first makes a second unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgDelete = null;
    target.rlFinish = null;
    target.rlToolbarFinish = null;
    target.cbSelectAll = null;
    target.pbLoading = null;
    target.imgBack = null;
    target.txtProgress = null;
    target.imgSearch = null;
    target.rlFilter = null;
    target.edtSearchFinish = null;
    target.rlBanner = null;
    target.imgCancelFilter = null;
    target.recyclerFinish = null;

    // Removing the listener drops its captured reference to the fragment, so the view no longer
    // keeps the unbound fragment reachable.
    imgDeleteView.setOnClickListener(null);
    imgDeleteView = null;
  }
}
