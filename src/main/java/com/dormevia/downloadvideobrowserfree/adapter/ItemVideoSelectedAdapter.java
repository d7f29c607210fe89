/*
 * Lists direct links as rows, each showing the link URL and a size label, and reports row taps
 * through an ItemClickListener. The list passed to the constructor is kept by reference and read
 * on every count and bind. The listener is set separately with setListener and is read only when a
 * row is clicked.
 */
package com.dormevia.downloadvideobrowserfree.adapter;

import android.content.Context;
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
import com.dormevia.downloadvideobrowserfree.database.ItemDirectLink;

import java.util.ArrayList;

import unnamed.ItemClickListener;

public class ItemVideoSelectedAdapter extends RecyclerView.Adapter<ItemVideoSelectedAdapter.ChoseVideViewHolder> {

    public ItemVideoSelectedAdapter(ArrayList<ItemDirectLink> items, Context context) {
        this.items = items;
    }

    /**
     * Must be non-null when the RecyclerView asks for the count.
     */
    public ArrayList<ItemDirectLink> items = null;

    public class ChoseVideViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.txt_video_type_chose_video)
        public ImageView imgTypeFile;
        @BindView(R.id.txt_video_quality_chose_video)
        public TextView txtVideoUrl;
        @BindView(R.id.txt_video_file_size)
        public TextView txtFileSize;

        public ChoseVideViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Must be set through setListener before any row is clicked, because the click handler calls
     * it without a check.
     */
    public ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChoseVideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view_holder = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_direct_link, parent, false);
        return new ChoseVideViewHolder(view_holder);

    }

    @Override
    public void onBindViewHolder(@NonNull final ChoseVideViewHolder holder, int position) {
        // Any exception while filling the row is printed, and the rest of the row is skipped,
        // including attaching the click listener.
        try {
            // A null URL clears the text, so a recycled row does not keep the previous URL.
            if (items.get(position).getUrl() == null) {
                holder.txtVideoUrl.setText("");
            } else {
                holder.txtVideoUrl.setText(items.get(position).getUrl());
            }

            // Sizes use decimal units: 2,500,000 gives "2.50 MB", 1,500 gives "1.50 KB" and 999
            // gives "999 B". A size of zero or less shows no size. String.format uses the default
            // locale, so the decimal separator can vary.
            if (items.get(position).getSize() / 1000000 > 0) {
                holder.txtFileSize.setText(String.format("%.2f", (float) items.get(position).getSize() / (1000000)) + " MB");
            } else if (items.get(position).getSize() / (1000) > 0) {
                holder.txtFileSize.setText(String.format("%.2f", (float) items.get(position).getSize() / (1000)) + " KB");
            } else if (items.get(position).getSize() > 0) {
                holder.txtFileSize.setText(items.get(position).getSize() + " B");
            } else {
                // Clearing here keeps a recycled row from showing the previous item's size.
                holder.txtFileSize.setText("");
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the listener gets the row's current
                    // adapter position rather than the bound one.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
