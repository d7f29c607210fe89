/*
 * Shows one row per DownloadItem from the shared items list and keeps those rows in step with
 * download events. onBindViewHolder fills a row from its item and registers the holder in
 * holdersByPath under the item's path. It also connects the cancel, pause/resume and link buttons
 * to the confirmation dialog, DownloadHelper and EventBus. The DownloadServiceListener callbacks,
 * registered in the constructor, either rebind the whole list or look up a row by path and write
 * text and progress straight into its views. The items list is changed here by the error callback,
 * which marks an item failed, and by the delete dialog, which removes entries.
 */
package com.dormevia.downloadvideobrowserfree.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import androidx.appcompat.app.AlertDialog;
import unnamed.DownloadRepository;
import unnamed.DownloadHelper;
import unnamed.DownloadServiceListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import org.greenrobot.eventbus.EventBus;
import unnamed.MessageEvent;
import unnamed.AppUtils;
import unnamed.ProgressBarUtils;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.DownloadTask;

/**
 * Lists downloads in progress and also receives download callbacks. Rows are updated in place
 * through holdersByPath instead of by rebinding, so a callback only reaches a row that is currently
 * bound.
 */
public class ItemProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DownloadServiceListener {


    /**
     * Used for resources, dialogs, toasts, Glide loads and the connectivity checks.
     */
    public Activity activity;
    /**
     * The constructor stores the caller's list by reference, so the caller and this adapter see
     * the same additions and removals. It must be non-null whenever the RecyclerView asks for the
     * count.
     */
    public ArrayList<DownloadItem> items = null;
    /**
     * Maps an item path to the holder that currently shows it. Two items with the same path share
     * one key, and the later bind wins.
     */
    public Map<String, ProgressViewHolder> holdersByPath = new HashMap<>();
    public DownloadRepository downloadRepository;
    /**
     * Chooses the color set in applyColors. It is fixed at construction.
     */
    public boolean nightMode = false;
    public PreferenceManager preferenceManager;

    public ItemProgressAdapter(PreferenceManager preferenceManager, ArrayList<DownloadItem> items, Activity activity, DownloadRepository downloadRepository, boolean nightMode, boolean serviceIsRunning) {
        this.items = items;
        this.activity = activity;
        this.downloadRepository = downloadRepository;
        this.nightMode = nightMode;
        this.preferenceManager = preferenceManager;

        // Registration happens before any row is bound. Callbacks that arrive while holdersByPath
        // is empty find no holder and change no row.
        DownloadHelper.registerListener(activity, this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object object = items.get(position);

        // every row uses the same view type
        return object instanceof DownloadItem
                ? 2002
                : 2002;
    }

    /**
     * Row views, filled by ButterKnife through the generated binding class when the holder is
     * constructed.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img_mark_progress)
        public ImageView imgVideo;
        @BindView(R.id.txt_name_file_progress)
        public TextView txtVideoName;

        @BindView(R.id.progressBar_item_download)
        public ProgressBar progressBar;
        @BindView(R.id.img_cancel_progress)
        public ImageView imgCancelProgress;
        @BindView(R.id.txt_status_download)
        public TextView txtStatus;
        @BindView(R.id.img_play_pause_process)
        public ImageView imgPlayPauseProcess;
        @BindView(R.id.img_link_url_progress)
        public ImageView imgLinkUrl;
        @BindView(R.id.txt_offset_progress)
        public TextView txtOffset;
        @BindView(R.id.rl_item_progress)
        public RelativeLayout rlItemProgress;
        @BindView(R.id.txt_line_item_progress)
        public TextView txtBorder;


        public ProgressViewHolder(@NonNull View itemView) {
            super(itemView);
            // Must run before any field is read, because onBindViewHolder and the callbacks use
            // every field without null checks.
            ButterKnife.bind(this, itemView);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Both branches inflate item_progress without attaching it to parent, and leave attaching
        // to the RecyclerView.
        if (viewType == 2002) {
            View view_holder = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            return new ProgressViewHolder(view_holder);
        } else {
            View view_holder = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            return new ProgressViewHolder(view_holder);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ProgressViewHolder) {
            final ProgressViewHolder holder_item_download = (ProgressViewHolder) holder;

            final DownloadItem item = items.get(position);
            // Colors are applied on every bind, so a recycled holder picks up the current
            // nightMode.
            applyColors(holder_item_download);


            // An item named clip with extension mp4 shows as clip.mp4.
            holder_item_download.txtVideoName.setText(item.getName() + "." + item.getExtension());

            // Type 1 rows show the raw offset and total size. Other rows show the downloaded size
            // only when a total size text exists, in the same form as live progress, and are
            // cleared otherwise.
            if (item.getType() == 1) {
                holder_item_download.txtBorder.setText("|");
                holder_item_download.txtOffset.setText(item.getOffset() + "/" + item.getTotalSize());
            } else {
                if (!TextUtils.isEmpty(item.getTotalSizeText())) {
                    holder_item_download.txtBorder.setText("|");
                    holder_item_download.txtOffset.setText(Util.humanReadableBytes(item.getOffset(), true) + "/" + item.getTotalSizeText());
                } else {
                    holder_item_download.txtBorder.setText("");
                    holder_item_download.txtOffset.setText("");
                }
            }

            // The bar shows a percentage, so sizes over 2 GB don't overflow its int range.
            ProgressBarUtils.setProgress(holder_item_download.progressBar, item.getOffset(), item.getTotalSize());

            // Failed takes precedence over paused. Non-type-1 rows show a fixed "0.0 MB/s" until
            // progress writes the live speed.
            if (item.getType() == 1) {
                holder_item_download.txtStatus.setText(
                        item.isFailed()
                                ? activity.getResources().getString(R.string.failed)
                                : item.isPaused()?"Paused" : activity.getResources().getString(R.string.downloading)

                );
            } else {
                holder_item_download.txtStatus.setText(
                        item.isFailed()
                                ? activity.getResources().getString(R.string.failed)
                                : item.isPaused()?"Paused" :"0.0 MB/s"
                );
            }

            // The icon follows only isPaused. A failed item that is not paused therefore shows the
            // running icon while its status says failed.
            holder_item_download.imgPlayPauseProcess.setImageResource(item.isPaused() ? R.drawable.ic_paused : R.drawable.ic_running);
            RequestBuilder<Drawable> load = Glide.with(activity)
                    .load(item.getThumbnail());
            // The placeholder stays in the image view until Glide delivers the thumbnail.
            load.apply(new RequestOptions().placeholder(R.drawable.placeholder_video));

            load.into(holder_item_download.imgVideo);

            // a recycled holder is registered again under the current item's path
            for (int i = 0; i < holdersByPath.size(); i++) {
                // values().remove drops the first entry that maps to this holder, and break stops
                // the loop after that. A holder that is not in the map only causes repeated
                // checks, and an empty map skips the loop.
                if (holdersByPath.containsValue(holder_item_download)) {
                    holdersByPath.values().remove(holder_item_download);
                    break;
                }
            }
            // After the removal above, each holder is tied to one path, so progress for the item
            // previously shown here no longer reaches this row.
            holdersByPath.put(item.getPath(), holder_item_download);

            holder_item_download.imgCancelProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read at click time, so the dialog targets the row's
                        // current item. A position of NO_POSITION (-1) makes get throw, and the
                        // catch prints the exception and ignores it.
                        if (items.get(holder_item_download.getAdapterPosition()) instanceof DownloadItem) {
                            showDeleteDialog(items.get(holder_item_download.getAdapterPosition()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            holder_item_download.imgPlayPauseProcess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Without a network, the row is shown as paused, the item is paused, and
                        // then the no-connection notice appears.
                        if (!AppUtils.isNetworkAvailable(activity)) {
                            holder_item_download.txtStatus.setText(activity.getString(R.string.paused));
                            holder_item_download.imgPlayPauseProcess.setImageResource(R.drawable.ic_paused);

                            // The item comes from the row's position at click time, not from the
                            // item captured at bind time.
                            DownloadHelper.pause(items.get(holder_item_download.getAdapterPosition()));
                            AppUtils.showNoConnection(activity);
                        } else {
                            // In Wi-Fi-only mode without Wi-Fi, only the toast appears and nothing
                            // is paused or resumed. A null preferenceManager counts as not
                            // Wi-Fi-only.
                            if (preferenceManager != null && preferenceManager.isWifiOnly() && !AppUtils.isWifiConnected(activity)) {
                                Toast.makeText(activity, activity.getString(R.string.wifi_only_message), Toast.LENGTH_SHORT).show();
                            } else {
                                // The click toggles according to the item's isPaused flag, not the
                                // icon currently shown.
                                if (items.get(holder_item_download.getAdapterPosition()).isPaused()) {
                                    holder_item_download.imgPlayPauseProcess.setImageResource(R.drawable.ic_running);

                                    DownloadHelper.resume(items.get(holder_item_download.getAdapterPosition()), activity);

                                    // Only type 1 rows get a status text on resume. Other rows
                                    // keep their previous text until progress replaces it.
                                    if (items.get(holder_item_download.getAdapterPosition()).getType() == 1)
                                        holder_item_download.txtStatus.setText(activity.getResources().getString(R.string.downloading));
                                } else {

                                    // The row shows paused before DownloadHelper is asked to
                                    // pause.
                                    holder_item_download.txtStatus.setText(activity.getString(R.string.paused));
                                    holder_item_download.imgPlayPauseProcess.setImageResource(R.drawable.ic_paused);

                                    DownloadHelper.pause(items.get(holder_item_download.getAdapterPosition()));
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder_item_download.imgLinkUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts the URL of the item captured at bind time, with code 1, to the default
                    // EventBus.
                    EventBus.getDefault().post(new MessageEvent(item.getUrl(), 1));
                }
            });
        }
    }

    /**
     * Stream and task completion rebind the whole list, which also refreshes holdersByPath.
     */
    @Override
    public void onStreamCompleted(DownloadItem item) {
        notifyDataSetChanged();
    }

    @Override
    public void onTaskCompleted(DownloadItem item) {
        notifyDataSetChanged();
    }

    @Override
    public void onDownloadError(String message, DownloadItem item) {
        // The item is marked failed whether or not its row is bound; indexOf matches by equals.
        // A row registered for its path shows it at once, and its bar is reset to 0 of 100.
        if (items.indexOf(item) != -1) {
            items.get(items.indexOf(item)).setFailed(true);
        }
        ProgressViewHolder holder = holdersByPath.get(item.getPath());
        if (holder != null) {
            holder.txtStatus.setText(activity.getResources().getString(R.string.failed));
            holder.imgPlayPauseProcess.setImageResource(R.drawable.ic_paused);
            ProgressBarUtils.setProgress(holder.progressBar, 0, 100);
        }
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
        try {
            // The row is found through DownloadHelper's current item, not through task. If there
            // is no current item, the NullPointerException is caught and printed, and nothing
            // changes.
            ProgressViewHolder holder = holdersByPath.get(DownloadHelper.getCurrentItem().getPath());

            if (holder != null) {


                // Uses the same format as the non-type-1 branch of onBindViewHolder: SI
                // human-readable bytes over the item's total size text.
                final String offset = Util.humanReadableBytes(currentOffset, true) + "/" + DownloadHelper.getCurrentItem().getTotalSizeText();
                // The speed string from the SpeedCalculator replaces any paused, failed or
                // downloading text in the status.
                final String status = taskSpeed.speed();

                holder.txtOffset.setText(offset);
                holder.txtStatus.setText(status);
                // The separator is set here as well, because a row bound without a total size text
                // had it cleared.
                holder.txtBorder.setText("|");

                // The bar is scaled against the current item's total size, not the task's.
                ProgressBarUtils.setProgress(holder.progressBar, currentOffset, DownloadHelper.getCurrentItem().getTotalSize());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * The remaining transfer callbacks are left empty. Rows change only through start, complete,
     * error, progress and onStreamProgress.
     */
    @Override
    public void taskStart(DownloadTask task) {

    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int statusCode, Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void progressBlock(final DownloadTask task, int blockIndex, long increaseBytes, SpeedCalculator blockSpeed) {

    }


    @Override
    public void infoReady(final DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {

    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {

    }


    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void onStreamProgress(int percent, String path) {

        // Here the row key is the path passed in. Percent 42 shows "42/100" and fills the bar to 42
        // of 100.
        ProgressViewHolder holder = holdersByPath.get(path);
        if (holder != null) {
            holder.txtOffset.setText(percent + "/" + 100);
            holder.txtStatus.setText(activity.getResources().getString(R.string.downloading));
            ProgressBarUtils.setProgress(holder.progressBar, percent, 100);
        }
    }

    /**
     * On yes, the dialog deletes the file at the item's path if it exists, deletes the record
     * through the repository, cancels the task, removes the item from items by equals, posts code
     * 2 with an empty message, and rebinds every row. Only IndexOutOfBoundsException is caught, so
     * other exceptions from these steps propagate.
     */
    public final void showDeleteDialog(final DownloadItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.cancel))
                .setMessage(activity.getResources().getString(R.string.cancel_download_message))
                .setCancelable(true)
                .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            File file = new File(item.getPath());
                            if (file.exists()) {
                                file.delete();
                            }

                            // The returned stream is subscribed without callbacks, so its
                            // completion is not awaited before the list changes.
                            downloadRepository.delete(item).subscribe();
                            DownloadHelper.cancel(item);

                            items.remove(item);

                            EventBus.getDefault().post(new MessageEvent("", 2));
                            // Rebinding every row shifts the remaining rows into the gap and
                            // re-registers their holders in holdersByPath.
                            notifyDataSetChanged();
                        } catch (
                                IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing does nothing else. setCancelable(true) also lets the back
                        // button or an outside tap close the dialog.
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Night mode uses a dark_theme1 background with white text and icon tint. Day mode uses a
     * white background, text_gray for status, offset and border, and toolbar_text for the name and
     * the cancel icon.
     */
    public final void applyColors(ProgressViewHolder view) {
        view.rlItemProgress.setBackgroundColor(nightMode ?
                activity.getResources().getColor(R.color.dark_theme1) :
                activity.getResources().getColor(R.color.white));
        view.txtStatus.setTextColor(nightMode ?
                activity.getResources().getColor(R.color.white) :
                activity.getResources().getColor(R.color.text_gray));
        view.txtOffset.setTextColor(nightMode ?
                activity.getResources().getColor(R.color.white) :
                activity.getResources().getColor(R.color.text_gray));
        view.txtBorder.setTextColor(nightMode ?
                activity.getResources().getColor(R.color.white) :
                activity.getResources().getColor(R.color.text_gray));
        view.imgCancelProgress.setColorFilter(nightMode ?
                activity.getResources().getColor(R.color.white) :
                activity.getResources().getColor(R.color.toolbar_text));
        view.txtVideoName.setTextColor(nightMode ?
                activity.getResources().getColor(R.color.white) :
                activity.getResources().getColor(R.color.toolbar_text));
    }

}
