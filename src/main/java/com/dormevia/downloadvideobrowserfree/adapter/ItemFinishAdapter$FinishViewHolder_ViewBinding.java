package com.dormevia.downloadvideobrowserfree.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Looks up each holder field by id. findRequiredViewAsType throws if a view is missing or has the
 * wrong type, so a layout change shows up at holder creation.
 */
public class ItemFinishAdapter$FinishViewHolder_ViewBinding implements Unbinder {
    public ItemFinishAdapter.FinishViewHolder target;

    public ItemFinishAdapter$FinishViewHolder_ViewBinding(ItemFinishAdapter.FinishViewHolder finishViewHolder, View view) {
        this.target = finishViewHolder;
        finishViewHolder.imgVideo = Utils.findRequiredViewAsType(view, 2131362167, "field 'imgVideo'", ImageView.class);
        finishViewHolder.txtVideoName = Utils.findRequiredViewAsType(view, 2131362540, "field 'txtVideoName'", TextView.class);
        finishViewHolder.txtSizeVideo = Utils.findRequiredViewAsType(view, 2131362528, "field 'txtSizeVideo'", TextView.class);
        finishViewHolder.imgMore = Utils.findRequiredViewAsType(view, 2131362156, "field 'imgMore'", ImageView.class);
        finishViewHolder.imgTypeItem = Utils.findRequiredViewAsType(view, 2131362166, "field 'imgTypeItem'", ImageView.class);
        finishViewHolder.txtVideoTime = Utils.findRequiredViewAsType(view, 2131362541, "field 'txtVideoTime'", TextView.class);
        finishViewHolder.imgSelect = Utils.findRequiredViewAsType(view, 2131362163, "field 'imgSelect'", ImageView.class);
        finishViewHolder.rlFinish = Utils.findRequiredViewAsType(view, 2131362348, "field 'rlFinish'", RelativeLayout.class);
        finishViewHolder.rlItemFinish = Utils.findRequiredViewAsType(view, 2131362350, "field 'rlItemFinish'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        ItemFinishAdapter.FinishViewHolder finishViewHolder = this.target;
        if (finishViewHolder != null) {
            this.target = null;
            finishViewHolder.imgVideo = null;
            finishViewHolder.txtVideoName = null;
            finishViewHolder.txtSizeVideo = null;
            finishViewHolder.imgMore = null;
            finishViewHolder.imgTypeItem = null;
            finishViewHolder.txtVideoTime = null;
            finishViewHolder.imgSelect = null;
            finishViewHolder.rlFinish = null;
            finishViewHolder.rlItemFinish = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
