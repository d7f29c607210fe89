/*
 * Lists the download entries whose status is 1 in a one-column RecyclerView, and lets the user
 * filter them by a search query, open them, and delete them one at a time or in bulk. onCreateView
 * sets the colours, builds the adapter on the shared items list and starts a LoadItemsTask. That
 * task fills items from DownloadRepository, prunes entries whose file is gone, and on the main
 * thread updates the toolbar icons and loads a banner. Toolbar state is kept in view visibility
 * alone: imgBack, cbSelectAll and edtSearchFinish being shown or gone tells each handler whether
 * search or select mode is on. Download-service completion callbacks trigger a fresh load or a
 * repeated search.
 */
package com.dormevia.downloadvideobrowserfree.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.activity.LocalVideoActivity;
import com.dormevia.downloadvideobrowserfree.adapter.ItemFinishAdapter;
import com.dormevia.downloadvideobrowserfree.app.BrowserApp;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.inject.Inject;

import org.json.JSONException;

import unnamed.AdUnitIds;
import unnamed.DownloadHelper;
import unnamed.RemoteConfig;
import unnamed.Constants;
import unnamed.AppUtils;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import androidx.appcompat.app.AlertDialog;
import unnamed.DeleteListener;
import unnamed.DownloadServiceListener;
import unnamed.DownloadRepository;
import com.liulishuo.okdownload.SpeedCalculator;
import unnamed.ItemClickListener;
import unnamed.ListUtils;
import unnamed.ResultObserver;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import unnamed.SelectionListener;

/**
 * Registered as a download-service listener in onCreateView, and set as the adapter's delete,
 * selection and item-click listener. It is also the click handler for several toolbar views and
 * the text watcher of edtSearchFinish, so one instance drives every interaction on this screen.
 */
public class FinishedFragment extends Fragment implements DeleteListener, DownloadServiceListener, View.OnClickListener, SelectionListener, ItemClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Filled by BrowserApp's component in onCreateView; it is null until that inject call runs.
     */
    @Inject
    public PreferenceManager preferences;

    @BindView(R.id.rlFinish)
    public RelativeLayout rlFinish;
    @BindView(R.id.rlToolbarFinish)
    public RelativeLayout rlToolbarFinish;
    @BindView(R.id.cbSelectAll)
    public CheckBox cbSelectAll;
    @BindView(R.id.pbLoading)
    public ProgressBar pbLoading;
    @BindView(R.id.imgBack)
    public ImageView imgBack;
    @BindView(R.id.txtProgress)
    public TextView txtProgress;
    @BindView(R.id.imgSearch)
    public ImageView imgSearch;
    @BindView(R.id.rlFilter)
    public RelativeLayout rlFilter;
    @BindView(R.id.edtSearchFinish)
    public EditText edtSearchFinish;
    @BindView(R.id.rlBanner)
    public RelativeLayout rlBanner;
    @BindView(R.id.imgCancelFilter)
    public ImageView imgCancelFilter;
    @BindView(R.id.imgDelete)
    public ImageView imgDelete;
    @BindView(R.id.recyclerFinish)
    public RecyclerView recyclerFinish;
    /**
     * Holds Objects, not DownloadItems, so most loops check instanceof before casting.
     * onCreateView creates the list once, and the rest of this class only clears, adds to and
     * removes from it, without reassigning it.
     */
    public ArrayList<Object> items;
    public View rootView;
    /**
     * Read from the fragment arguments in onCreateView. When true, it forces the dark colours no
     * matter what the preference says.
     */
    public boolean isIncognito;
    public boolean nightMode;
    public ItemFinishAdapter adapter;
    /**
     * Points to the task most recently started by startLoadTask. Older tasks are not cancelled and
     * may still finish after it.
     */
    public LoadItemsTask loadTask;
    /**
     * The banner currently owned by this fragment. It is kept so that the next loadBannerAd and
     * onDestroy can destroy it.
     */
    public MoPubView bannerView;

    @Inject
    public DownloadRepository downloadRepository;

    /**
     * Initialised in onCreateView with an interval of zero. The banner decision in onPostExecute
     * goes through the static RemoteConfig.getConfig() rather than this field.
     */
    public RemoteConfig remoteConfig;

    /**
     * The flag is stored under the key "isIncognito", which onCreateView reads back with no null
     * check on getArguments(). The fragment must therefore be created through this factory, or
     * through another path that sets the same argument.
     */
    public static FinishedFragment newInstance(boolean isIncognito) {
        Bundle args = new Bundle();
        args.putBoolean("isIncognito", isIncognito);
        FinishedFragment fragment = new FinishedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs loadFinishedItems on a pool thread and then updates the toolbar on the main thread. The
     * Activity argument is accepted but not stored.
     */
    public class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        public LoadItemsTask(Activity activity) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            loadFinishedItems();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The UI reflects whatever items holds at this moment. With no entries, search and
            // delete are hidden. Otherwise they come back only when imgBack is gone, meaning
            // neither search nor select mode is on, so a reload in those modes leaves the mode's
            // icons alone.
            if (items.size() == 0) {
                imgDelete.setVisibility(View.GONE);
                imgSearch.setVisibility(View.GONE);
            } else if (imgBack.getVisibility() == View.GONE) {
                imgSearch.setVisibility(View.VISIBLE);
                imgDelete.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            pbLoading.setVisibility(View.GONE);

            // Runs after every load task, so each reload requests a new banner view in place of the
            // last one. If the remote flag can't be read, the banner is still loaded.
            try {
                if (RemoteConfig.getConfig().getBoolean(Constants.keyBannerAds)) {
                    loadBannerAd();
                }
            } catch (JSONException e) {
                //If has error, we will show ad
                e.printStackTrace();
                loadBannerAd();
            }
        }
    }

    /**
     * Subscribes to every stored download and rebuilds items from the result. It keeps only
     * entries with status 1 whose file still exists on disk, in the order ListUtils.sort gives
     * them. Entries with status 1 whose file is missing are deleted from the repository and
     * dropped from the list. Entries with any other status are left in the repository and not
     * listed.
     */
    public final void loadFinishedItems() {
        downloadRepository.getAll().subscribe(new ResultObserver<List<DownloadItem>>() {
            @Override
            public void onSuccess(List<DownloadItem> downloadItems) {
                super.onSuccess(downloadItems);
                ListUtils.sort(downloadItems);
                // The list is cleared only once results have arrived, so the old contents stay on
                // screen until the repository answers.
                if (items.size() > 0) {
                    items.clear();
                }
                if (downloadItems.size() > 0) {
                    for (int i = 0; i < downloadItems.size(); i++) {
                        //if status is finished
                        if (downloadItems.get(i).getStatus() == 1) {
                            //check if item is exists
                            if (AppUtils.fileExists(downloadItems.get(i).getPath())) {
                                // An empty size string is filled in once and saved back to the
                                // repository, so later loads skip this file-length read.
                                if (downloadItems.get(i).getSize().equals("")) {
                                    downloadItems.get(i).setSize(formatFileSize(downloadItems.get(i).getPath()));
                                    downloadRepository.update(downloadItems.get(i)).subscribe();
                                }
                                // Keeps select-all in effect across reloads. When the box is
                                // checked, every entry that comes back is marked selected, and the
                                // adapter shows them all as ticked.
                                if (cbSelectAll.isChecked()) {
                                    downloadItems.get(i).setSelected(true);
                                }
                                items.add(downloadItems.get(i));
                            } else {
                                //if file not exists, we will remove it from database
                                downloadRepository.delete(downloadItems.get(i)).subscribe();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Integer division truncates to whole mebibytes. For example, 5,767,168 bytes is 5.5 MiB and
     * gives "5 MB", and any file under 1,048,576 bytes, including an empty or missing one, gives
     * "0 MB".
     */
    public final String formatFileSize(String path) {
        long fileSize = new File(path).length();
        return (fileSize / (1024 * 1024)) + " MB";
    }

    /**
     * The banner is added to rlBanner only once it has loaded, and failed loads are ignored.
     * Exceptions from addView are caught so that an ad callback cannot crash the fragment. The
     * previous banner is destroyed and taken out of rlBanner first.
     */
    public final void loadBannerAd() {
        if (bannerView != null) {
            bannerView.destroy();
            rlBanner.removeView(bannerView);
        }
        // A new view is created on each call, so each reload gets a fresh banner rather than
        // reusing the old one.
        MoPubView banner = new MoPubView(getActivity());
        bannerView = banner;
        banner.setAdUnitId(AdUnitIds.bannerAdUnitId);
        // The callback adds the local banner it was created with, not whatever bannerView holds
        // later, so a late callback adds only its own view.
        banner.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView view) {
                try {
                    rlBanner.addView(banner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {

            }

            @Override
            public void onBannerClicked(MoPubView banner) {

            }

            @Override
            public void onBannerExpanded(MoPubView banner) {

            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });
        banner.loadAd();
    }

    /**
     * Creates a new task each time, because an AsyncTask can be executed only once.
     * THREAD_POOL_EXECUTOR lets the load run in parallel with other AsyncTasks. If the pool
     * rejects the task, the exception is logged and no load happens for that call.
     */
    public void startLoadTask() {
        try {
            loadTask = new LoadItemsTask(getActivity());
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Acts only while the search field is visible, so programmatic setText calls made while it is
     * hidden do nothing here. An empty or whitespace-only query restores the full list through a
     * normal load. Any other query replaces items with the matching entries that have status 1.
     */
    @Override
    public void afterTextChanged(final Editable s) {
        if (edtSearchFinish.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(s.toString().trim())) {
                imgCancelFilter.setVisibility(View.GONE);
                // The full reload runs in the background. The immediate notifyDataSetChanged below
                // redraws whatever items holds now, and the task's onPostExecute redraws again
                // when it ends.
                startLoadTask();
                adapter.notifyDataSetChanged();
            } else {
                imgCancelFilter.setVisibility(View.VISIBLE);
                // The query is trimmed, so "  clip " searches for "clip". Unlike the full load,
                // this path does not check that files exist, does not fill in sizes, and does not
                // apply select-all to the results.
                downloadRepository.search(s.toString().trim()).subscribe(new ResultObserver<List<DownloadItem>>() {
                    @Override
                    public void onSuccess(List<DownloadItem> downloadItems) {
                        super.onSuccess(downloadItems);
                        ListUtils.sort(downloadItems);
                        items.clear();
                        for (int i = 0; i < downloadItems.size(); i++) {
                            if (downloadItems.get(i).getStatus() == 1) {
                                items.add(downloadItems.get(i));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Any exception thrown while building the dialog, such as one from an out-of-range position,
     * is logged and swallowed here.
     */
    @Override
    public void onDeleteClick(int position) {
        try {
            confirmDeleteItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void confirmDeleteItem(final int position) {
        // -1 is the no-position value and is ignored, as is any entry that is not a DownloadItem.
        // The entry is captured now, so the dialog acts on this object even if the list changes
        // while it is open.
        if (position != -1 && items.get(position) instanceof DownloadItem) {

            final DownloadItem item = (DownloadItem) items.get(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.delete));
            // The "#repl#" placeholder in the message string is replaced by name.extension, for
            // example "clip" and "mp4" give "clip.mp4".
            builder.setMessage(getString(R.string.delete_item_message).replace("#repl#", item.getName() + "." + item.getExtension()));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    try {
                        Bundle params = new Bundle();
                        params.putString("fileName", item.getName() + "." + item.getExtension());
                        AppUtils.logEvent("DELETE_LOCAL", getContext(), params);

                        // The repository row is deleted before the file. If the file delete fails,
                        // the entry is still gone from the list and the database.
                        downloadRepository.delete(item).subscribe();

                        File file = new File(item.getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                        //Remove item from List
                        items.remove(items.indexOf(item));
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onStreamCompleted(DownloadItem item) {
        // Reloads only while the fragment is attached and visible. Updates that arrive while it is
        // hidden are picked up by the next load. While the search field is shown, its query is run
        // again instead, so the results stay filtered.
        if (isAdded() && isVisible()) {
            if (edtSearchFinish.getVisibility() == View.VISIBLE) {
                afterTextChanged(edtSearchFinish.getText());
            } else {
                startLoadTask();
            }
        }
    }

    /**
     * Keeps the select-all box in step with the per-item ticks that the adapter reports. It is set
     * or cleared without running the cbSelectAll click branch, so no items are re-marked.
     */
    @Override
    public void onSelectionChanged() {
        if (AppUtils.isAllSelected(items)) {
            cbSelectAll.setChecked(true);
        } else {
            cbSelectAll.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The click listener runs after the checkbox has toggled, so isChecked already holds
            // the new state. Every DownloadItem in items is set to match it.
            case R.id.cbSelectAll:
                if (cbSelectAll.isChecked()) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof DownloadItem) {
                            ((DownloadItem) items.get(i)).setSelected(true);
                        }
                    }
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof DownloadItem) {
                            ((DownloadItem) items.get(i)).setSelected(false);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            // One button serves two roles. While visible inside search or select mode, it leaves
            // that mode. Otherwise the click is passed to the activity's back handling.
            case R.id.imgBack:
                if (imgBack.getVisibility() == View.VISIBLE) {
                    // Select-all is cleared before the reload starts, so the reload selects nothing.
                    // The text is cleared while edtSearchFinish is still visible, so
                    // afterTextChanged sees an empty query and reloads the full list. Hiding the
                    // field first would skip that reload and leave the filtered results on screen.
                    cbSelectAll.setChecked(false);
                    edtSearchFinish.setText("");
                    imgDelete.setImageResource(R.drawable.ic_delete);
                    cbSelectAll.setVisibility(View.GONE);
                    imgBack.setVisibility(View.GONE);
                    edtSearchFinish.setVisibility(View.GONE);
                    txtProgress.setVisibility(View.VISIBLE);
                    rlFilter.setVisibility(View.GONE);
                    if (items.size() == 0) {
                        imgDelete.setVisibility(View.GONE);
                        imgSearch.setVisibility(View.GONE);
                    } else {
                        imgSearch.setVisibility(View.VISIBLE);
                        imgDelete.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    getActivity().onBackPressed();
                }
                break;
            // Enters search mode. Because imgBack becomes visible, later loads leave imgSearch and
            // imgDelete alone, and afterTextChanged starts reacting to typing.
            case R.id.imgSearch:
                rlFilter.setVisibility(View.VISIBLE);
                edtSearchFinish.requestFocus();
                imgBack.setVisibility(View.VISIBLE);
                edtSearchFinish.setVisibility(View.VISIBLE);
                imgDelete.setVisibility(View.GONE);
                txtProgress.setVisibility(View.GONE);
                imgSearch.setVisibility(View.GONE);
                break;
            // Clearing the text runs afterTextChanged with an empty query while the field is still
            // shown, which hides this button and reloads the full list.
            case R.id.imgCancelFilter:
                edtSearchFinish.setText("");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // The remote config is set up here, before the first load task, whose onPostExecute reads
        // the banner flag from it.
        remoteConfig = RemoteConfig.getInstance();
        remoteConfig.initialize();
        remoteConfig.setInterval(0L);

        rootView = inflater.inflate(R.layout.fragment_finished, container, false);
        ButterKnife.bind(this, rootView);
        // Injection must happen before preferences is read below and before downloadRepository is
        // passed to the adapter.
        BrowserApp.getAppComponent().inject(this);
        pbLoading.setVisibility(View.VISIBLE);
        // From here on, completion callbacks may arrive. onStreamCompleted guards on isAdded and
        // isVisible before touching views.
        DownloadHelper.registerListener(getActivity(), this);

        isIncognito = getArguments().getBoolean("isIncognito");
        // Any non-zero dark-mode preference counts as dark, and incognito forces dark on its own.
        // The same flag is passed to the adapter so the rows match the toolbar.
        nightMode = (preferences.getDarkMode() != 0 || isIncognito);

        rlFinish.setBackgroundColor(nightMode ? getResources().getColor(R.color.dark_theme) : getResources().getColor(R.color.new_theme));
        rlToolbarFinish.setBackgroundColor(nightMode ? getResources().getColor(R.color.dark_theme1) : getResources().getColor(R.color.new_theme));
        txtProgress.setTextColor(nightMode ? getResources().getColor(R.color.white) : getResources().getColor(R.color.toolbar_text));
        rlFilter.setBackgroundColor(nightMode ? getResources().getColor(R.color.filter_dark) : getResources().getColor(R.color.white));
        edtSearchFinish.setHintTextColor(nightMode ? getResources().getColor(R.color.hint_dark) : getResources().getColor(R.color.filter_dark));
        imgSearch.setColorFilter(nightMode ? getResources().getColor(R.color.white) : getResources().getColor(R.color.toolbar_text));
        //Load downloads list
        items = new ArrayList<>();
        // A grid with a span count of 1 lays rows out like a vertical list.
        GridLayoutManager recyclerViewLayoutManager = new GridLayoutManager(getContext(), 1);
        recyclerFinish.setLayoutManager(recyclerViewLayoutManager);
        adapter = new ItemFinishAdapter(items, preferences, downloadRepository, getActivity(), this, nightMode);
        adapter.setDeleteListener(this);
        adapter.setSelectionListener(this);
        adapter.setItemClickListener(this);
        recyclerFinish.setHasFixedSize(true);
        recyclerFinish.setItemViewCacheSize(20);
        recyclerFinish.setDrawingCacheEnabled(true);
        recyclerFinish.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerFinish.setAdapter(adapter);

        // The first load starts before the toolbar listeners are attached. The progress bar made
        // visible above stays up until onPostExecute hides it.
        startLoadTask();
        imgBack.setOnClickListener(this);
        cbSelectAll.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        edtSearchFinish.setOnEditorActionListener(this);
        edtSearchFinish.addTextChangedListener(this);
        imgCancelFilter.setOnClickListener(this);

        return rootView;
    }

    /**
     * Releases the banner's resources when the fragment is destroyed. Views removed from rlBanner
     * earlier were already destroyed in loadBannerAd.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    /**
     * The search action only hides the keyboard. Filtering already happens as the text changes.
     * Both paths return false, so the event is not marked as consumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionID, KeyEvent keyEvent) {
        if (actionID == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(edtSearchFinish.getWindowToken(), 0);
            return false;
        }
        return false;
    }

    /**
     * These download-progress callbacks are intentionally no-ops. Only the completion callbacks,
     * onStreamCompleted and onTaskCompleted, change this list.
     */
    @Override
    public void onStreamProgress(int progress, String path) {

    }

    @Override
    public void onDownloadError(String message, DownloadItem item) {

    }

    @Override
    public void taskStart(DownloadTask task) {

    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long increaseBytes, SpeedCalculator blockSpeed) {

    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {

    }

    @Override
    public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {

    }

    @Override
    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {

    }

    /**
     * Handled as onStreamCompleted: the same visibility guard and the same search rule apply.
     */
    @Override
    public void onTaskCompleted(DownloadItem item) {
        onStreamCompleted(item);
    }

    /**
     * Opens the tapped entry according to its type. Positions of -1 and types other than 0, 1, 3,
     * 4, 5 and 6 do nothing. The cast assumes that the entry at this position is a DownloadItem.
     */
    @Override
    public void onItemClick(int position) {
        String filePath;
        if (position != -1) {
            switch (((DownloadItem) items.get(position)).getType()) {
                // Types 0 and 3 log a PLAY_LOCAL event and open LocalVideoActivity with the
                // entry's stored path. A failure in logging does not stop playback.
                case 0:
                    try {
                        Bundle params = new Bundle();
                        params.putString("fileName", ((DownloadItem) items.get(position)).getName() + "." + ((DownloadItem) items.get(position)).getExtension());
                        AppUtils.logEvent("PLAY_LOCAL", getContext(), params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intentVideo = new Intent(getActivity(), LocalVideoActivity.class);
                    intentVideo.putExtra("video_path", ((DownloadItem) items.get(position)).getPath());
                    getActivity().startActivity(intentVideo);
                    break;
                case 1:
                    filePath = "file://" + preferences.getDownloadFolder() + "/" + ((DownloadItem) items.get(position)).getName() + "." + ((DownloadItem) items.get(position)).getExtension();
                    AppUtils.openFile(getActivity(), filePath);
                    break;
                case 4:
                    filePath = "file://" + preferences.getDownloadFolder() + "/" + ((DownloadItem) items.get(position)).getName() + "." + ((DownloadItem) items.get(position)).getExtension();
                    AppUtils.openFile(getActivity(), filePath);
                    break;
                case 5:
                    filePath = "file://" + preferences.getDownloadFolder() + "/" + ((DownloadItem) items.get(position)).getName() + "." + ((DownloadItem) items.get(position)).getExtension();
                    AppUtils.openFile(getActivity(), filePath);
                    break;
                case 6:
                    filePath = "file://" + preferences.getDownloadFolder() + "/" + ((DownloadItem) items.get(position)).getName() + "." + ((DownloadItem) items.get(position)).getExtension();
                    AppUtils.openFile(getActivity(), filePath);
                    break;
                case 3:
                    try {
                        Bundle params = new Bundle();
                        params.putString("fileName", ((DownloadItem) items.get(position)).getName() + "." + ((DownloadItem) items.get(position)).getExtension());
                        AppUtils.logEvent("PLAY_LOCAL", getContext(), params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intentPicture = new Intent(getActivity(), LocalVideoActivity.class);
                    intentPicture.putExtra("video_path", ((DownloadItem) items.get(position)).getPath());
                    getActivity().startActivity(intentPicture);
                    break;
            }
        }
    }

    /**
     * With all set, every listed entry is deleted from disk and the repository, and the list is
     * cleared; entries a search left out are kept. Otherwise only selected entries are deleted,
     * one at a time, from disk, the repository and the list. Either way, the confirmed path ends
     * by leaving select mode.
     */
    public final void deleteItems(final boolean all) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.delete));
            builder.setMessage(getString(R.string.delete_selected_message));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    if (all) {
                        // Each entry has its own try block, so one failed delete does not stop the
                        // rest. Only the DownloadItems in items are touched.
                        for (int index = 0; index < items.size(); index++) {
                            try {
                                if (items.get(index) instanceof DownloadItem) {
                                    Bundle params = new Bundle();
                                    params.putString("fileName", ((DownloadItem) items.get(index)).getName() + "." + ((DownloadItem) items.get(index)).getExtension());
                                    AppUtils.logEvent("DELETE_LOCAL", getContext(), params);
                                    File file = new File(((DownloadItem) items.get(index)).getPath());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    //Delete listed item from database
                                    downloadRepository.delete((DownloadItem) items.get(index)).subscribe();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Once every entry is gone, search and delete are hidden, just as
                        // onPostExecute hides them for an empty list.
                        items.clear();
                        imgDelete.setVisibility(View.GONE);
                        imgSearch.setVisibility(View.GONE);
                    } else {
                        // index-- after each removal makes up for the shift to the left. For
                        // example, with [A selected, B selected, C], index 0 removes A and falls
                        // back to 0, then B is removed the same way, and C at index 0 is kept.
                        for (int index = 0; index < items.size(); index++) {
                            //Remove selected item from Downloaded
                            if (items.get(index) instanceof DownloadItem && ((DownloadItem) items.get(index)).isSelected()) {
                                try {
                                    Bundle params = new Bundle();
                                    params.putString("fileName", ((DownloadItem) items.get(index)).getName() + "." + ((DownloadItem) items.get(index)).getExtension());
                                    AppUtils.logEvent("DELETE_LOCAL", getContext(), params);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                File file = new File(((DownloadItem) items.get(index)).getPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                //Remove selected item from database
                                downloadRepository.delete((DownloadItem) items.get(index)).subscribe();
                                // Removal is by object, not by index, which takes out the first
                                // entry equal to this one.
                                items.remove(items.get(index));
                                index--;
                            }
                        }
                        // Search is shown again even if the deletes left the list empty.
                        imgSearch.setVisibility(View.VISIBLE);
                    }
                    imgDelete.setImageResource(R.drawable.ic_delete);
                    cbSelectAll.setVisibility(View.GONE);
                    imgBack.setVisibility(View.GONE);
                    edtSearchFinish.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A three-way toggle keyed on cbSelectAll's visibility. When the box is gone, this enters
     * select mode. When it is visible and checked, everything listed is deleted. When it is
     * visible and unchecked, any selected entry triggers a selective delete, and with nothing
     * selected, select mode is simply left.
     */
    @OnClick(R.id.imgDelete)
    public void selectDeleteClick() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.delete_tap);
        imgDelete.startAnimation(animation);
        if (cbSelectAll.getVisibility() == View.VISIBLE) {
            if (cbSelectAll.isChecked()) {
                deleteItems(true);
            } else {
                // The loop exits at the first selected DownloadItem it finds. deleteItems(false)
                // then does its own scan for all selected entries.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof DownloadItem && ((DownloadItem) items.get(i)).isSelected()) {
                        deleteItems(false);
                        return;
                    }
                }
                // When nothing is selected, select mode is left without a dialog. The delete icon
                // keeps the image it had in select mode, because only the dialog paths reset it.
                imgSearch.setVisibility(View.VISIBLE);
                cbSelectAll.setVisibility(View.GONE);
                imgBack.setVisibility(View.GONE);
                edtSearchFinish.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        } else if (cbSelectAll.getVisibility() == View.GONE) {
            // Select mode also shows edtSearchFinish, so typing here filters the list through
            // afterTextChanged.
            imgDelete.setImageResource(R.drawable.ic_delete_selected);
            imgSearch.setVisibility(View.GONE);
            cbSelectAll.setVisibility(View.VISIBLE);
            imgBack.setVisibility(View.VISIBLE);
            edtSearchFinish.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only calls the superclass. All view setup and the first load happen in onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
