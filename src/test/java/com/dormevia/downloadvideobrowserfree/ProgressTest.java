/*
 * Tests the downloads-in-progress screen against a JDK HttpServer on a free local port. serve
 * sends each GET body in three parts, and the step and release latches gate when each part goes
 * out, so tests can watch a download at known points: the first quarter at once, the second
 * quarter after step, the rest after release. A path containing "fail" waits for release and then
 * gets a 404. record inserts database rows before the screen opens, to act as downloads left over
 * from a previous run, while download starts a live OkDownload task through the service. Transfers
 * run on other threads, so waitFor polls while idling the main looper. row forces a layout so that
 * view holders exist for the visible positions. tearDown opens both latches so that blocked
 * handlers finish before the server stops.
 */
package com.dormevia.downloadvideobrowserfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.adapter.ItemProgressAdapter.ProgressViewHolder;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.fragment.HomeFragment;
import com.dormevia.downloadvideobrowserfree.fragment.ProgressFragment;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.mopub.mobileads.MoPubView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.Constants;
import unnamed.DownloadHelper;
import unnamed.RemoteConfig;

/**
 * The downloads-in-progress screen, opened from BrowserActivity's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    /**
     * 65536 bytes, so each quarter is 16384 bytes.
     */
    private static final int SIZE = 1 << 16;
    /**
     * Opened by a test to let the second quarter of every GET body go out.
     */
    private final CountDownLatch step = new CountDownLatch(1);
    /**
     * Opened to send the rest of each body and to let the "fail" requests answer with a 404.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private BrowserActivity activity;
    private String dir;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a handler waiting on a latch does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        activity = Harness.startApp().get();
        // The download directory the service uses, which Harness has already created and reported
        // as having free space.
        dir = Harness.service.preferenceManager.getDownloadDirectory();
    }

    @After
    public void tearDown() {
        // Opening both latches frees handler threads that would otherwise wait up to 20 seconds
        // each.
        step.countDown();
        release.countDown();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** "fail": 404 on release. GET: a quarter of the body, a quarter more on step, the rest on release. */
    private void serve(HttpExchange ex) throws IOException {
        try {
            // Any path containing "fail" is held until release and then answered with a 404 and no
            // body (-1).
            if (ex.getRequestURI().getPath().contains("fail")) {
                release.await(20, TimeUnit.SECONDS);
                ex.sendResponseHeaders(404, -1);
            } else if (ex.getRequestMethod().equals("HEAD")) {
                // A HEAD request gets the full length as a header and no body, so the client
                // learns the total size without a transfer.
                ex.getResponseHeaders().set("Content-Length", "" + SIZE);
                ex.sendResponseHeaders(200, -1);
            } else {
                // The length is declared up front, so the client expects 65536 bytes even though
                // they arrive in three parts.
                ex.sendResponseHeaders(200, SIZE);
                ex.getResponseBody().write(new byte[SIZE / 4]);
                // Flushing after each part sends it at once, so the client's offset moves by a
                // quarter at each gate.
                ex.getResponseBody().flush();
                step.await(20, TimeUnit.SECONDS);
                Thread.sleep(100);
                ex.getResponseBody().write(new byte[SIZE / 4]);
                ex.getResponseBody().flush();
                // If release is never opened, the wait times out after 20 seconds and the last
                // half is sent anyway.
                release.await(20, TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[SIZE / 2]);
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Closing in finally ends the exchange even when a latch wait was interrupted.
            ex.close();
        }
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    /** Starts a plain download as BrowserActivity.startDownload does. */
    private DownloadTask download(String name) {
        // Same URL, file name and callback interval as a real download; pass-if-completed is off
        // so a file already on disk does not skip the transfer.
        DownloadTask task = new DownloadTask.Builder(url(name + ".mp4"), new File(dir)).setFilename(name + ".mp4")
                .setMinIntervalMillisCallbackProcess(30).setPassIfAlreadyCompleted(false).build();
        // The task is handed to the service, whose downloadItems list the item helper then
        // searches by name.
        Harness.service.startDownload(false, name, "mp4", url(name + ".mp4"), "", 0, task);
        return task;
    }

    /** A record left in the database by an earlier run of the app: name.mp4, 2000 bytes. */
    private void record(String name, int status, String url) {
        DownloadItem item = new DownloadItem();
        item.setName(name);
        item.setExtension("mp4");
        item.setPath(dir + "/" + name + ".mp4");
        item.setUrl(url);
        // Only a URL containing m3u8 gets file type 1; every other URL gets 0.
        item.setFileType(url.contains("m3u8") ? 1 : 0);
        item.setStatus(status);
        item.setTotalSize(2000);
        item.setSizeText("2.0 kB");
        // blockingGet waits for the insert, so the row is stored before the screen loads its list.
        Harness.service.downloadRepository.insert(item).blockingGet();
    }

    private ProgressFragment open() {
        // The menu item puts ProgressFragment in content_frame; idle runs that transaction before
        // the lookup.
        shadowOf(activity).clickMenuItem(R.id.action_progress);
        Harness.idle();
        return (ProgressFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ProgressViewHolder row(ProgressFragment fragment, int position) {
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create holders for the
        // visible positions; a position off screen still returns null.
        Harness.idle();
        View root = activity.findViewById(android.R.id.content);
        root.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return (ProgressViewHolder) fragment.recyclerProgress.findViewHolderForAdapterPosition(position);
    }

    private static DownloadItem item(String name) {
        // Takes the first item with that name and throws NoSuchElementException if there is none.
        return Harness.service.downloadItems.stream().filter(item -> item.getName().equals(name)).findFirst().get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static int icon(ProgressViewHolder row) {
        // Reads which drawable resource the play or pause icon was created from.
        return shadowOf(row.imgPlayPauseProcess.getDrawable()).getCreatedFromResId();
    }

    private static boolean running(DownloadTask task) {
        return OkDownload.with().downloadDispatcher().isRunning(task);
    }

    /** The item, its transfer and its row's icon agree on paused or running. */
    private void assertPaused(boolean paused, ProgressFragment fragment, DownloadItem item) {
        // The item's flag, the dispatcher's running state and the row's icon must all agree.
        assertEquals(paused, item.isPaused());
        assertEquals(!paused, running(item.getTask()));
        assertEquals(paused ? R.drawable.ic_paused : R.drawable.ic_running, icon(row(fragment, fragment.downloadItems.indexOf(item))));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 15 seconds; each round sleeps 20 ms and idles the main looper, so callbacks from
        // download threads reach the views.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            Harness.idle();
        }
    }

    private void clickPopup(ProgressFragment fragment, int id) {
        // The overflow icon opens a PopupMenu, and the latest one's item is run by id as if
        // tapped.
        fragment.imgMenuProgress.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        Harness.idle();
    }

    private void setNetwork(NetworkInfo info) {
        // A null active network is how ConnectivityManager reports that there is no connection.
        shadowOf((ConnectivityManager) activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    // Jobs

    @Test
    public void activeDownloadIsListedAndFollowsTheServiceLive() throws Exception {
        // The download starts before the screen opens, so the screen must pick up a task that is
        // already running.
        download("clip");
        ProgressFragment fragment = open();
        assertEquals("clip.mp4", text(row(fragment, 0).txtVideoName));
        assertEquals(R.drawable.ic_running, icon(row(fragment, 0)));

        // Lets the second quarter out, so the offset moves past the first 16384 bytes.
        step.countDown();
        DownloadItem item = item("clip");
        // SI units, so 65536 bytes reads as 65.5 kB.
        String total = "/" + Util.humanReadableBytes(SIZE, true);
        // A bound row already shows the offset in this form; the speed tells the live update apart.
        waitFor(() -> text(row(fragment, 0).txtOffset).equals(Util.humanReadableBytes(item.getOffset(), true) + total)
                && !text(row(fragment, 0).txtStatus).equals("0.0 MB/s"));
        // Percent is offset times 100 divided by SIZE; for example, 32768 bytes gives 50.
        assertEquals(item.getOffset() * 100 / SIZE, row(fragment, 0).progressBar.getProgress());
        String speed = text(row(fragment, 0).txtStatus);
        assertTrue(speed, speed.endsWith("/s") && !speed.equals("0.0 MB/s"));

        release.countDown();
        // Once the body is complete, the finished download leaves the list and its row disappears.
        waitFor(() -> fragment.progressAdapter.getItemCount() == 0 && row(fragment, 0) == null);
    }

    @Test
    public void unfinishedRecordComesBackPausedAfterRestart() {
        // Status 0 marks an unfinished record; it must come back listed but paused.
        record("old", 0, url("old.mp4"));
        ProgressFragment fragment = open();
        ProgressViewHolder row = row(fragment, 0);
        assertEquals("old.mp4", text(row.txtVideoName));
        assertEquals("Paused", text(row.txtStatus));
        assertEquals(R.drawable.ic_paused, icon(row));
        assertEquals(View.GONE, fragment.pbLoading.getVisibility());

        activity.onBackPressed();
        Harness.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        // Reopening the screen must show the record once, not add it again.
        ProgressFragment again = open();
        assertEquals(1, again.progressAdapter.getItemCount());
        assertEquals("old.mp4", text(row(again, 0).txtVideoName));
    }

    @Test
    public void playPausePausesAndResumesTheRowsDownload() {
        record("row", 0, url("row.mp4"));
        ProgressFragment fragment = open();
        DownloadItem item = item("row");

        // The first click resumes the paused record; the second pauses it again.
        row(fragment, 0).imgPlayPauseProcess.performClick();
        assertPaused(false, fragment, item);
        row(fragment, 0).imgPlayPauseProcess.performClick();
        assertPaused(true, fragment, item);
        assertEquals("Paused", text(row(fragment, 0).txtStatus));
    }

    @Test
    public void playPauseOfflinePausesAndWifiOnlyBlocksOnMobile() {
        record("net", 0, url("net.mp4"));
        ProgressFragment fragment = open();
        DownloadItem item = item("net");
        row(fragment, 0).imgPlayPauseProcess.performClick();
        assertPaused(false, fragment, item);

        setNetwork(null);
        // With no connection the click pauses the running download and explains why in a toast.
        row(fragment, 0).imgPlayPauseProcess.performClick();
        assertPaused(true, fragment, item);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // commit writes at once, so the next click already sees the Wi-Fi-only setting.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("wifi_only", true).commit();
        row(fragment, 0).imgPlayPauseProcess.performClick();
        assertEquals("Downloads are set to Wi-Fi only", ShadowToast.getTextOfLatestToast());
        // On a mobile network with Wi-Fi only set, the click refuses to resume, so the download
        // stays paused.
        assertPaused(true, fragment, item);
    }

    @Test
    public void popupStartsAllAndPausesAll() {
        record("a", 0, url("a.mp4"));
        record("b", 0, url("b.mp4"));
        ProgressFragment fragment = open();

        // In this menu the id menuDeletePause starts every download and menuAllProgress pauses
        // them all.
        clickPopup(fragment, R.id.menuDeletePause);
        assertPaused(false, fragment, item("a"));
        assertPaused(false, fragment, item("b"));
        clickPopup(fragment, R.id.menuAllProgress);
        assertPaused(true, fragment, item("a"));
        assertPaused(true, fragment, item("b"));
    }

    @Test
    public void cancelAsksThenYesDeletesFileRecordTransferAndRow() throws Exception {
        DownloadTask task = download("gone");
        ProgressFragment fragment = open();
        File file = new File(dir, "gone.mp4");
        // Waits until bytes have arrived, so the file exists before the cancel is tried.
        waitFor(() -> item("gone").getOffset() > 0);

        row(fragment, 0).imgCancelProgress.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative answer must leave the file, the record, the transfer and the row as they
        // were.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle();
        assertFalse(dialog.isShowing());
        assertTrue(file.exists());
        assertEquals(1, Harness.service.downloadRepository.getAll().blockingGet().size());
        assertTrue(running(task));
        assertEquals("gone.mp4", text(row(fragment, 0).txtVideoName));

        row(fragment, 0).imgCancelProgress.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertFalse(file.exists());
        assertTrue(Harness.service.downloadRepository.getAll().blockingGet().isEmpty());
        assertFalse(running(task));
        assertTrue(Harness.service.downloadItems.isEmpty());
        assertNull(row(fragment, 0));
    }

    @Test
    public void linkIconOpensTheDownloadsUrlInTheBrowser() {
        record("link", 0, url("link.mp4"));
        ProgressFragment fragment = open();
        // The link icon switches to the browser, hides the content frame and loads the download's
        // URL.
        row(fragment, 0).imgLinkUrl.performClick();
        Harness.idle();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.contentFrame.getVisibility());
        assertEquals(url("link.mp4"), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void failedDownloadShowsFailedStatus() throws Exception {
        download("fail");
        ProgressFragment fragment = open();
        assertEquals(R.drawable.ic_running, icon(row(fragment, 0)));
        // Opening release sends the 404, which must turn the row to Failed with the paused icon.
        release.countDown();
        waitFor(() -> text(row(fragment, 0).txtStatus).equals("Failed"));
        assertEquals(R.drawable.ic_paused, icon(row(fragment, 0)));
        assertTrue(item("fail").isFailed());
    }

    @Test
    public void aDownloadFailingOffScreenShowsFailedWhenScrolledTo() throws Exception {
        // 41 records push the failing one below the 1920-pixel screen, so it has no view holder
        // when it fails.
        for (int i = 0; i < 40; i++) {
            record("r" + i, 0, url("r" + i + ".mp4"));
        }
        record("fail", 0, url("fail.mp4"));
        ProgressFragment fragment = open();
        int failing = fragment.downloadItems.indexOf(item("fail"));
        assertNull(row(fragment, failing));
        // Resumed directly rather than through its row, since that row is off screen.
        DownloadHelper.resume(item("fail"), activity);
        release.countDown();
        waitFor(() -> item("fail").isFailed());
        fragment.recyclerProgress.scrollToPosition(failing);
        // The row is bound only after scrolling, so its Failed text must come from the item's
        // stored state, not from a live update.
        assertEquals("Failed", text(row(fragment, failing).txtStatus));
    }

    @Test
    public void pauseAllBeforeTheQueueArrivesKeepsTheScreen() {
        record("early", 0, url("early.mp4"));
        shadowOf(activity).clickMenuItem(R.id.action_progress);
        // Runs the transaction without idling the looper, so the fragment exists but its list has
        // not loaded and the adapter is still null.
        activity.getSupportFragmentManager().executePendingTransactions();
        ProgressFragment fragment = (ProgressFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertNull(fragment.progressAdapter);
        clickPopup(fragment, R.id.menuAllProgress);
        // Pausing all at that moment must not break the screen, and the list still loads
        // afterwards.
        assertEquals(1, fragment.progressAdapter.getItemCount());
    }

    @Test
    public void bannerShowsWhenTheConfigFlagIsOn() throws Exception {
        // A precondition: the banner flag in the current config is on.
        assertTrue(RemoteConfig.getConfig().getBoolean(Constants.keyBannerAds));
        ProgressFragment fragment = open();
        assertEquals(1, fragment.rlBanner.getChildCount());
        assertTrue(fragment.rlBanner.getChildAt(0) instanceof MoPubView);
    }

    // Rules

    @Test
    public void onlyStatusZeroIsRestoredAndPlainOnesPaused() {
        // Only the status 0 record is restored into the service's list; the one with status 1 is
        // left out.
        record("done", 1, url("done.mp4"));
        record("open", 0, url("open.mp4"));
        ProgressFragment fragment = open();
        assertEquals(1, Harness.service.downloadItems.size());
        assertPaused(true, fragment, item("open"));
        // The restored task writes to the path stored in the record.
        assertEquals(new File(dir, "open.mp4"), item("open").getTask().getFile());
    }

    @Test
    public void progressEventReachesOnlyTheCurrentItemsRow() {
        record("first", 0, url("first.mp4"));
        record("second", 0, url("second.mp4"));
        ProgressFragment fragment = open();
        int second = fragment.downloadItems.indexOf(item("second"));
        // The other row's text is saved before the event, so the test can show it is left
        // untouched.
        String other = text(row(fragment, 1 - second).txtOffset);

        ((Listener4SpeedAssistExtend.Listener4SpeedCallback) Harness.service.taskListener).progress(item("second").getTask(), 1000, new SpeedCalculator());
        // 1000 of the recorded 2000 bytes shows as 1.0 kB/2.0 kB and fills the bar to 50.
        assertEquals("1.0 kB/2.0 kB", text(row(fragment, second).txtOffset));
        assertEquals(50, row(fragment, second).progressBar.getProgress());
        assertEquals(other, text(row(fragment, 1 - second).txtOffset));
    }

    @Test
    public void streamPercentGoesToTheRowOfItsPath() {
        record("plain", 0, url("plain.mp4"));
        record("stream", 0, url("stream.m3u8"));
        ProgressFragment fragment = open();
        int stream = fragment.downloadItems.indexOf(item("stream"));
        String other = text(row(fragment, 1 - stream).txtOffset);

        // Stream progress arrives as a percent with the item's path, not its task, and is matched
        // to the row by that path.
        Harness.service.downloadCallback.onProgress(42, item("stream").getPath());
        // The percent is shown over 100, so 42 reads as 42/100.
        assertEquals("42/100", text(row(fragment, stream).txtOffset));
        assertEquals(42, row(fragment, stream).progressBar.getProgress());
        assertEquals("Downloading", text(row(fragment, stream).txtStatus));
        assertEquals(other, text(row(fragment, 1 - stream).txtOffset));
    }

    @Test
    public void aRowBoundToAnotherDownloadNoLongerFollowsTheFirst() {
        record("first", 0, url("first.mp4"));
        record("second", 0, url("second.mp4"));
        ProgressFragment fragment = open();
        ProgressViewHolder reused = row(fragment, 0);
        DownloadItem earlier = fragment.downloadItems.get(0);
        // Rebinds the holder of position 0 to the item at position 1, as recycling does when a row
        // is reused.
        fragment.progressAdapter.onBindViewHolder(reused, 1);
        String shown = text(reused.txtOffset);

        ((Listener4SpeedAssistExtend.Listener4SpeedCallback) Harness.service.taskListener).progress(earlier.getTask(), 1000, new SpeedCalculator());
        // Progress for the item the holder showed first must not write into it once it shows
        // another item.
        assertEquals(shown, text(reused.txtOffset));
    }
}
