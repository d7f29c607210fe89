/*
 * Binds the ten view fields of an ItemProgressAdapter.ProgressViewHolder to views inside one row
 * layout, and clears them again later. The constructor looks up each view by id under the source
 * view and assigns it to the matching holder field. unbind then drops the holder reference and
 * sets the same ten fields to null. A binding can be released only once, because a second unbind
 * call finds no target and throws.
 */
package com.dormevia.downloadvideobrowserfree.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dormevia.downloadvideobrowserfree.R;

public class ItemProgressAdapter$ProgressViewHolder_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. A null value marks a binding that has already
   * been released.
   */
  public ItemProgressAdapter.ProgressViewHolder target;

  @UiThread
  public ItemProgressAdapter$ProgressViewHolder_ViewBinding(ItemProgressAdapter.ProgressViewHolder target,
      View source) {
    this.target = target;

    // Each lookup requires the id to exist under source and to have the stated class. ButterKnife
    // reports a failure using the quoted field description, so a layout that lacks any of these
    // ids fails at bind time instead of leaving a null field.
    target.imgVideo = Utils.findRequiredViewAsType(source, R.id.img_mark_progress, "field 'imgVideo'", ImageView.class);
    target.txtVideoName = Utils.findRequiredViewAsType(source, R.id.txt_name_file_progress, "field 'txtVideoName'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar_item_download, "field 'progressBar'", ProgressBar.class);
    target.imgCancelProgress = Utils.findRequiredViewAsType(source, R.id.img_cancel_progress, "field 'imgCancelProgress'", ImageView.class);
    target.txtStatus = Utils.findRequiredViewAsType(source, R.id.txt_status_download, "field 'txtStatus'", TextView.class);
    target.imgPlayPauseProcess = Utils.findRequiredViewAsType(source, R.id.img_play_pause_process, "field 'imgPlayPauseProcess'", ImageView.class);
    target.imgLinkUrl = Utils.findRequiredViewAsType(source, R.id.img_link_url_progress, "field 'imgLinkUrl'", ImageView.class);
    target.txtOffset = Utils.findRequiredViewAsType(source, R.id.txt_offset_progress, "field 'txtOffset'", TextView.class);
    target.rlItemProgress = Utils.findRequiredViewAsType(source, R.id.rl_item_progress, "field 'rlItemProgress'", RelativeLayout.class);
    target.txtBorder = Utils.findRequiredViewAsType(source, R.id.txt_line_item_progress, "field 'txtBorder'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ItemProgressAdapter.ProgressViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the null check above rejects any later call.
    this.target = null;

    target.imgVideo = null;
    target.txtVideoName = null;
    target.progressBar = null;
    target.imgCancelProgress = null;
    target.txtStatus = null;
    target.imgPlayPauseProcess = null;
    target.imgLinkUrl = null;
    target.txtOffset = null;
    target.rlItemProgress = null;
    target.txtBorder = null;
  }
}
