/*
 * Declares the callbacks through which DownloadService reports to its single listener.
 * DownloadHelper stores the listener and hands it to the service once bound.
 */
package unnamed;

import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.util.List;
import java.util.Map;

/**
 * DownloadService's one listener: stream and item events, then okdownload's task callbacks.
 */
public interface DownloadServiceListener {
    void onStreamProgress(int progress, String path);

    void onDownloadError(String message, DownloadItem item);

    void onStreamCompleted(DownloadItem item);

    void onTaskCompleted(DownloadItem item);

    /**
     * taskStart through blockEnd have the parameter lists of okdownload's
     * DownloadListener4WithSpeed methods of the same names, without taskEnd; a completed task
     * reaches the listener as onTaskCompleted.
     */
    void taskStart(DownloadTask task);

    void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields);

    void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields);

    void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model);

    void progressBlock(DownloadTask task, int blockIndex, long increaseBytes, SpeedCalculator blockSpeed);

    void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed);

    void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed);
}
