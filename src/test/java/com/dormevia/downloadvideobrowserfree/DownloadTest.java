/*
 * Robolectric tests that drive the app's downloads end to end against a loopback HttpServer.
 * makeStream fills VIDEO with seeded random bytes and uses ffmpeg to build a three-second HLS
 * stream cut into one-second segments. serve returns VIDEO for .mp4 paths, one shared playlist for
 * every .m3u8 path, and segment files by name. The gate latch lets a test hold plain downloads
 * past HALF bytes, and streams before segment v2.ts, then release them. start() must run first: it
 * sets svc and dir and registers a proxy listener that records events, and waitFor advances the
 * main looper while background threads work.
 */
package com.dormevia.downloadvideobrowserfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.webkit.*;

import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.database.ItemDirectLink;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.fragment.ProgressFragment;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;
import com.dormevia.downloadvideobrowserfree.service.DownloadService;
import com.liulishuo.okdownload.*;
import com.liulishuo.okdownload.core.breakpoint.*;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.sun.net.httpserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import unnamed.*;

/** Choose a video on a page and download it, plain or m3u8, through DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * SIZE is 262144 bytes and HALF is 65536, so a held plain download stops after 16 chunks of
     * 4096 bytes, a quarter of the file.
     */
    static final int SIZE = 256 * 1024, HALF = 64 * 1024;
    static final byte[] VIDEO = new byte[SIZE];
    /**
     * Temporary directory holding ffmpeg's v.m3u8 and its segments, built once and shared by every
     * test.
     */
    static File hls;
    /**
     * A cached pool serves each exchange on its own thread, so a request blocked on gate does not
     * stall the others.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Each entry is the method name followed by its arguments, with items shown by name, for
     * example "onTaskCompleted clip".
     */
    final List<String> events = new ArrayList<>();
    /** Plain files stop at HALF, and streams before their last segment, until this opens. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    HttpServer server;
    String base, dir;
    /**
     * Set by start() from Harness.service; stopServer uses it to stop downloads still running.
     */
    DownloadService svc;

    @BeforeClass
    public static void makeStream() throws Exception {
        // The fixed seed 3 gives the same VIDEO bytes on every run, so byte-for-byte comparisons
        // are repeatable.
        new Random(3).nextBytes(VIDEO);
        hls = Files.createTempDirectory("hls").toFile();
        // Needs ffmpeg on the PATH. It encodes a lavfi test pattern and sine tone, 3 s at 10 fps
        // with a keyframe every 10 frames, into 1 s HLS segments. -hls_list_size 0 keeps every
        // segment in the playlist.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=64x48:rate=10", "-f", "lavfi", "-i", "sine=duration=3",
                "-c:v", "libx264", "-g", "10", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", hls + "/v.m3u8");
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free loopback port, which base then records.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (svc != null) {
            // Cancels both kinds of transfer so their threads stop writing into the directory once
            // the test is over.
            for (DownloadItem item : svc.downloadItems) if (item.m3u8Downloader != null) item.m3u8Downloader.cancel();
            OkDownload.with().downloadDispatcher().cancelAll();
        }
        // Opens the gate so handler threads still waiting on it finish instead of sitting out
        // their 10 s await.
        gate.countDown();
        server.stop(0);
        // shutdownNow interrupts handler threads that are still sleeping or waiting.
        pool.shutdownNow();
    }

    @Test
    public void choosingAVideoOnAPageDownloadsItUnderAFreeName() throws Exception {
        BrowserActivity a = start();
        a.openUrl(base + "/page.html");
        // With no media seen yet, the download action only shows a toast.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertEquals("No video found on this page", ShadowToast.getTextOfLatestToast());
        WebViewClient client = a.webView.getWebViewClient();
        // Each request is fed through the WebViewClient on a pool thread, as a WebView calls
        // shouldInterceptRequest off the main thread.
        client.onPageStarted(a.webView, base + "/page.html", null);
        // The image yields nothing and the second clip.mp4 repeats the first, which is why the
        // dialog later lists two entries.
        for (String path : new String[]{"/logo.png", "/clip.mp4", "/hls/show.m3u8", "/clip.mp4"}) {
            pool.submit(() -> client.shouldInterceptRequest(a.webView, request(base + path))).get(10, TimeUnit.SECONDS);
        }
        // clip.mp4 already exists in the folder, so the download must take another name; the
        // assertion below expects clip(2).mp4.
        assertTrue(new File(dir, "clip.mp4").createNewFile());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        RecyclerView list = (RecyclerView) ((ViewGroup) a.videoDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Runs posted work so the list binds; the size check expects SIZE, which serve sends as
        // Content-Length.
        Harness.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(SIZE, a.directLinks.get(0).getSize());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(a.videoDialog.isShowing());
        DownloadItem item = svc.downloadItems.get(0);
        // The new record has status 0, not the completed status 1.
        assertEquals(Arrays.asList(dir + "/clip(2).mp4", base + "/clip.mp4", 0), Arrays.asList(item.path, item.url, record("clip(2)").status));
    }

    @Test
    public void plainFileDownloadsAndIsMarkedCompleted() throws Exception {
        // The closed gate holds the transfer at HALF, so the record can be checked before the
        // download finishes.
        gate = new CountDownLatch(1);
        DownloadItem item = download(start(), "/clip.mp4");
        assertEquals(0, record("clip").status);
        gate.countDown();
        boolean[] progressShown = {false};
        // |= keeps progressShown true after the Downloading... notification has been replaced, so
        // both conditions can hold in the same pass.
        waitFor(() -> (progressShown[0] |= shows("Downloading...")) && events.contains("onTaskCompleted clip"));
        File file = new File(dir, "clip.mp4");
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
        // The record ends with the full size and the completed status 1.
        assertEquals(Arrays.asList((long) SIZE, 1), Arrays.asList(record("clip").totalSize, record("clip").status));
        assertTrue(shows("Download complete"));
        assertEquals("Added to downloads", ShadowToast.getTextOfLatestToast());
        // Exactly one media-scanner broadcast is sent, for the finished file.
        assertEquals(Arrays.asList(Uri.fromFile(file)), scanned());
        assertFalse(svc.downloadItems.contains(item));
    }

    @Test
    public void m3u8StreamIsFetchedAndRemuxedToMp4() throws Exception {
        BrowserActivity a = start();
        // The download directory is switched to a subfolder with a space in its name that does not
        // exist yet, so it must be created before the first segment is written.
        dir += "/my videos";
        svc.preferenceManager.preferences.edit().putString(PreferenceManager.KEY_DOWNLOAD_DIRECTORY, dir).commit();
        DownloadItem item = download(a, "/hls/show.m3u8");
        waitFor(() -> events.contains("onStreamCompleted show"));
        String mp4 = dir + "/show.mp4";
        // ffprobe prints the container's duration, which must stay within 0.2 s of the 3 s source
        // after fetching and remuxing.
        assertEquals(3.0, Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", mp4)), 0.2);
        // The intermediate .ts file is gone after the remux.
        assertFalse(new File(dir, "show.ts").exists());
        DownloadItem record = record("show");
        assertEquals(Arrays.asList(mp4, mp4, "mp4", 1), Arrays.asList(item.path, record.path, record.extension, record.status));
        assertEquals("Added to downloads", ShadowToast.getTextOfLatestToast());
        assertTrue(svc.downloadItems.isEmpty());
    }

    @Test
    public void pauseResumeAndCancelEitherKind() throws Exception {
        gate = new CountDownLatch(1);
        BrowserActivity a = start();
        DownloadItem keep = download(a, "/keep.mp4"), drop = download(a, "/drop.mp4");
        DownloadItem keepS = download(a, "/hls/keeps.m3u8"), dropS = download(a, "/hls/drops.m3u8");
        // 66 means two of the three segments, since 2 * 100 / 3 = 66 in integer division; gate
        // holds the third, and holds the plain files past HALF.
        waitFor(() -> keep.offset > 0 && drop.offset > 0 && keepS.offset >= 66 && dropS.offset >= 66);
        DownloadHelper.pause(keep);
        DownloadHelper.pause(keepS);
        DownloadHelper.cancel(drop);
        DownloadHelper.cancel(dropS);
        // The gate opens before settling, so data becomes available again while the paused and
        // cancelled downloads must stay stopped.
        gate.countDown();
        // Keeps the looper running for 700 ms so that any late callback would show up in events.
        settle(700);
        // Cancelled items leave the active list, and paused ones stay in their original order.
        assertEquals(Arrays.asList(keep, keepS), svc.downloadItems);
        assertEquals("[][]", "" + events("Completed") + events("Error"));
        // M3u8Downloader.cancel deletes the partial drops.ts.
        assertFalse(new File(dir, "drops.ts").exists());
        DownloadHelper.resume(keep, a);
        DownloadHelper.resume(keepS, a);
        waitFor(() -> svc.downloadItems.isEmpty());
        // Compared as a set because the two downloads may finish in either order.
        assertEquals(new HashSet<>(Arrays.asList("onTaskCompleted keep", "onStreamCompleted keeps")), new HashSet<>(events("Completed")));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(dir, "keep.mp4").toPath()));
        assertTrue(new File(dir, "keeps.mp4").exists());
    }

    @Test
    public void goingOfflinePausesRunningDownloads() throws Exception {
        gate = new CountDownLatch(1);
        BrowserActivity a = start();
        DownloadItem plain = download(a, "/off.mp4"), stream = download(a, "/hls/offs.m3u8");
        waitFor(() -> plain.offset > 0 && stream.offset >= 66);
        offline();
        gate.countDown();
        waitFor(() -> events("Error").size() == 2);
        settle(500);
        // The error message is empty, hence the two spaces between the method name and the item
        // name.
        assertEquals(Arrays.asList("onDownloadError  off", "onDownloadError  offs"), events("Error"));
        // Both items end up paused and stay in the active list.
        assertTrue(plain.paused && stream.paused);
        assertEquals(Arrays.asList(plain, stream), svc.downloadItems);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingTheAppsTaskClearsDownloadNotifications() throws Exception {
        gate = new CountDownLatch(1);
        BrowserActivity a = start();
        download(a, "/hls/bg.m3u8");
        waitFor(() -> shows("Downloading..."));
        // Calls the service's task-removed hook directly while a stream held by the gate is still
        // running; no notification may remain afterwards.
        svc.onTaskRemoved(a.getIntent());
        assertEquals(0, notifications().size());
    }

    @Test
    public void callbacksFindTheirItemByPath() throws Exception {
        start();
        // item() registers the items with the service without any network traffic; b's task and
        // s's path then show that each callback updates only the item whose path matches.
        DownloadItem a = item("a", "mp4", "/a.mp4"), b = item("b", "mp4", "/b.mp4"), s = item("s", "mp4", "/s.m3u8");
        DownloadTask task = task("b.mp4");
        // A single 5000-byte block gives the task a total size of 5000.
        BreakpointInfo info = new BreakpointInfo(task.getId(), task.getUrl(), new File(dir), "b.mp4");
        info.addBlock(new BlockInfo(0, 5000));
        okdownload().infoReady(task, info, false, null);
        okdownload().progress(task, 2000, null);
        // downloadCallback is the M3u8Downloader.Callback the service gives its stream
        // downloaders; calling it here replays what a downloader thread would post.
        svc.downloadCallback.onProgress(50, s.path);
        // The second argument is the saved .ts path, which becomes the record's path.
        svc.downloadCallback.onTsSaved(s.path, dir + "/s.ts");
        // The error names the .ts path, yet s is still found and marked failed.
        svc.downloadCallback.onError("boom", dir + "/s.ts");
        // a stays at zero while b gets 5000 and 2000 from its own task; s.offset holds the
        // stream's percentage, 50.
        assertEquals(Arrays.asList(0L, 0L, 5000L, 2000L, 50L), Arrays.asList(a.totalSize, a.offset, b.totalSize, b.offset, s.offset));
        assertEquals(Arrays.asList(5000L, dir + "/s.ts"), Arrays.asList(record("b").totalSize, record("s").path));
        assertTrue(s.failed && !a.failed && !b.failed);
        assertEquals(Arrays.asList("onDownloadError boom s"), events("Error"));
    }

    @Test
    public void tsResultIsRemuxedButPlainResultCompletesAtOnce() throws Exception {
        start();
        // The extension decides the outcome: the ts item is remuxed to mp4, while the mp4 item is
        // finished at once.
        DownloadItem ts = item("t", "ts", "/t.m3u8"), plain = item("p", "mp4", "/p.m3u8");
        // A real segment gives the remux valid input.
        Files.copy(new File(hls, "v0.ts").toPath(), new File(ts.path).toPath());
        svc.downloadCallback.onSuccess(plain.path);
        assertEquals(Arrays.asList("onStreamCompleted p"), events("Completed"));
        assertEquals(Arrays.asList(ts), svc.downloadItems);
        assertEquals(1, record("p").status);
        svc.downloadCallback.onSuccess(ts.path);
        assertEquals(Arrays.asList("onStreamCompleted p", "onStreamCompleted t"), events("Completed"));
        // The remux moves the item's path from t.ts to t.mp4.
        assertEquals(dir + "/t.mp4", ts.path);
        assertTrue(new File(ts.path).length() > 0 && !new File(dir, "t.ts").exists() && svc.downloadItems.isEmpty());
    }

    @Test
    public void aPausedItemIsNotPausedTwice() throws Exception {
        start();
        DownloadItem running = item("r", "mp4", "/r.mp4"), held = item("h", "mp4", "/h.m3u8");
        // held is paused before the network drops, so it must not be paused or reported again.
        DownloadHelper.pause(held);
        offline();
        // Progress reports arriving after going offline lead to a single error event, for running,
        // because held was already paused.
        svc.downloadCallback.onProgress(50, held.path);
        svc.downloadCallback.onProgress(60, held.path);
        assertEquals(Arrays.asList("onDownloadError  r"), events("Error"));
        assertTrue(running.paused && held.paused);
    }

    @Test
    public void offlineCompletionFinishesAPlainTaskButLeavesAStreamPaused() throws Exception {
        start();
        DownloadItem plain = item("c", "mp4", "/c.mp4"), stream = item("d", "ts", "/d.m3u8");
        offline();
        // With the connection gone, a COMPLETED taskEnd still finishes the plain item: it reports
        // completion, leaves the list and gets status 1.
        okdownload().taskEnd(task("c.mp4"), EndCause.COMPLETED, null, (SpeedCalculator) null);
        // The .ts stream still needs a remux, so while offline it is paused instead of completed.
        svc.downloadCallback.onSuccess(stream.path);
        assertTrue(!plain.paused && stream.paused);
        assertEquals(Arrays.asList(stream), svc.downloadItems);
        assertEquals("[onTaskCompleted c]1", "" + events("Completed") + record("c").status);
    }

    @Test
    public void aStreamThatFinishedOfflineCompletesWhenResumed() throws Exception {
        BrowserActivity a = start();
        // Sum of all segment sizes; late.ts reaches this length once the last segment has been
        // appended.
        long whole = Arrays.stream(hls.listFiles((d, n) -> n.endsWith(".ts"))).mapToLong(File::length).sum();
        DownloadItem stream = download(a, "/hls/late.m3u8");
        File ts = new File(dir, "late.ts");
        // Sleeps without idling the main looper, so the downloader's posted callbacks stay queued.
        for (long end = System.currentTimeMillis() + 20000; ts.length() < whole && System.currentTimeMillis() < end; ) Thread.sleep(10);
        Thread.sleep(300); // the downloader posts its success; the main looper has not run it yet
        ConnectivityManager network = (ConnectivityManager) svc.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored before resuming.
        NetworkInfo online = network.getActiveNetworkInfo();
        offline();
        // The queued success runs now, while offline, so the stream is paused instead of
        // completed.
        Harness.idle();
        assertTrue(stream.paused && events("Completed").isEmpty());
        shadowOf(network).setActiveNetworkInfo(online);
        // Resuming a finished M3u8Downloader posts its success again, which this time completes
        // the stream.
        DownloadHelper.resume(stream, a);
        waitFor(() -> events.contains("onStreamCompleted late"));
        assertTrue(new File(dir, "late.mp4").length() > 0 && !ts.exists());
    }

    @Test
    public void restoredStreamIsFinishedByStartAll() throws Exception {
        BrowserActivity a = start();
        // A stream record left in the database with no downloader attached.
        DownloadItem left = new DownloadItem();
        left.name = "old";
        left.extension = "mp4";
        left.path = dir + "/old.mp4";
        left.url = base + "/hls/old.m3u8";
        // blockingGet runs the insert on this thread before the progress screen opens.
        svc.downloadRepository.insert(left).blockingGet();
        // Opens the progress screen; the test expects its menuDeletePause menu action to start the
        // stored stream, which then gets status 1.
        shadowOf(a).clickMenuItem(R.id.action_progress);
        Harness.idle();
        ProgressFragment fragment = (ProgressFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.imgMenuProgress.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuDeletePause, 0);
        waitFor(() -> record("old").status == 1);
        assertTrue(new File(dir, "old.mp4").length() > 0 && !new File(dir, "old.ts").exists());
    }

    BrowserActivity start() {
        BrowserActivity a = Harness.startApp().get();
        svc = Harness.service;
        dir = svc.preferenceManager.getDownloadDirectory();
        // A dynamic proxy implements all eleven listener methods, but records only those whose
        // names start with "on", so the okdownload-style callbacks are left out.
        DownloadHelper.registerListener(a, (DownloadServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DownloadServiceListener.class}, (p, m, args) -> {
                    if (m.getName().startsWith("on")) events.add(m.getName() + Arrays.stream(args)
                            .map(x -> " " + (x instanceof DownloadItem ? ((DownloadItem) x).name : x)).collect(Collectors.joining()));
                    return null;
                }));
        return a;
    }

    /**
     * Starts a download through the activity and returns the item the service appended last.
     */
    DownloadItem download(BrowserActivity a, String path) {
        a.startDownload(new ItemDirectLink(base + path, 0));
        return svc.downloadItems.get(svc.downloadItems.size() - 1);
    }

    /** An item the service already has (as restored ones are), with its record. */
    DownloadItem item(String name, String extension, String path) throws Exception {
        DownloadItem item = new DownloadItem();
        item.name = name;
        item.extension = extension;
        item.path = dir + "/" + name + "." + extension;
        item.url = base + path;
        // Only m3u8 paths get a downloader, wired to the service's callback and never started.
        if (path.contains("m3u8")) item.m3u8Downloader = new M3u8Downloader(item.url, svc.downloadCallback);
        svc.downloadRepository.insert(item).blockingGet();
        svc.addDownloadItems(new ArrayList<>(Arrays.asList(item)));
        return item;
    }

    DownloadTask task(String name) {
        // The task's file is dir/name, the same path item() gives an item of that name.
        return new DownloadTask.Builder(base + "/" + name, new File(dir)).setFilename(name).build();
    }

    DownloadListener4WithSpeed okdownload() {
        // The service's okdownload listener, cast so tests can call its callbacks directly.
        return (DownloadListener4WithSpeed) svc.taskListener;
    }

    DownloadItem record(String name) {
        // Reads the stored row for name; throws IndexOutOfBoundsException when there is none.
        return svc.downloadRepository.query("name = ?", new String[]{name}).get(0);
    }

    List<String> events(String kind) {
        // Substring filter, so "Completed" matches both onTaskCompleted and onStreamCompleted.
        return events.stream().filter(e -> e.contains(kind)).collect(Collectors.toList());
    }

    List<Uri> scanned() {
        // Data URIs of every media-scanner broadcast sent so far.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).map(Intent::getData).collect(Collectors.toList());
    }

    void offline() {
        // With null active network info, the shadow ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) svc.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    boolean shows(String text) {
        // Matches the whole notification body text exactly.
        return notifications().getAllNotifications().stream().anyMatch(n -> text.equals("" + n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** Runs the main looper, its clock keeping pace with real time, until done (at most 20 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Without this step, callbacks posted to Robolectric's main looper would stay queued
            // while the test thread waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition stays false until the time has passed, so the looper keeps running for the
        // full duration.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the url, any boolean method with false, and every other
        // method with null.
        return (WebResourceRequest) Proxy.newProxyInstance(DownloadTest.class.getClassLoader(), new Class[]{WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getReturnType() == boolean.class ? false : null);
    }

    static String run(String... command) throws Exception {
        // stderr is merged into stdout, so error output ends up in the returned text and in the
        // assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The \A delimiter reads all of the output as one token.
        Scanner out = new Scanner(process.getInputStream()).useDelimiter("\\A");
        String text = out.hasNext() ? out.next().trim() : "";
        // Fails with the output as message when the command runs past 30 s or exits non-zero.
        assertTrue(text, process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0);
        return text;
    }

    /** .mp4: VIDEO, trickled, with HEAD and Range; .m3u8: the three-segment playlist; else a page. */
    void serve(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
            boolean mp4 = path.endsWith(".mp4"), head = x.getRequestMethod().equals("HEAD");
            // Every .m3u8 path gets the same playlist, and its relative segment names resolve
            // against the request, so /hls/x.m3u8 leads to /hls/v0.ts and the segments after it.
            byte[] body = mp4 ? VIDEO : path.endsWith(".m3u8") ? Files.readAllBytes(new File(hls, "v.m3u8").toPath())
                    : path.endsWith(".ts") ? Files.readAllBytes(new File(hls, name).toPath()) : "<html></html>".getBytes();
            // Holding the last segment keeps every stream at two of three segments until the gate
            // opens.
            if (name.equals("v2.ts")) gate.await(10, TimeUnit.SECONDS);
            String range = mp4 ? x.getRequestHeaders().getFirst("Range") : null;
            int from = 0, to = body.length - 1;
            if (range != null) {
                // The header reads bytes=from-to. substring(6) drops "bytes=", and the -1 limit
                // keeps an empty end, which means up to the last byte. For example, bytes=65536-
                // on VIDEO gives from 65536 and to 262143.
                String[] r = range.substring(6).split("-", -1);
                from = Integer.parseInt(r[0]);
                to = r[1].isEmpty() ? to : Integer.parseInt(r[1]);
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // The length of the slice: 262144 for a full reply, or 196608 for the example range.
            x.getResponseHeaders().set("Content-Length", "" + (to + 1 - from));
            // For HEAD, -1 sends headers without a body, while the Content-Length set above still
            // reports the size.
            x.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : to + 1 - from);
            // Writes 4096-byte chunks; plain files sleep 8 ms after each, so a whole 64-chunk file
            // takes about half a second.
            for (int at = from; !head && at <= to; at += 4096) {
                // Waits at each chunk from HALF onward; once the gate is open, the await returns
                // at once.
                if (mp4 && at >= HALF) gate.await(10, TimeUnit.SECONDS);
                x.getResponseBody().write(body, at, Math.min(4096, to + 1 - at));
                x.getResponseBody().flush();
                if (mp4) Thread.sleep(8);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            x.close();
        }
    }
}
