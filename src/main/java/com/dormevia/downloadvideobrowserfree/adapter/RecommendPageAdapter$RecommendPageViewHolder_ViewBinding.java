/*
 * Binds the icon, title and ad-marker fields of RecommendPageAdapter.RecommendPageViewHolder to
 * views in a recommended-page row, and clears them later. Each lookup requires the id under source
 * with the stated type. unbind releases the target, sets all three fields to null, and throws if
 * called again.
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

public class RecommendPageAdapter$RecommendPageViewHolder_ViewBinding implements Unbinder {
  public RecommendPageAdapter.RecommendPageViewHolder target;

  @UiThread
  public RecommendPageAdapter$RecommendPageViewHolder_ViewBinding(
      RecommendPageAdapter.RecommendPageViewHolder target, View source) {
    this.target = target;

    target.icPage = Utils.findRequiredViewAsType(source, R.id.ic_recommended_page, "field 'icPage'", ImageView.class);
    target.txtTitlePage = Utils.findRequiredViewAsType(source, R.id.txt_title_recommended, "field 'txtTitlePage'", TextView.class);
    target.txtAds = Utils.findRequiredViewAsType(source, R.id.txt_ads_recommended, "field 'txtAds'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RecommendPageAdapter.RecommendPageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the fields makes any later unbind hit the null check above.
    this.target = null;

    target.icPage = null;
    target.txtTitlePage = null;
    target.txtAds = null;
  }
}
