/*
 * Fills the view fields of an ItemFinishAdapter.FinishViewHolder from one inflated row, and clears
 * them again. The constructor looks up each view by its resource id inside the given row view.
 * unbind later nulls those same fields and drops the holder reference, so the two lists must stay
 * in step when a field is added or removed. unbind is meant to run once, after construction.
 */
package com.dormevia.downloadvideobrowserfree.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dormevia.downloadvideobrowserfree.R;

public class ItemFinishAdapter$FinishViewHolder_ViewBinding implements Unbinder {
    public ItemFinishAdapter.FinishViewHolder target;

    /**
     * Each lookup goes through Utils.findRequiredViewAsType, which throws when the id is absent
     * from the row or the view is of another class. The quoted field name serves only that error
     * message.
     */
    public ItemFinishAdapter$FinishViewHolder_ViewBinding(ItemFinishAdapter.FinishViewHolder finishViewHolder, View view) {
        this.target = finishViewHolder;
        finishViewHolder.imgVideo = Utils.findRequiredViewAsType(view, R.id.img_video, "field 'imgVideo'", ImageView.class);
        finishViewHolder.txtVideoName = Utils.findRequiredViewAsType(view, R.id.txt_video_name, "field 'txtVideoName'", TextView.class);
        finishViewHolder.txtSizeVideo = Utils.findRequiredViewAsType(view, R.id.txt_size_video, "field 'txtSizeVideo'", TextView.class);
        finishViewHolder.imgMore = Utils.findRequiredViewAsType(view, R.id.img_more, "field 'imgMore'", ImageView.class);
        finishViewHolder.imgTypeItem = Utils.findRequiredViewAsType(view, R.id.img_type_item, "field 'imgTypeItem'", ImageView.class);
        finishViewHolder.txtVideoTime = Utils.findRequiredViewAsType(view, R.id.txt_video_time, "field 'txtVideoTime'", TextView.class);
        finishViewHolder.imgSelect = Utils.findRequiredViewAsType(view, R.id.img_select, "field 'imgSelect'", ImageView.class);
        finishViewHolder.rlFinish = Utils.findRequiredViewAsType(view, R.id.rlFinish, "field 'rlFinish'", RelativeLayout.class);
        finishViewHolder.rlItemFinish = Utils.findRequiredViewAsType(view, R.id.rl_item_finish, "field 'rlItemFinish'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        ItemFinishAdapter.FinishViewHolder finishViewHolder = this.target;
        // A null target means unbind already ran, so a second call reaches the
        // IllegalStateException below instead of silently passing.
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
