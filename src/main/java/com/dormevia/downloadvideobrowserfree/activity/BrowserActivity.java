/*
 * Shows either a fragment in the content frame or the WebView, switching visibility between the
 * two. pageOpen records whether a page is showing, so the back key and the reading entry know
 * which view is live. Pages arrive from search, from a type-1 MessageEvent on the EventBus, or
 * from openUrl directly. While a page loads, BrowserClient empties directLinks at each page start
 * and passes every resource request to collectVideo, which keeps the video URLs. showVideoDialog
 * copies that list under its lock, and startDownload hands the chosen link to the service reached
 * through DownloadHelper.
 */
package com.dormevia.downloadvideobrowserfree.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.adapter.ItemVideoSelectedAdapter;
import com.dormevia.downloadvideobrowserfree.app.BrowserApp;
import com.dormevia.downloadvideobrowserfree.database.ItemDirectLink;
import com.dormevia.downloadvideobrowserfree.fragment.FinishedFragment;
import com.dormevia.downloadvideobrowserfree.fragment.HomeFragment;
import com.dormevia.downloadvideobrowserfree.fragment.ProgressFragment;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;
import com.liulishuo.okdownload.DownloadTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.DownloadHelper;
import unnamed.MessageEvent;

/**
 * The app's start: the home page, a WebView for open pages, and the options menu that reaches
 * downloads, the download lists, the reading view and the passcode settings. While a page is
 * open, the video files and m3u8 playlists it loads are collected for the Download entry.
 */
public class BrowserActivity extends ThemablePasscodeSettingActivity {

    /**
     * Filled by the Dagger component in onCreate; startDownload reads the download directory from
     * it, so it is only usable after inject has run.
     */
    @Inject
    public PreferenceManager preferenceManager;

    public WebView webView;
    public View contentFrame;
    /**
     * True from openUrl until the back key leaves the page; after a list fragment is popped, it
     * decides whether the WebView or the content frame shows.
     */
    public boolean pageOpen;
    /**
     * Filled from the WebView's loading thread, read on the main thread.
     */
    public final ArrayList<ItemDirectLink> directLinks = new ArrayList<>();
    /**
     * Kept in a field so the row listener can dismiss the dialog it belongs to; each call of
     * showVideoDialog replaces it.
     */
    public AlertDialog videoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, before anything reads preferenceManager.
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_browser);
        contentFrame = findViewById(R.id.content_frame);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without this client no requests are observed, and directLinks stays empty.
        webView.setWebViewClient(new BrowserClient());
        // Done before the menu can start a download, which reaches the service through
        // DownloadHelper.getService().
        DownloadHelper.bind(this);
        // The download notifications need this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        // Only on a fresh start; after recreation the fragment manager restores its own fragments,
        // and replacing them again would discard that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, HomeFragment.newInstance(false)).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so a type-1 event posted while the activity is stopped is
        // not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only type 1 carries a URL to open; other event types are ignored by this screen.
        if (event.getType() == 1) {
            openUrl(event.getMessage());
        }
    }

    /**
     * Shows the page in the WebView, over the home page and in place of any download list.
     */
    public void openUrl(String url) {
        // Clearing the whole back stack removes any progress or finished list. Later, the back key
        // leaves the page for the home fragment, not for a list.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        pageOpen = true;
        contentFrame.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * A URL opens as it is (a bare host gets a scheme); other text is searched for.
     */
    public void search(String text) {
        String query = text.trim();
        if (URLUtil.isNetworkUrl(query)) {
            openUrl(query);
        } else if (Patterns.WEB_URL.matcher(query).matches()) {
            openUrl(URLUtil.guessUrl(query));
        } else {
            try {
                openUrl("https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this catch is not reached in
                // practice.
                e.printStackTrace();
            }
        }
    }

    /**
     * Each list goes on the back stack so the back key can pop it. pageOpen is left unchanged, so
     * popping returns to the page if one was open.
     */
    public void showFragment(Fragment fragment) {
        webView.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        // Checked in order: first pop a list and restore whichever view pageOpen says was under
        // it; else leave the open page for the home fragment, stopping its load; else let the
        // activity finish as usual.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            contentFrame.setVisibility(pageOpen ? View.GONE : View.VISIBLE);
            webView.setVisibility(pageOpen ? View.VISIBLE : View.GONE);
        } else if (pageOpen) {
            pageOpen = false;
            webView.stopLoading();
            webView.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_download:
                showVideoDialog();
                return true;
            case R.id.action_progress:
                showFragment(ProgressFragment.newInstance(false));
                return true;
            case R.id.action_finished:
                showFragment(FinishedFragment.newInstance(false));
                return true;
            case R.id.action_reading:
                // Only a page has a URL to read; with none open, the item is consumed and does
                // nothing.
                if (pageOpen) {
                    startActivity(new Intent(this, ReadingActivity.class).putExtra("url", webView.getUrl()));
                }
                return true;
            case R.id.action_passcode:
                startActivity(new Intent(this, PassCodeLockActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lists the page's videos; tapping one downloads it.
     */
    public void showVideoDialog() {
        final ArrayList<ItemDirectLink> links;
        // The copy is taken under the lock so the WebView thread can keep adding links while the
        // dialog holds a stable list; adapter positions index this copy.
        synchronized (directLinks) {
            links = new ArrayList<>(directLinks);
        }
        if (links.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_video_found), Toast.LENGTH_SHORT).show();
            return;
        }
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ItemVideoSelectedAdapter adapter = new ItemVideoSelectedAdapter(links, this);
        // A row can only be tapped after show() has returned and videoDialog has been assigned, so
        // the field is set here.
        adapter.setListener(position -> {
            videoDialog.dismiss();
            startDownload(links.get(position));
        });
        recyclerView.setAdapter(adapter);
        videoDialog = new AlertDialog.Builder(this).setTitle(R.string.choose_video).setView(recyclerView).show();
    }

    /**
     * Downloads the link into the download directory under a file name not used there yet. An
     * m3u8 stream is saved as mp4.
     */
    public void startDownload(ItemDirectLink link) {
        String url = link.getUrl();
        String segment = Uri.parse(url).getLastPathSegment();
        String name = segment == null || segment.isEmpty() ? "video" : segment;
        String extension = "mp4";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            // The test looks at the whole URL, host and query included, not only the segment.
            if (!url.contains("m3u8")) {
                extension = name.substring(dot + 1);
            }
            name = name.substring(0, dot);
        }
        File directory = new File(preferenceManager.getDownloadDirectory());
        directory.mkdirs();
        String fileName = name;
        // Suffixes start at 2: with clip.mp4 and clip(2).mp4 already present, the new file becomes
        // clip(3).mp4.
        for (int i = 2; new File(directory, fileName + "." + extension).exists(); i++) {
            fileName = name + "(" + i + ")";
        }
        // setPassIfAlreadyCompleted(false) makes okdownload fetch again even when it has this task
        // recorded as complete; progress callbacks arrive at most once every 30 ms.
        DownloadTask task = new DownloadTask.Builder(url, directory)
                .setFilename(fileName + "." + extension)
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(false)
                .build();
        // The file name goes without its extension, which is passed separately, and the same built
        // task goes along.
        DownloadHelper.getService().startDownload(false, fileName, extension, url, "", 0, task);
    }

    /**
     * Collects the .mp4 files and m3u8 playlists the open page loads, with their size.
     */
    public void collectVideo(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !(path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".m3u8"))) {
            return;
        }
        // Duplicates are matched by exact URL string, so the same file with a different query
        // counts as new.
        synchronized (directLinks) {
            for (ItemDirectLink link : directLinks) {
                if (link.getUrl().equals(url)) {
                    return;
                }
            }
        }
        // The HEAD request blocks the calling thread, which here is the WebView's loading thread.
        // If it throws, size stays 0.
        long size = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            size = connection.getContentLengthLong();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (directLinks) {
            directLinks.add(new ItemDirectLink(url, size));
        }
    }

    /**
     * onPageStarted runs on the main thread and shouldInterceptRequest on a WebView background
     * thread, which is why every access to directLinks is synchronized.
     */
    public class BrowserClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            synchronized (directLinks) {
                // Each navigation starts a new list, so the Download entry lists the videos of the
                // page being loaded.
                directLinks.clear();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            collectVideo(request.getUrl().toString());
            // Returning null lets the WebView load the resource itself; the request is only
            // observed.
            return null;
        }
    }
}
