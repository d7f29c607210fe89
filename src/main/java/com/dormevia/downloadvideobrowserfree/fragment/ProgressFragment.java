/*
 * Shows the queue of unfinished downloads in a single-column list, themes the screen dark for
 * night mode or incognito, and can show a banner ad. onCreateView binds the views and injects
 * dependencies. It then either builds the adapter at once from items DownloadHelper already holds,
 * or calls loadHistory, which reads the database, builds the queue and hands it to DownloadHelper.
 * The list field and the adapter are swapped for fresh ones whenever a type 4 MessageEvent arrives
 * through EventBus, which is registered only while the fragment is started. The popup menu resumes
 * or pauses every item in the current list and then refreshes the adapter.
 */
package com.dormevia.downloadvideobrowserfree.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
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
import com.dormevia.downloadvideobrowserfree.adapter.ItemProgressAdapter;
import com.dormevia.downloadvideobrowserfree.app.BrowserApp;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import unnamed.AdUnitIds;
import unnamed.Constants;
import unnamed.DownloadHelper;
import unnamed.ListUtils;
import unnamed.RemoteConfig;
import unnamed.DownloadRepository;
import unnamed.ResultObserver;
import unnamed.MessageEvent;
import com.liulishuo.okdownload.DownloadTask;

/**
 * Lists the downloads that are not finished. It reuses DownloadHelper's items when they are already
 * loaded, and otherwise rebuilds them from the database.
 */
@SuppressLint("ValidFragment")
public class ProgressFragment extends Fragment {

    @BindView(R.id.rlProgress)
    public RelativeLayout rlProgress;

    @BindView(R.id.rlToolbar)
    public RelativeLayout rlToolbar;

    @BindView(R.id.txtProgress)
    public TextView txtProgress;

    @BindView(R.id.recyclerProgress)
    public RecyclerView recyclerProgress;

    @BindView(R.id.imgMenuProgress)
    public ImageView imgMenuProgress;

    @BindView(R.id.pbLoading)
    public ProgressBar pbLoading;

    @BindView(R.id.rlBanner)
    public RelativeLayout rlBanner;

    /**
     * Filled by the app component in onCreateView, and null before that call.
     */
    @Inject
    public PreferenceManager preferenceManager;

    /**
     * Starts empty and is replaced, not filled, by DownloadHelper.getItems() in onCreateView or
     * onMessageEvent. The popup menu acts on whatever list this holds at the time, so before
     * either replacement it acts on nothing.
     */
    public ArrayList<DownloadItem> downloadItems = new ArrayList<>();


    @Inject
    public DownloadRepository downloadRepository;
    /**
     * Set in onCreateView. The ad checks below read RemoteConfig.getConfig() statically rather
     * than through this field.
     */
    public RemoteConfig remoteConfig;
    public View rootView;
    /**
     * Null until onCreateView finds items already loaded or a type 4 event arrives. Each of those
     * replaces it with a new adapter.
     */
    public ItemProgressAdapter progressAdapter;
    /**
     * The banner this fragment currently owns. It is destroyed when loadBannerAd replaces it and
     * again in onDestroy.
     */
    public MoPubView bannerView;
    public boolean isIncognito;
    /**
     * True when the theme mode preference is not 0 or the fragment is incognito. It picks the
     * colors in onCreateView and is passed to every adapter.
     */
    public boolean nightMode;

    /**
     * The flag travels in the arguments Bundle under the key isIncognito, which onCreateView reads
     * back, so it is still there when the system recreates the fragment.
     */
    public static ProgressFragment newInstance(boolean isIncognito) {
        Bundle args = new Bundle();
        args.putBoolean("isIncognito", isIncognito);
        ProgressFragment fragment = new ProgressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The banner is attached to rlBanner only once an ad has loaded. An exception from addView is
     * caught, so a late callback cannot crash the screen. A new view's banner replaces the one
     * made for the previous view, which is destroyed.
     */
    public final void loadBannerAd() {
        if (bannerView != null) {
            bannerView.destroy();
        }
        // Held in a final local so the listener below attaches this exact view, even if bannerView
        // is later replaced.
        final MoPubView mopubview = new MoPubView(getActivity());
        bannerView = mopubview;
        mopubview.setAdUnitId(AdUnitIds.bannerAdUnitId);
        mopubview.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                try {
                    rlBanner.addView(mopubview);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // On failure the view is never attached, and only the error code is logged.
                Log.e("error", "" + errorCode);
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
        mopubview.loadAd();

    }

    /**
     * Here the callback parameter hides the field of the same name, so this method neither fills
     * the field nor creates an adapter. The adapter is built in onMessageEvent for type 4, from
     * DownloadHelper.
     */
    public final void loadHistory() {

        downloadRepository.getAll().subscribe(new ResultObserver<List<DownloadItem>>() {
            @Override
            public void onSuccess(List<DownloadItem> downloadItems) {
                super.onSuccess(downloadItems);
                // Sorting happens before filtering, so the queue keeps ListUtils.sort's order.
                ListUtils.sort(downloadItems);

                // Collect unfinished downloads and build a task for those that have none yet
                ArrayList<DownloadItem> progressItems = new ArrayList<>();
                for (int i = 0; i < downloadItems.size(); i++) {
                    // Status 0 marks an unfinished download. Items with any other status are left
                    // out of the queue.
                    if(downloadItems.get(i).getStatus() == 0){
                        // The folder is checked for each matching item, but mkdirs only does work
                        // the first time, while the folder is still missing.
                        File rootPath = new File(preferenceManager.getDownloadPath());
                        if (!rootPath.exists()) {
                            rootPath.mkdirs();
                        }
                        // Only download type 0 gets a DownloadTask. Items of any other type are queued
                        // without one.
                        if(downloadItems.get(i).getDownloadType() == 0) {
                            DownloadTask.Builder builder = new DownloadTask.Builder(downloadItems.get(i).getUrl(), rootPath);
                            // Name and extension are joined with a dot; for example, name clip and
                            // extension mp4 give clip.mp4.
                            builder.setFilename(downloadItems.get(i).getFileName()+"."+downloadItems.get(i).getExtension());
                            // Progress callbacks fire at most once every 30 ms.
                            builder.setMinIntervalMillisCallbackProcess(30);
                            builder.setPriority(5);
                            // With false, a file that is already complete is not skipped as done.
                            builder.setPassIfAlreadyCompleted(false);
                            DownloadTask task = builder.build();

                            downloadItems.get(i).setTask(task);
                        }
                        // Every queued item starts paused, with or without a task, so nothing
                        // downloads until it is resumed.
                        downloadItems.get(i).setPaused(true);
                        progressItems.add(downloadItems.get(i));
                    }
                }
                DownloadHelper.setItems(progressItems, getActivity());
                try {
                    // The spinner is hidden on every path, including a config that fails to parse.
                    // The banner loads only when keyBannerAds is true.
                    if (RemoteConfig.getConfig().getBoolean(Constants.keyBannerAds)) {
                        pbLoading.setVisibility(View.GONE);
                        loadBannerAd();
                    }else {
                        pbLoading.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    pbLoading.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            }
        });

    }

    @OnClick(R.id.imgMenuProgress)
    public void clickimgMenuProgress() {
        // The popup is anchored to the menu icon.
        PopupMenu popup = new PopupMenu(getActivity(), imgMenuProgress);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.download_progress_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // This entry resumes every item in the list and marks it as not paused. The
                    // instanceof test is false only for null entries, which are skipped.
                    case R.id.menuDeletePause: {
                        try {
                            for (int i = 0; i < downloadItems.size(); i++) {
                                if (downloadItems.get(i) instanceof DownloadItem) {
                                    DownloadHelper.resume(downloadItems.get(i), getActivity());
                                    downloadItems.get(i).setPaused(false);
                                }
                            }
                            // The refresh sits inside the try, so if a resume throws, the list is
                            // not refreshed.
                            progressAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    // This entry pauses every item in the list and marks it as paused.
                    case R.id.menuAllProgress: {
                        try {
                            for (int i = 0; i < downloadItems.size(); i++) {
                                if (downloadItems.get(i) instanceof DownloadItem) {
                                    DownloadHelper.pause(downloadItems.get(i));
                                    downloadItems.get(i).setPaused(true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Sits outside the try, so the list still refreshes if pausing throws
                        // partway through. There is no adapter until the queue has arrived.
                        if (progressAdapter != null) {
                            progressAdapter.notifyDataSetChanged();
                        }
                        break;
                    }


                }
                // Returning true marks the click as handled, even for ids that neither case
                // matches.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseAnalytics.getInstance(getActivity());
        remoteConfig = RemoteConfig.getInstance();
        remoteConfig.initialize();
        remoteConfig.setInterval(0L);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_progress, container, false);
        ButterKnife.bind(this, rootView);
        // Injection must happen before preferenceManager and downloadRepository are used below.
        BrowserApp.getAppComponent().inject(this);
        // The spinner stays visible until one of the paths below hides it.
        pbLoading.setVisibility(View.VISIBLE);
        isIncognito = getArguments().getBoolean("isIncognito");
        // Example: theme mode 0 without incognito gives the light new_theme colors, while theme
        // mode 1 or incognito gives the dark ones.
        nightMode = preferenceManager.getThemeMode() != 0 || isIncognito;
        rlProgress.setBackgroundColor(nightMode ? getResources().getColor(R.color.dark_theme) : getResources().getColor(R.color.new_theme));
        rlToolbar.setBackgroundColor(nightMode ? getResources().getColor(R.color.dark_theme1) : getResources().getColor(R.color.new_theme));
        txtProgress.setTextColor(nightMode ? getResources().getColor(R.color.white) : getResources().getColor(R.color.toolbar_text));
        imgMenuProgress.setColorFilter(nightMode ? getResources().getColor(R.color.white) : getResources().getColor(R.color.toolbar_text));
        // A span count of one makes the grid a single-column list.
        recyclerProgress.setLayoutManager(new GridLayoutManager(getContext(), 1));

        // Items DownloadHelper already holds are shown at once, without going to the database.
        if (DownloadHelper.isLoaded()) {
            downloadItems = DownloadHelper.getItems();

            // The last argument is true here and false in onMessageEvent.
            progressAdapter = new ItemProgressAdapter(preferenceManager, downloadItems, getActivity(), downloadRepository, nightMode,true);
            recyclerProgress.setAdapter(progressAdapter);
            try {
                if (RemoteConfig.getConfig().getBoolean(Constants.keyBannerAds)) {
                    progressAdapter.notifyDataSetChanged();
                    pbLoading.setVisibility(View.GONE);
                    loadBannerAd();
                }else {
                    pbLoading.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Unlike in loadHistory, a config that fails to parse here still loads the banner.
                pbLoading.setVisibility(View.GONE);
                loadBannerAd();
                e.printStackTrace();
            }
        } else {
            loadHistory();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerView != null) {
            bannerView.destroy();
        }
        if (rootView != null) {
            // removeAllViews clears every child of the container that held rootView, not just
            // rootView itself.
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }

    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only type 4 is handled. It replaces the list and the adapter with fresh ones from
        // DownloadHelper. Events arrive on the main thread, and only between onStart and onStop.
        if (event.getType() == 4) {
            // The new list replaces the field, so later menu actions act on it.
            downloadItems = DownloadHelper.getItems();
            progressAdapter = new ItemProgressAdapter(preferenceManager, downloadItems, getActivity(), downloadRepository, nightMode,false);
            recyclerProgress.setAdapter(progressAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the calls paired, since EventBus
        // throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
