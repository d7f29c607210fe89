/*
 * Binds the HomeFragment's view fields for ButterKnife and clears them again. The constructor
 * looks up each required view in the given root and assigns it to the fragment. unbind nulls those
 * same fields and may be called only once.
 */
package com.dormevia.downloadvideobrowserfree.fragment;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dormevia.downloadvideobrowserfree.R;

public class HomeFragment_ViewBinding implements Unbinder {
    public HomeFragment target;

    /**
     * Each lookup is required and type-checked, so a missing or wrongly typed view in the layout
     * fails here, naming the field.
     */
    public HomeFragment_ViewBinding(HomeFragment target, View source) {
        this.target = target;

        target.recyclerRecommendPage = Utils.findRequiredViewAsType(source, R.id.rv_recommend_page, "field 'recyclerRecommendPage'", RecyclerView.class);
        target.txtHome = Utils.findRequiredViewAsType(source, R.id.txt_home, "field 'txtHome'", TextView.class);
        target.txtBrowser = Utils.findRequiredViewAsType(source, R.id.txt_browser, "field 'txtBrowser'", TextView.class);
        target.txtAppName = Utils.findRequiredViewAsType(source, R.id.txt_app_name, "field 'txtAppName'", TextView.class);
        target.home = Utils.findRequiredViewAsType(source, R.id.home, "field 'home'", ScrollView.class);
        target.edtSearch = Utils.findRequiredViewAsType(source, R.id.edt_search, "field 'edtSearch'", AutoCompleteTextView.class);
        target.rlAds = Utils.findRequiredViewAsType(source, R.id.rl_ads, "field 'rlAds'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        HomeFragment target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields are nulled, so that any later unbind call fails fast.
        this.target = null;

        target.recyclerRecommendPage = null;
        target.txtHome = null;
        target.txtBrowser = null;
        target.txtAppName = null;
        target.home = null;
        target.edtSearch = null;
        target.rlAds = null;
    }
}
