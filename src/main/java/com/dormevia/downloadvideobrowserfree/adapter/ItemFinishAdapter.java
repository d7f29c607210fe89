/*
 * Shows finished downloads as rows of a RecyclerView and handles the actions offered on each row.
 * onBindViewHolder fills a FinishViewHolder from the DownloadItem at that position and picks a
 * thumbnail by item type. It also switches between a selection check image and an overflow menu,
 * depending on whether the fragment's select-all checkbox is visible. The menu hands delete and
 * row taps to listeners set from outside and posts open-source as a MessageEvent; copy-location,
 * play, share and rename run here. Renaming goes from showRenameInput through uniqueName and
 * showRenameConfirm to renameFile, and only after the file moved on disk are the item and the
 * repository updated.
 */
package com.dormevia.downloadvideobrowserfree.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.activity.LocalVideoActivity;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.fragment.FinishedFragment;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppUtils;
import org.greenrobot.eventbus.EventBus;
import unnamed.DownloadRepository;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import unnamed.MessageEvent;
import androidx.appcompat.app.AlertDialog;
import unnamed.DeleteListener;
import unnamed.ItemClickListener;
import unnamed.SelectionListener;

/**
 * Every row uses one view type and the item_finish layout. The list is typed as Object and each
 * entry is cast to DownloadItem where it is used.
 */
public class ItemFinishAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list passed to the constructor is stored as is, so the caller and this adapter share it;
     * changes made by the caller appear only after a notify call on the adapter.
     */
    public ArrayList<Object> items = new ArrayList<>();
    public DownloadRepository downloadRepository;
    public ItemClickListener itemClickListener;
    public Activity activity;
    public DeleteListener deleteListener;
    public SelectionListener selectionListener;
    /**
     * Set to 1 by the rename dialog once a new name passes its checks.
     */
    public int renameState;
    /**
     * Holds the sanitized text from the rename dialog, before uniqueName adds any numbered suffix.
     */
    public String renamedName = "";
    /**
     * Fixed at construction; applyColors reads it on every bind to choose dark or light colors.
     */
    public boolean nightMode;
    /**
     * Its cbSelectAll visibility decides, at bind time, whether rows show the selection check
     * image or the overflow icon.
     */
    public FinishedFragment fragment;
    public PreferenceManager preferenceManager;


    public ItemFinishAdapter(ArrayList<Object> arrayList, PreferenceManager preferenceManager, DownloadRepository downloadRepository, Activity activity, FinishedFragment finishedFragment, boolean nightMode) {
        this.items = arrayList;
        this.preferenceManager = preferenceManager;
        this.downloadRepository = downloadRepository;
        this.activity = activity;
        this.fragment = finishedFragment;
        this.nightMode = nightMode;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Always 1002, so all rows share one pool of FinishViewHolder instances.
        return 1002;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Any exception while binding, including a failed cast of the item, is printed, and the
        // row keeps whatever the recycled holder showed before.
        try {

            if (holder instanceof FinishViewHolder) {


                final FinishViewHolder finishViewHolder = (FinishViewHolder) holder;
                final DownloadItem downloadItem = (DownloadItem) this.items.get(position);
                if (this.items.size() > 0) {
                    applyColors(finishViewHolder);
                    // The title joins name and extension with a dot, for example name clip and
                    // extension mp4 give clip.mp4.
                    finishViewHolder.txtVideoName.setText(downloadItem.getName() + "." + downloadItem.getExtension());
                    finishViewHolder.txtSizeVideo.setText(downloadItem.getSize());
                    // Selection mode is read from the fragment's checkbox rather than kept here,
                    // so after the fragment toggles it, rows change only when they are rebound.
                    if (this.fragment.cbSelectAll.getVisibility() == View.VISIBLE) {
                        finishViewHolder.imgSelect.setVisibility(View.VISIBLE);
                        finishViewHolder.imgMore.setVisibility(View.GONE);
                        // The check image reflects the item's own selected flag, which is stored
                        // on the item and so survives rebinding and scrolling.
                        finishViewHolder.imgSelect.setImageResource(downloadItem.isSelected() ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    } else {
                        finishViewHolder.imgSelect.setVisibility(View.GONE);
                        finishViewHolder.imgMore.setVisibility(View.VISIBLE);
                    }

                    // The type picks the thumbnail source. 0 loads the path as given; 1 and 3 load
                    // it as a file Uri, each with its own placeholder. 4 to 6 use fixed drawables,
                    // and 6 shows the same images as 5. Any other type matches no case and leaves
                    // both images as the holder had them.
                    switch (downloadItem.getType()) {
                        case 0: {
                            RequestBuilder<Drawable> request = Glide.with(this.activity).load(downloadItem.getPath());
                            request.apply(new RequestOptions().placeholder(R.drawable.placeholder_video));
                            request.into(finishViewHolder.imgVideo);
                            finishViewHolder.imgTypeItem.setImageResource(R.drawable.ic_type_0);
                            break;
                        }

                        case 1: {
                            RequestBuilder<Drawable> request = Glide.with(this.activity).load(Uri.fromFile(new File(downloadItem.getPath())));

                            request.apply(new RequestOptions().placeholder(R.drawable.placeholder_image));
                            request.into(finishViewHolder.imgVideo);
                            finishViewHolder.imgTypeItem.setImageResource(R.drawable.ic_type_1);
                            finishViewHolder.txtVideoTime.setVisibility(View.GONE);
                            break;
                        }
                        case 3: {
                            RequestBuilder<Drawable> request = Glide.with(this.activity).load(Uri.fromFile(new File(downloadItem.getPath())));
                            request.apply(new RequestOptions().placeholder(R.drawable.placeholder_type_3));
                            request.into(finishViewHolder.imgVideo);
                            finishViewHolder.imgTypeItem.setImageResource(R.drawable.ic_type_3);
                            break;
                        }
                        case 4:
                            finishViewHolder.imgVideo.setImageResource(R.drawable.thumb_type_4);
                            finishViewHolder.imgTypeItem.setImageResource(R.drawable.ic_type_4);
                            finishViewHolder.txtVideoTime.setVisibility(View.GONE);
                            break;
                        case 5:
                            finishViewHolder.imgVideo.setImageResource(R.drawable.thumb_type_5);
                            finishViewHolder.imgTypeItem.setImageResource(R.drawable.ic_type_5);
                            finishViewHolder.txtVideoTime.setVisibility(View.GONE);
                            break;
                        case 6:
                            finishViewHolder.imgVideo.setImageResource(R.drawable.thumb_type_5);
                            finishViewHolder.imgTypeItem.setImageResource(R.drawable.ic_type_5);
                            finishViewHolder.txtVideoTime.setVisibility(View.GONE);
                            break;
                    }


                    // Listeners look up holder.getAdapterPosition() at click time instead of using
                    // position, so they follow the row after inserts or removals shift it. That
                    // position is -1 while the row is being removed. Delete and copy-location check
                    // for -1; the other actions rely on their catch blocks.
                    finishViewHolder.imgMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A new PopupMenu is built on each tap, anchored to the overflow icon.
                            PopupMenu popupMenu = new PopupMenu(ItemFinishAdapter.this.activity, finishViewHolder.imgMore);
                            // If inflating or the item lookup fails, the exception is printed and
                            // the menu is still shown, with menu_play as the menu resource defines
                            // it.
                            try {
                                popupMenu.getMenuInflater().inflate(R.menu.finish_popup, popupMenu.getMenu());

                                // The play entry is only offered for item types 0 and 3
                                if (((DownloadItem) items.get(holder.getAdapterPosition())).getType() == 3 || ((DownloadItem) items.get(holder.getAdapterPosition())).getType() == 0) {
                                    popupMenu.getMenu().findItem(R.id.menu_play).setVisible(true);
                                } else {
                                    popupMenu.getMenu().findItem(R.id.menu_play).setVisible(false);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Every path through this handler returns true, so each click is
                            // reported as handled, including ones that failed and were caught.
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    switch (menuItem.getItemId()) {
                                        case R.id.menu_delete:
                                            try {

                                                // Only the position is handed to deleteListener;
                                                // this adapter does not change its list or notify
                                                // itself here.
                                                if (holder.getAdapterPosition() != -1 && (items.get(holder.getAdapterPosition()) instanceof DownloadItem)) {
                                                    deleteListener.onDeleteClick(holder.getAdapterPosition());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case R.id.menu_open_source:
                                            try {
                                                // Posts the item's source with action code 1 for
                                                // whatever subscribes to MessageEvent.
                                                EventBus.getDefault().post(new MessageEvent(((DownloadItem) items.get(holder.getAdapterPosition())).getSource(), 1));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case R.id.menu_copy_location:
                                            try {

                                                if (holder.getAdapterPosition() != -1 && (items.get(holder.getAdapterPosition()) instanceof DownloadItem)) {
                                                    showCopyLocation((DownloadItem) items.get(holder.getAdapterPosition()));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case R.id.menu_play:
                                            try {


                                                // Logs a PLAY_LOCAL event carrying the full file
                                                // name, then opens LocalVideoActivity with the
                                                // item's path under the video_path extra.
                                                Bundle bundle = new Bundle();
                                                bundle.putString("fileName", ((DownloadItem) items.get(holder.getAdapterPosition())).getName() + "." + ((DownloadItem) items.get(holder.getAdapterPosition())).getExtension());
                                                AppUtils.logEvent("PLAY_LOCAL", activity, bundle);
                                                Intent intent = new Intent(activity, LocalVideoActivity.class);
                                                intent.putExtra("video_path", ((DownloadItem) items.get(holder.getAdapterPosition())).getPath());
                                                activity.startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case R.id.menu_rename:
                                            try {
                                                // Starts the rename chain; everything after the
                                                // dialog happens in its button handlers.
                                                showRenameInput((DownloadItem) items.get(holder.getAdapterPosition()));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case R.id.menu_share:
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                try {
                                                    String path = ((DownloadItem) ItemFinishAdapter.this.items.get(holder.getAdapterPosition())).getPath();
                                                    Uri uri = FileProvider.getUriForFile(ItemFinishAdapter.this.activity, ItemFinishAdapter.this.activity.getApplicationContext().getPackageName() + ".fileprovider", new File(path));

                                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                    shareIntent.setType("*/*");

                                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    ItemFinishAdapter.this.activity.startActivity(shareIntent);
                                                    return true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            } else {

                                                try {
                                                    Uri uri = Uri.parse("file://" + ((DownloadItem) ItemFinishAdapter.this.items.get(holder.getAdapterPosition())).getPath());
                                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                    shareIntent.setType("*/*");
                                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    ItemFinishAdapter.this.activity.startActivity(shareIntent);
                                                    return true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });

                    finishViewHolder.imgSelect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                ((DownloadItem) ItemFinishAdapter.this.items.get(holder.getAdapterPosition())).setSelected(!((DownloadItem) ItemFinishAdapter.this.items.get(holder.getAdapterPosition())).isSelected());
                                finishViewHolder.imgSelect.setImageResource(((DownloadItem) ItemFinishAdapter.this.items.get(holder.getAdapterPosition())).isSelected() ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                                ItemFinishAdapter.this.selectionListener.onSelectionChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    finishViewHolder.rlFinish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Row taps are forwarded, by current position, to
                                // itemClickListener. If no listener was set, the resulting
                                // exception is caught and printed.
                                if (ItemFinishAdapter.this.items.get(holder.getAdapterPosition()) instanceof DownloadItem) {
                                    ItemFinishAdapter.this.itemClickListener.onItemClick(holder.getAdapterPosition());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Both branches inflate item_finish into a FinishViewHolder. attachToRoot is false because
        // RecyclerView adds the row view itself.
        if (viewType != 1002) {
            return new FinishViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_finish, viewGroup, false));
        }
        return new FinishViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_finish, viewGroup, false));
    }

    public final void showCopyLocation(final DownloadItem downloadItem) {
        // The item is found again by indexOf, which compares with equals, so an item no longer in
        // the list shows no dialog.
        if (this.items.indexOf(downloadItem) != -1) {
            final int index = this.items.indexOf(downloadItem);
            if (this.items.get(index) instanceof DownloadItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle(this.activity.getResources().getString(R.string.copy_location));
                builder.setMessage(((DownloadItem) this.items.get(index)).getPath());
                builder.setCancelable(true);
                builder.setPositiveButton(this.activity.getResources().getString(R.string.copy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((ClipboardManager) ItemFinishAdapter.this.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copy location", "file://" + downloadItem.getPath()));
                        AppUtils.showToast(ItemFinishAdapter.this.activity, R.string.copied_location);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(this.activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }


    public final void showRenameInput(final DownloadItem downloadItem) {
        final Dialog dialog = new Dialog(this.activity);
        // Back presses and outside taps do not close this dialog, so it closes only through its
        // two buttons. Each button also calls setKeyboardVisibility with 0, the counterpart of the
        // call with 1 made on opening.
        dialog.setCancelable(false);
        View dialogView = this.activity.getLayoutInflater().inflate(R.layout.dialog_rename, null);
        dialog.setContentView(dialogView);
        final EditText editText = dialogView.findViewById(R.id.edt_rename);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        // Starts from the current name without extension. With select-all-on-focus, typing
        // replaces the name at once.
        editText.setText(downloadItem.getName());
        editText.setSelectAllOnFocus(true);
        AppUtils.setKeyboardVisibility(this.activity, 1);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                AppUtils.setKeyboardVisibility(ItemFinishAdapter.this.activity, 0);
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String newName = editText.getText().toString();
                    // Empty input shows a toast and keeps the dialog open for another try.
                    if (TextUtils.isEmpty(newName)) {
                        Toast.makeText(activity, activity.getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    } else if (newName.toLowerCase().trim().equals(downloadItem.getName().toLowerCase().trim())) {
                        // A name equal to the current one after trimming and ignoring case, such
                        // as " Clip" against "clip", closes the dialog without renaming. This
                        // check uses the text before it is sanitized.
                        dialog.dismiss();
                        AppUtils.setKeyboardVisibility(ItemFinishAdapter.this.activity, 0);
                    } else {
                        ItemFinishAdapter.this.renameState = 1;
                        // Every character other than letters, digits, dot and hyphen becomes an
                        // underscore; for example "my video!" becomes "my_video_".
                        ItemFinishAdapter.this.renamedName = newName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

                        // uniqueName adds a numbered suffix if the name is already taken in the
                        // download folder, and the confirmation dialog then performs the actual
                        // rename.
                        ItemFinishAdapter.this.showRenameConfirm(downloadItem, ItemFinishAdapter.this.uniqueName(ItemFinishAdapter.this.renamedName, downloadItem.getExtension()));

                        dialog.dismiss();
                        AppUtils.setKeyboardVisibility(ItemFinishAdapter.this.activity, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
        // A full-width dialog as tall as its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public class FinishViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img_more)
        public ImageView imgMore;
        @BindView(R.id.img_select)
        public ImageView imgSelect;
        @BindView(R.id.img_type_item)
        public ImageView imgTypeItem;
        @BindView(R.id.img_video)
        public ImageView imgVideo;
        @BindView(R.id.rlFinish)
        public RelativeLayout rlFinish;
        @BindView(R.id.rl_item_finish)
        public RelativeLayout rlItemFinish;
        @BindView(R.id.txt_size_video)
        public TextView txtSizeVideo;
        @BindView(R.id.txt_video_name)
        public TextView txtVideoName;
        @BindView(R.id.txt_video_time)
        public TextView txtVideoTime;

        public FinishViewHolder(View view) {
            super(view);
            // ButterKnife.bind fills the @BindView fields from the row view. The Unbinder it
            // returns is not kept, so these fields are not cleared here.
            ButterKnife.bind(this, view);
        }
    }


    public final void applyColors(FinishViewHolder finishViewHolder) {
        // Colors are read from resources on every call. Night mode uses dark_theme1 for the
        // background and white for icons and text. Day mode uses a white background, text_gray for
        // the icons and size, and toolbar_text for the name.
        finishViewHolder.rlItemFinish.setBackgroundColor(this.nightMode ? this.activity.getResources().getColor(R.color.dark_theme1) : this.activity.getResources().getColor(R.color.white));
        finishViewHolder.imgTypeItem.setColorFilter(this.nightMode ? this.activity.getResources().getColor(R.color.white) : this.activity.getResources().getColor(R.color.text_gray));
        finishViewHolder.txtSizeVideo.setTextColor(this.nightMode ? this.activity.getResources().getColor(R.color.white) : this.activity.getResources().getColor(R.color.text_gray));
        finishViewHolder.imgMore.setColorFilter(this.nightMode ? this.activity.getResources().getColor(R.color.white) : this.activity.getResources().getColor(R.color.text_gray));
        finishViewHolder.txtVideoName.setTextColor(this.nightMode ? this.activity.getResources().getColor(R.color.white) : this.activity.getResources().getColor(R.color.toolbar_text));
    }


    /**
     * Checks the download folder for name.extension, then name(2), name(3) and so on, and returns
     * the first free name without its extension. Numbering starts at 2, never 1. If clip.mp4 and
     * clip(2).mp4 both exist, i goes to 2 and then 3, and clip(3) is returned. If clip.mp4 is
     * free, clip is returned unchanged.
     */
    public final String uniqueName(String name, String extension) {
        File file = new File(this.preferenceManager.getDownloadPath(), name + "." + extension);
        int i = 1;

        String candidate;
        while (file.exists()) {
            i++;
            candidate = name + "(" + i + ")";

            file = new File(this.preferenceManager.getDownloadPath(), candidate + "." + extension);
        }
        // i stays 1 only when the first check found the plain name free.
        if (i != 1) {
            name = name + "(" + i + ")";
        }

        return name;
    }

    public final void showRenameConfirm(final DownloadItem downloadItem, final String newName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getResources().getString(R.string.rename));
        // The message is rename_confirm_message formatted with the old full file name, the new
        // name and the dot-prefixed extension, in that order.
        builder.setMessage(String.format(this.activity.getResources().getString(R.string.rename_confirm_message), downloadItem.getName() + "." + downloadItem.getExtension(), newName, "." + downloadItem.getExtension()));
        builder.setCancelable(true);
        builder.setPositiveButton(this.activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The old name is captured before setName, because downloadRepository needs it to
                // find the stored record.
                String oldName = downloadItem.getName();
                // Must run before setName, since it builds the old file name from getName(). The
                // item is updated only when the file on disk was renamed.
                if (!ItemFinishAdapter.this.renameFile(downloadItem.getName() + "." + downloadItem.getExtension(), newName + "." + downloadItem.getExtension())) {
                    dialogInterface.dismiss();
                    return;
                }
                downloadItem.setName(newName);
                // The path is rebuilt from the download folder and the new name, which is where
                // renameFile moved the file.
                downloadItem.setPath(ItemFinishAdapter.this.preferenceManager.getDownloadPath() + "/" + downloadItem.getName() + "." + downloadItem.getExtension());
                // The repository update starts with subscribe() and no callbacks, so its outcome
                // is not observed here.
                ItemFinishAdapter.this.downloadRepository.renameItem(downloadItem, oldName).subscribe();
                // Redraws every row, because the item's position is not tracked in this dialog.
                ItemFinishAdapter.this.notifyDataSetChanged();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(this.activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Renames a file inside the download folder only. It does nothing and returns false if that
     * folder or the old file does not exist; otherwise it returns the result of renameTo.
     */
    public final boolean renameFile(String oldFileName, String newFileName) {
        File folder = new File(this.preferenceManager.getDownloadPath());
        if (folder.exists()) {
            File oldFile = new File(folder, oldFileName);
            // Both names are resolved against the same folder, so a rename never moves the file
            // into another directory.
            File newFile = new File(folder, newFileName);
            if (oldFile.exists()) {
                return oldFile.renameTo(newFile);
            }
        }
        return false;
    }
}
