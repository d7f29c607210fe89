/*
 * Shows recommended pages as rows, each with an icon, a title and an ad marker, and forwards taps
 * to an ItemClickListener. Each bind loads the icon with Glide, sets the title, attaches the click
 * handler and sets the marker's visibility from isAds. The list is kept by reference from the
 * constructor, and the listener is set later with setListener.
 */
package com.dormevia.downloadvideobrowserfree.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dormevia.downloadvideobrowserfree.R;

import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import unnamed.ItemClickListener;
import unnamed.RecommendPage;

public class RecommendPageAdapter extends RecyclerView.Adapter<RecommendPageAdapter.RecommendPageViewHolder> {


    public ArrayList<RecommendPage> items = null;
    public ItemClickListener listener;
    public Context context;

    public RecommendPageAdapter(ArrayList<RecommendPage> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so the RecyclerView never asks to bind against a
        // null list.
        return items == null || items.size() == 0
                ? 0
                : items.size();
    }

    @NonNull
    @Override
    public RecommendPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view_holder = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommend_page, parent, false);
        return new RecommendPageViewHolder(view_holder);
    }

    @Override
    public void onBindViewHolder(@NonNull RecommendPageViewHolder holder, final int position) {

        RequestBuilder<Drawable> load = Glide.with(context)
                .load(items.get(position).getIconUrl());
        // The placeholder image shows while Glide loads the icon URL.
        load.apply(new RequestOptions().placeholder(R.drawable.placeholder_image));
        load.into(holder.icPage);

        holder.txtTitlePage.setText(
                items.get(position).getTitle()
        );

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured at bind time, so after an insert or removal without
                // a rebind, this index can differ from the row's current one.
                listener.onItemClick(position);
            }
        });

        // Visibility is set in both branches because holders are recycled. GONE also removes the
        // marker's space from the layout.
        if (items.get(position).isAds()) {
            holder.txtAds.setVisibility(View.VISIBLE);
        } else {
            holder.txtAds.setVisibility(View.GONE);
        }
    }

    public class RecommendPageViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ic_recommended_page)
        public ImageView icPage;
        @BindView(R.id.txt_title_recommended)
        public TextView txtTitlePage;
        @BindView(R.id.txt_ads_recommended)
        public TextView txtAds;

        public RecommendPageViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
