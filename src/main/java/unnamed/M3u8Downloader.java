package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an HLS (m3u8) stream on one background thread by appending its segments, in order,
 * to a single .ts file beside the save path. All callbacks are posted to the main thread.
 */
public class M3u8Downloader {

    /**
     * Download events, always delivered on the main thread.
     */
    public interface Callback {
        void onProgress(int progress, String dir);
        void onSuccess(String fileName);
        void onError(String mes, String fileName);
        void onStart(String saveDir);
        void onTsSaved(String fileName, String saveDir);
    }

    private static final int TIMEOUT_MS = 20000;
    private static final int START = 0, PROGRESS = 1, ERROR = 2, DONE = 3;

    private final String url;
    private final Callback callback;
    private final Handler handler;
    private final Object lock = new Object();
    private volatile boolean paused;
    private volatile boolean cancelled;
    private volatile boolean finished;
    private Thread thread;
    private String savePath;
    private String tsPath;
    // Worker state, kept so that a restarted thread continues where the previous one stopped.
    private List<URL> segments;
    private int nextIndex;
    private long committedLength;

    /**
     * @throws IOException if the url is empty or malformed
     */
    public M3u8Downloader(String url, Callback callback) throws IOException {
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("Empty m3u8 url");
        }
        this.url = new URL(url.trim()).toString();
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts downloading into savePath with its extension replaced by ".ts". Ignored while the
     * download thread is running.
     */
    public synchronized void download(String savePath) {
        if (thread != null && thread.isAlive()) {
            return;
        }
        int dot = savePath.lastIndexOf('.');
        this.savePath = savePath;
        this.tsPath = (dot > savePath.lastIndexOf('/') ? savePath.substring(0, dot) : savePath) + ".ts";
        segments = null;
        nextIndex = 0;
        committedLength = 0;
        paused = cancelled = finished = false;
        startThread();
    }

    /**
     * The thread waits before the next segment, or before finishing, until resume() or cancel().
     */
    public void pause() {
        paused = true;
    }

    /**
     * Continues with the next segment not yet written. If the thread has ended (after an error,
     * for example), a new one starts from that segment. A finished download reports its success
     * again.
     */
    public synchronized void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        if (finished) {
            post(DONE, savePath, tsPath, 100);
        } else if (savePath != null && !cancelled && !thread.isAlive()) {
            startThread();
        }
    }

    /**
     * Stops between segments, deletes the partial .ts file and sends no further callbacks. Does
     * nothing once the download has finished.
     */
    public void cancel() {
        synchronized (lock) {
            if (finished) {
                return;
            }
            cancelled = true;
            lock.notifyAll();
        }
        if (tsPath != null) {
            new File(tsPath).delete();
        }
    }

    private void startThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "M3u8Downloader");
        thread.start();
    }

    private void work() {
        String save = savePath;
        String ts = tsPath;
        File file = new File(ts);
        post(START, save, null, 0);
        try {
            if (segments == null) {
                segments = loadSegments(new URL(url), 0);
            }
            file.getAbsoluteFile().getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file, nextIndex > 0);
            try {
                // After a restart, drop the bytes of a segment that was only partly written.
                out.getChannel().truncate(committedLength);
                while (nextIndex < segments.size() && awaitResume()) {
                    appendSegment(segments.get(nextIndex), out);
                    committedLength = file.length();
                    nextIndex++;
                    post(PROGRESS, save, null, nextIndex * 100 / segments.size());
                }
            } finally {
                out.close();
            }
            synchronized (lock) {
                finished = awaitResume();
            }
            if (finished) {
                post(DONE, save, ts, 100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            post(ERROR, save, e.getMessage() != null ? e.getMessage() : e.toString(), 0);
        }
        if (cancelled) {
            file.delete();
        }
    }

    /**
     * Blocks while paused. Returns false once cancelled.
     */
    private boolean awaitResume() throws InterruptedException {
        synchronized (lock) {
            while (paused && !cancelled) {
                lock.wait();
            }
            return !cancelled;
        }
    }

    /**
     * Reads a playlist and returns its segment URLs, resolved against the playlist's own URL. A
     * master playlist is replaced by its first variant.
     */
    private List<URL> loadSegments(URL playlist, int depth) throws IOException {
        List<URL> result = new ArrayList<URL>();
        boolean master = false;
        URL variant = null;
        HttpURLConnection conn = open(playlist);
        try {
            URL base = conn.getURL();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.replace("\uFEFF", "").trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    master = true;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    if (master) {
                        variant = new URL(base, line);
                        break;
                    }
                    result.add(new URL(base, line));
                }
            }
            reader.close();
        } finally {
            conn.disconnect();
        }
        if (master && (variant == null || depth >= 2)) {
            throw new IOException("No usable variant stream in playlist: " + playlist);
        } else if (master) {
            return loadSegments(variant, depth + 1);
        } else if (result.isEmpty()) {
            throw new IOException("No segments in playlist: " + playlist);
        }
        return result;
    }

    /**
     * Appends one segment to out. Aborts with an IOException when cancelled.
     */
    private void appendSegment(URL segment, FileOutputStream out) throws IOException {
        HttpURLConnection conn = open(segment);
        try {
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                out.write(buffer, 0, n);
            }
            in.close();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Opens a GET connection. A status of 400 or more is an IOException.
     */
    private HttpURLConnection open(URL target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        int code = conn.getResponseCode();
        if (code >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + target);
        }
        return conn;
    }

    /**
     * Posts one event to the main thread, dropping it if the download was cancelled meanwhile.
     */
    private void post(final int event, final String save, final String extra, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                switch (event) {
                    case START: callback.onStart(save); break;
                    case PROGRESS: callback.onProgress(progress, save); break;
                    case ERROR: callback.onError(extra, save); break;
                    default:
                        callback.onTsSaved(save, extra);
                        callback.onSuccess(extra);
                }
            }
        });
    }
}
