/*
 * Binds the three view fields of ItemVideoSelectedAdapter.ChoseVideViewHolder to views in a
 * direct-link row and clears them later. The constructor requires each id to exist under source
 * with the stated type, and fails at bind time if one is missing. unbind releases the target, sets
 * the fields to null, and throws on a second call.
 */
package com.dormevia.downloadvideobrowserfree.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dormevia.downloadvideobrowserfree.R;

public class ItemVideoSelectedAdapter$ChoseVideViewHolder_ViewBinding implements Unbinder {
  public ItemVideoSelectedAdapter.ChoseVideViewHolder target;

  @UiThread
  public ItemVideoSelectedAdapter$ChoseVideViewHolder_ViewBinding(
      ItemVideoSelectedAdapter.ChoseVideViewHolder target, View source) {
    this.target = target;

    target.txtVideoUrl = Utils.findRequiredViewAsType(source, R.id.txt_video_quality_chose_video, "field 'txtVideoUrl'", TextView.class);
    target.txtFileSize = Utils.findRequiredViewAsType(source, R.id.txt_video_file_size, "field 'txtFileSize'", TextView.class);
    // The layout must declare this id as an ImageView, because the lookup checks the class.
    target.imgTypeFile = Utils.findRequiredViewAsType(source, R.id.txt_video_type_chose_video, "field 'imgTypeFile'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ItemVideoSelectedAdapter.ChoseVideViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtVideoUrl = null;
    target.txtFileSize = null;
    target.imgTypeFile = null;
  }
}
