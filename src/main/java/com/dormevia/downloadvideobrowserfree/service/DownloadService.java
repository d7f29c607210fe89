/*
 * Runs downloads inside a bound service and keeps the list of unfinished items, their
 * notifications and their stored records in step. startDownload builds a DownloadItem. It then
 * starts either an M3u8Downloader, for URLs containing "m3u8", which reports progress as a
 * percentage, or an okdownload DownloadTask. The two callback objects, downloadCallback and
 * taskListener, find the item in downloadItems by file path, update its progress, record and
 * notification, and forward events to the one registered listener. A finished item is marked
 * completed, removed from the list and announced with an EventBus MessageEvent of code 2; a stream
 * saved as .ts is first remuxed to .mp4 with FFmpeg. While the network is down, progress callbacks
 * pause every running item.
 */
package com.dormevia.downloadvideobrowserfree.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.liulishuo.okdownload.core.cause.EndCause;
import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.app.BrowserApp;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.preference.PreferenceManager;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import unnamed.AppUtils;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.liulishuo.okdownload.core.Util;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import unnamed.MessageEvent;
import unnamed.DownloadRepository;
import unnamed.DownloadServiceListener;
import unnamed.M3u8Downloader;
import com.liulishuo.okdownload.DownloadTask;
import unnamed.ResultObserver;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.DownloadListener;

public class DownloadService extends Service {

    // Binder given to clients
    public final IBinder binder = new LocalBinder();

    /**
     * Each task passed to startDownload is appended here; the task is also stored on its item, and
     * pause, resume and cancel reach it through the item.
     */
    public ArrayList<DownloadTask> tasks = new ArrayList<>();
    /**
     * Items that are running, paused or failed. Callbacks find an item by comparing its file path
     * with the path they report, so paths must be unique within the list. Items leave on
     * completion, after a successful ts-to-mp4 conversion, or through cancelDownload.
     */
    public ArrayList<DownloadItem> downloadItems = new ArrayList<>();

    /**
     * Set only by showProgressNotification, on Android O and later; it stays null until such a
     * notification has been shown.
     */
    public NotificationManager notificationManager;
    public DownloadTask currentTask;
    /**
     * The item that most recently received a progress update from either downloader;
     * getCurrentItem returns it.
     */
    public DownloadItem currentItem;
    /**
     * Created lazily on the pre-O notification path. The builder field is replaced on every
     * notification, for every item.
     */
    public NotificationManagerCompat compatNotificationManager = null;
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Time of the last throttled progress notification. It is one value for all items, so frequent
     * updates for one item can hold back another's.
     */
    public long lastNotifyTime;
    /**
     * The single client listener. Every forward is null-checked, so events are dropped while none
     * is set.
     */
    public DownloadServiceListener listener;
    /**
     * Both injected fields are filled in onCreate; the download directory for every new or
     * restarted download comes from preferenceManager.
     */
    @Inject
    public PreferenceManager preferenceManager;

    @Inject
    public DownloadRepository downloadRepository;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection has to happen here, before any client can bind and call startDownload, which
        // reads both injected fields.
        BrowserApp.getAppComponent().inject(this);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The service is used through binding; START_NOT_STICKY means the system does not recreate it
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Called when the user removes the app's task. Clears the app's notifications through the
     * manager of the current SDK path so no progress bars remain. Either manager may still be null
     * if nothing was shown, hence the checks.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if(compatNotificationManager != null){
                compatNotificationManager.cancelAll();
            }

        } else {
            if(notificationManager!=null){
                notificationManager.cancelAll();
            }

        }
    }

    /**
     * Local binding: clients in the same process receive the service object itself and call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            // Returns this service so clients can call its public methods
            return DownloadService.this;
        }

    }

    /**
     * Callbacks from M3u8Downloader. Progress is a percentage from 0 to 100, so these items use
     * 100 as their total. The dir or fileName argument is compared with each item's file path.
     */
    public M3u8Downloader.Callback downloadCallback = new M3u8Downloader.Callback() {
        @Override
        public void onProgress(final int progress, String dir) {
            // The network is checked on every progress call. When offline, each item not yet
            // paused is paused and reported to the listener with an empty message, and a toast is
            // shown for each such callback.
            if(AppUtils.isNetworkAvailable(DownloadService.this)){
                for(int i = 0;i<downloadItems.size();i++){
                    if(dir.equals(downloadItems.get(i).getFilePath())){
                        // A failed item still gets a notification, but through the isError path,
                        // which shows "error" text.
                        if(!downloadItems.get(i).isFailed()){
                            // Example: progress 42 gives a notification bar at 42 of 100. The
                            // break stops after the first matching item.
                            currentItem = downloadItems.get(i);
                            downloadItems.get(i).setProgress(progress);
                            updateNotification(downloadItems.get(i),100,progress,false);
                            if(listener!=null){
                                listener.onStreamProgress(progress,dir);
                            }
                        } else
                        {
                            updateNotification(downloadItems.get(i),100,progress,true);
                        }
                        break;
                    }
                }
            } else {
                // No connection: pause every running download
                for(int i = 0;i<downloadItems.size();i++){
                    if(!downloadItems.get(i).isPaused()) {
                        pauseDownload(downloadItems.get(i));
                        if(listener!=null) {
                            listener.onDownloadError("",downloadItems.get(i));
                        }
                    }

                }
                Toast.makeText(DownloadService.this,getString(R.string.error_connection),Toast.LENGTH_SHORT).show();
            }

        }

        // Called with the item's file path. If the network is down at that moment, the item is
        // only marked paused, not completed. Otherwise status 1 is set before the branch on the
        // file type.
        @Override
        public void onSuccess(String fileName) {
            if(AppUtils.isNetworkAvailable(DownloadService.this)){
                for(int i = 0 ; i < downloadItems.size(); i++){
                    if(downloadItems.get(i).getFilePath().equals(fileName)){
                        if(!downloadItems.get(i).isPaused()){
                            downloadItems.get(i).setStatus(1);
                            // A path containing ".ts", as set by onTsSaved, still needs remuxing,
                            // so completion waits for runFfmpegCommand's onFinish.
                            if(downloadItems.get(i).getFilePath().contains(".ts")){

                                convertTsToMp4(downloadItems.get(i));
                            } else {
                                // Analytics: fileSize is in whole megabytes by integer division,
                                // so 5,500,000 bytes / 1024 / 1024 = 5 gives "5 MB". time is the
                                // milliseconds since startDownload. Any exception is printed and
                                // ignored so that completion still goes ahead.
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("linkUrl", downloadItems.get(i).getUrl());
                                    bundle.putString("fileName", downloadItems.get(i).getFileName() + "." + downloadItems.get(i).getExtension());
                                    File file = new File(downloadItems.get(i).getFilePath());
                                    if(file.exists()) {
                                        bundle.putString("fileSize", file.length() / 1024 / 1024 + " MB");
                                    }
                                    bundle.putString("time", "" + (System.currentTimeMillis() - downloadItems.get(i).getStartTime()));
                                    AppUtils.logEvent("DOWNLOAD_SUCCESS", DownloadService.this, bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The repository write is subscribed without a consumer, so
                                // completion does not wait for it.
                                downloadRepository.markCompleted(downloadItems.get(i)).subscribe();
                                updateNotification(downloadItems.get(i), 100, 100, false);
                                if (listener != null) {
                                    listener.onStreamCompleted(downloadItems.get(i));
                                }
                                // The item leaves the active list, and a MessageEvent with code 2
                                // is posted, as startDownload does after adding an item.
                                downloadItems.remove(downloadItems.get(i));
                                EventBus.getDefault().post(new MessageEvent("", 2));
                            }
                        }
                    }
                }
            } else {
                for(int i = 0 ; i < downloadItems.size(); i++) {
                    if(downloadItems.get(i).getFilePath().equals(fileName)){
                        downloadItems.get(i).setPaused(true);
                    }
                }
            }
        }



        // The item is marked failed only while a listener is set, because setFailed sits inside
        // the listener check. A failed item then gets "error" notifications from onProgress.
        @Override
        public void onError(String mes, String fileName) {
            for(int i = 0 ; i < downloadItems.size() ; i++) {
                if(downloadItems.get(i).getFilePath().equals(fileName)){
                    if(listener!=null) {
                        downloadItems.get(i).setFailed(true);
                        listener.onDownloadError(mes,downloadItems.get(i));
                        break;
                    }
                }
            }
        }



        @Override
        public void onStart(String saveDir) {

        }

        // Reports a saved .ts file. The item is pointed at saveDir with extension "ts" and its
        // record is saved, so a later onSuccess that matches this new path sends it to conversion.
        @Override
        public void onTsSaved(String fileName, String saveDir) {
            for(int i = 0 ; i < downloadItems.size() ; i++) {
                if(fileName.equals(downloadItems.get(i).getFilePath())){
                    downloadItems.get(i).setExtension("ts");
                    downloadItems.get(i).setFilePath(saveDir);
                    downloadRepository.update(downloadItems.get(i)).subscribe();
                }
            }
        }
    };





    /**
     * okdownload listener for plain downloads, matched to items by the task's file path. Most
     * callbacks only forward to the listener; infoReady, progress and taskEnd also update the
     * item.
     */
    public DownloadListener taskListener = new DownloadListener4WithSpeed() {
        @Override
        public void taskStart(DownloadTask task) {
            if(listener!=null){
                listener.taskStart(task);
            }
        }

        @Override
        public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {
            if(listener!=null) {
                listener.blockEnd(task, blockIndex, info, blockSpeed);
            }
        }

        // Runs once the total length is known, whether fresh or from a saved breakpoint. It is
        // stored as totalSize, which progress uses as the notification maximum, and saved along
        // with its human-readable text.
        @Override
        public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
            for(int i = 0 ; i < downloadItems.size() ; i++) {
                if(task.getFile().toString().equals(downloadItems.get(i).getFilePath())){
                    downloadItems.get(i).setTotalSize(info.getTotalLength());
                    downloadItems.get(i).setSizeText(Util.humanReadableBytes(info.getTotalLength(),true));
                    downloadRepository.updateSize(downloadItems.get(i)).subscribe();
                    break;
                }
            }
            if(listener!=null) {
                listener.infoReady(task, info, fromBreakpoint, model);
            }

        }

        @Override
        public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
            if(listener!=null){
                listener.connectEnd(task, blockIndex, responseCode, responseHeaderFields);
            }
        }

        @Override
        public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
            if(listener!=null){
                listener.connectStart(task, blockIndex, requestHeaderFields);
            }
        }

        @Override
        public void progressBlock(DownloadTask task, int blockIndex, long increaseBytes, SpeedCalculator blockSpeed) {
            if(listener!=null){
                listener.progressBlock(task, blockIndex, increaseBytes, blockSpeed);
            }
        }

        // currentOffset is the number of bytes downloaded so far. It becomes both the item's
        // progress and the notification's current value, measured against totalSize. The listener
        // gets the progress in both network branches.
        @Override
        public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
            if(AppUtils.isNetworkAvailable(DownloadService.this)) {
                for (int i = 0; i < downloadItems.size(); i++) {
                    if (task.getFile().toString().equals(downloadItems.get(i).getFilePath())) {
                        currentItem = downloadItems.get(i);
                        downloadItems.get(i).setProgress(currentOffset);
                        updateNotification(downloadItems.get(i), downloadItems.get(i).getTotalSize(), currentOffset, false);
                        break;
                    }
                }
            } else {
                // No connection: pause every running download
                for(int i = 0; i < downloadItems.size(); i ++){
                    if(!downloadItems.get(i).isPaused()) {
                        pauseDownload(downloadItems.get(i));
                        if(listener!=null) {
                            listener.onDownloadError("",downloadItems.get(i));
                        }
                    }

                }
                Toast.makeText(DownloadService.this,getString(R.string.error_connection),Toast.LENGTH_SHORT).show();
            }
            if(listener!=null){
                listener.progress(task, currentOffset, taskSpeed);
            }
        }

        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception exception, SpeedCalculator taskSpeed) {
            // A completed task is finished whatever the network; the file is whole.
            if(AppUtils.isNetworkAvailable(DownloadService.this) || cause == EndCause.COMPLETED) {
                // Only items with downloadType 0 that are not paused complete here. pauseDownload
                // sets paused before it cancels, so a paused item is never recorded as completed.
                if (cause == EndCause.COMPLETED) {
                    for (int i = 0; i < downloadItems.size(); i++) {
                        if (downloadItems.get(i).getFilePath().equals(task.getFile().toString())) {
                            if(downloadItems.get(i).getDownloadType() == 0 && !downloadItems.get(i).isPaused()) {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("linkUrl", downloadItems.get(i).getUrl());
                                    bundle.putString("fileName", downloadItems.get(i).getFileName() + "." + downloadItems.get(i).getExtension());
                                    File file = new File(downloadItems.get(i).getFilePath());
                                    if(file.exists()) {
                                        bundle.putString("fileSize", file.length() / 1024 / 1024 + " MB");
                                    }
                                    bundle.putString("time", "" + (System.currentTimeMillis() - downloadItems.get(i).getStartTime()));
                                    AppUtils.logEvent("DOWNLOAD_SUCCESS", DownloadService.this, bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Asks the media scanner to index the finished file so media apps
                                // can list it, before the record is marked completed.
                                broadcastMediaScan(task.getFile());
                                downloadItems.get(i).setStatus(1);
                                downloadRepository.markCompleted(downloadItems.get(i)).subscribe();
                                updateNotification(downloadItems.get(i), 100, 100, false);
                                if (listener != null) {
                                    listener.onTaskCompleted(downloadItems.get(i));
                                }
                                downloadItems.remove(downloadItems.get(i));
                                EventBus.getDefault().post(new MessageEvent("", 2));
                                Toast.makeText(DownloadService.this, getString(R.string.add_to_downloads), Toast.LENGTH_SHORT).show();
                                // Returning after the first completed match means removing from
                                // the list inside the loop cannot disturb later iterations.
                                return;
                            }
                        }

                    }
                } else if(cause != EndCause.CANCELED) {
                    // CANCELED is left out because pauseDownload and cancelDownload stop tasks
                    // with cancel(), and such ends are not errors. Any other cause that is not
                    // COMPLETED reaches the listener under its enum name.
                    for (int i = 0; i < downloadItems.size(); i++) {
                        if(downloadItems.get(i).getFilePath().equals(task.getFile().toString())){
                            if (listener != null) {
                                listener.onDownloadError(cause.toString(),downloadItems.get(i));
                            }
                            break;
                        }
                    }
                }
            } else {
                // Offline: a task that ends unfinished is recorded as paused, not as failed.
                for (int i = 0; i < downloadItems.size(); i++) {
                    if(downloadItems.get(i).getFilePath().equals(task.getFile().toString())){
                        downloadItems.get(i).setPaused(true);
                    }
                }
            }
        }

    };

    public ArrayList<DownloadItem> getDownloadItems() {
        return downloadItems;
    }

    /**
     * isError=true draws an "error" notification, and false draws progress or completion.
     */
    public final void updateNotification(final DownloadItem item, final long total, final long current, boolean isError){
        // From O onward all drawing goes to showProgressNotification, which manages channels.
        // Below O, NotificationCompat ignores the channel id, so the file name only fills the
        // constructor argument.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                showProgressNotification(item,total,current,isError);
        } else {
            if(isError){
                if(compatNotificationManager==null){
                    compatNotificationManager = NotificationManagerCompat.from(this);
                }
                // The notification id is the item's id, copied from task.getId() in startDownload,
                // so each update replaces that item's previous notification.
                notificationBuilder = new NotificationCompat.Builder(this, item.getFileName()+"."+item.getExtension());
                notificationBuilder.setContentTitle(item.getFileName()+"."+item.getExtension());
                notificationBuilder.setContentText("error");
                notificationBuilder.setColor(Color.WHITE);
                try {
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
                } catch (Exception e){
                    e.printStackTrace();
                }
                notificationBuilder.setProgress((int)total, (int)current, false);
                compatNotificationManager.notify(item.getId(), notificationBuilder.build());
            } else {
                if(compatNotificationManager==null){
                    compatNotificationManager = NotificationManagerCompat.from(this);
                }
                notificationBuilder = new NotificationCompat.Builder(this, item.getFileName()+"."+item.getExtension());
                notificationBuilder.setContentTitle(item.getFileName()+"."+item.getExtension());
                notificationBuilder.setContentText("Downloading...");
                notificationBuilder.setColor(Color.WHITE);
                try {
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Counts as complete once current reaches a known total. With total 100, progress
                // 99 still shows progress.
                if (total > 0 && current >= total) {
                    if (notificationBuilder != null) {
                        notificationBuilder.setContentText("Download complete");
                        // Removes the progress bar
                        notificationBuilder.setProgress(0, 0, false);
                        notificationBuilder.setContentTitle(item.getFileName()+"."+item.getExtension());
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notificationManager.notify(item.getId(), notificationBuilder.build());
                        } else {
                            compatNotificationManager.notify(item.getId(), notificationBuilder.build());
                        }


                    }
                } else if(throttleElapsed>500) {
                    try {
                        notificationBuilder.setProgress((int) total, (int) current, false);
                        compatNotificationManager.notify(item.getId(), notificationBuilder.build());
                        lastNotifyTime = System.currentTimeMillis();
                        throttleElapsed = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Throttle: throttleElapsed is refreshed only on calls that do not notify, and
                    // the bar is drawn on the next call after it passes 500 ms. After a notify at
                    // t=0, calls at 300 and 600 ms set it to 300 and then 600, and the call after
                    // that draws. With lastNotifyTime still 0 at start, the second call already
                    // draws.
                    throttleElapsed = new Date().getTime() - lastNotifyTime;
                }
            }
        }
    }


    /**
     * Milliseconds between lastNotifyTime and the last skipped progress call. It is shared by both
     * notification paths and by all items.
     */
    public long throttleElapsed = 0;

    /**
     * Needed from O onward, where notifications require a channel. Each item gets its own channel,
     * keyed by its URL and named by its file path, created only if it does not exist yet.
     * IMPORTANCE_LOW posts without sound.
     */
    public final void showProgressNotification(final DownloadItem item, final long total, final long current, boolean isError) {
        if(isError){
            String CHANNEL_ID = item.getUrl();
            String CHANNEL_NAME = item.getFilePath();
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // The manager is fetched on every call; this also fills the field that cancelDownload
            // and onTaskRemoved use.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(chan);
            }
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder.setContentTitle(item.getFileName()+"."+item.getExtension());
            notificationBuilder.setContentText("error");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
            notificationBuilder.setColor(Color.WHITE);
            notificationBuilder.setProgress((int)total, (int)current, false);
            notificationManager.notify(item.getId(), notificationBuilder.build());
        } else {
            String CHANNEL_ID = item.getUrl();
            String CHANNEL_NAME = item.getFilePath();
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(chan);
            }
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder.setContentTitle(item.getFileName()+"."+item.getExtension());
            notificationBuilder.setContentText("Downloading...");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
            notificationBuilder.setColor(Color.WHITE);
            // Same completion rule as the pre-O path.
            if (total > 0 && current >= total) {
                // Removes the progress bar too
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText("Download complete");
                notificationBuilder.setContentTitle(item.getFileName()+"."+item.getExtension());
                notificationManager.notify(item.getId(), notificationBuilder.build());
            } else if(throttleElapsed>1000) {
                // The runnable keeps this item's builder; another item may replace the field first.
                final NotificationCompat.Builder builder = notificationBuilder;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        builder.setProgress((int) total, (int) current, false);
                        notificationManager.notify(item.getId(), builder.build());
                        lastNotifyTime = System.currentTimeMillis();
                        throttleElapsed = 0;
                    }
                });
            } else {
                // Same refresh rule as the pre-O path, but with a 1000 ms threshold.
                // lastNotifyTime and throttleElapsed are reset only when the posted runnable runs
                // on the main thread.
                throttleElapsed = new Date().getTime() - lastNotifyTime;
            }
        }

    }



    /**
     * Registers and starts one download. The item path is the download directory plus
     * fileName.extension, with a slash added only if the directory lacks one: "/d", "clip" and
     * "mp4" give "/d/clip.mp4". The item id is the task id, which is also its notification id.
     */
    public void startDownload(boolean timeout,
                  final String fileName,
                  final String extension,
                  final String fileUrl,
                  final String fileSize,
                  final int fileType,
                  final DownloadTask task){
        tasks.add(task);
        currentTask = task;
        DownloadItem item = new DownloadItem();
        item.setFileName(fileName);
        item.setExtension(extension);
        item.setFileUrl(fileUrl);
        item.setTask(task);
        if(preferenceManager.getDownloadDirectory().endsWith("/")){
            item.setFilePath(preferenceManager.getDownloadDirectory()+fileName+"."+extension);
        } else {
            item.setFilePath(preferenceManager.getDownloadDirectory()+"/"+fileName+"."+extension);
        }

        item.setUrl(task.getUrl());
        item.setId(task.getId());
        item.setFileType(fileType);
        item.setStatus(0);
        item.setFileSize(fileSize);
        item.setPaused(false);
        item.setProgress(0L);
        item.setTimeout(timeout?1:0);
        item.setStartTime(System.currentTimeMillis());
        // Any URL containing "m3u8" goes to M3u8Downloader, which writes fileName.mp4 whatever the
        // extension; totalSize 100 matches its percentage progress. Other URLs are enqueued on
        // okdownload with taskListener.
        if(task.getUrl().contains("m3u8")) {
            try {
                item.setM3u8Downloader(new M3u8Downloader(currentTask.getUrl(), downloadCallback));
                item.setTotalSize(100L);
                if(preferenceManager.getDownloadDirectory().endsWith("/")){
                    item.getM3u8Downloader().download(preferenceManager.getDownloadDirectory()+fileName+".mp4");
                } else {
                    item.getM3u8Downloader().download(preferenceManager.getDownloadDirectory()+"/"+fileName+".mp4");
                }
            }catch (IOException e){
                e.printStackTrace();
                // The stream can't start: the item is listed as failed instead of running.
                item.setFailed(true);
                if (listener != null) {
                    listener.onDownloadError(e.toString(), item);
                }
            }

        } else{
            currentTask.enqueue(taskListener);
        }
        // The item is listed and inserted even when the stream failed to start, so it appears as a
        // failed entry. The insert result goes to a ResultObserver and is not awaited.
        downloadItems.add(item);
        downloadRepository.insert(item)
                .subscribe(new ResultObserver<Boolean>());
        EventBus.getDefault().post(new MessageEvent("", 2));
        sendTaskChangedBroadcast("com.dormevia.downloadvideobrowserfreeTASKCHANNGE");
    }

    /**
     * No-op if the item is not in the list (indexOf uses equals) or is already paused. paused is
     * set before stopping, so the CANCELED end that follows and any later callbacks see a paused
     * item. Type 1 items pause their M3u8Downloader; others cancel their okdownload task.
     */
    public void pauseDownload(DownloadItem item){
        if(downloadItems==null||downloadItems.size()==0){
            return;
        }
        if(downloadItems.indexOf(item) == -1){
            return;
        }
        int value = downloadItems.indexOf(item);
        if(downloadItems.get(value).isPaused()){
            return;
        }
        downloadItems.get(value).setPaused(true);
        if(downloadItems.get(value).getDownloadType() == 1){
            downloadItems.get(value).getM3u8Downloader().pause();
        } else {
            if(downloadItems.get(value).getTask()!=null) {
                downloadItems.get(value).getTask().cancel();
            }
        }
    }

    /**
     * No-op unless the item is listed and paused. A type 1 item resumes its downloader. If it has
     * none, a new M3u8Downloader restarts into fileName.mp4 with totalSize 100, and an IOException
     * there is only printed.
     */
    public void resumeDownload(DownloadItem item){
        if(downloadItems==null||downloadItems.size()==0){
            return;
        }
        if(downloadItems.indexOf(item) == -1){
            return;
        }
        int value = downloadItems.indexOf(item);
        if(!downloadItems.get(value).isPaused()){
            return;
        }
        downloadItems.get(value).setPaused(false);
        if(downloadItems.get(value).getDownloadType() == 1){
            if(downloadItems.get(value).getM3u8Downloader()!=null) {
                downloadItems.get(value).getM3u8Downloader().resume();
            } else {
                try {
                    M3u8Downloader fileDownloader = new M3u8Downloader(downloadItems.get(value).getUrl(), downloadCallback);
                    downloadItems.get(value).setM3u8Downloader(fileDownloader);
                    downloadItems.get(value).setTotalSize(100L);
                    if(preferenceManager.getDownloadDirectory().endsWith("/")){
                        downloadItems.get(value).getM3u8Downloader().download(preferenceManager.getDownloadDirectory()+downloadItems.get(value).getFileName()+".mp4");
                    } else {
                        downloadItems.get(value).getM3u8Downloader().download(preferenceManager.getDownloadDirectory()+"/"+downloadItems.get(value).getFileName()+".mp4");
                    }

                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        else {
            // The same task object is enqueued again with taskListener.
            downloadItems.get(value).getTask().enqueue(taskListener);
        }
    }

    /**
     * Remuxes the .ts file into fileName.mp4 in the download directory. "-c copy" copies the
     * streams without re-encoding, and aac_adtstoasc converts the ADTS audio into the form MP4
     * stores. The paths are whole arguments, so a space in them is kept.
     */
    public final void convertTsToMp4(final DownloadItem downloadItem) {
        String[] command = {"ffmpeg", "-i", downloadItem.getFilePath(),
                "-c", "copy", "-bsf:a", "aac_adtstoasc", preferenceManager.getDownloadDirectory()+"/"+ downloadItem.getFileName()+".mp4"};
        // ffmpeg runs without -y, so an existing fileName.mp4 is deleted first; otherwise ffmpeg
        // would not overwrite it.
        File file = new File(preferenceManager.getDownloadDirectory()+"/"+ downloadItem.getFileName()+".mp4");
        if (file.exists()) {
            file.delete();
        }
        if (command.length != 0) {
            runFfmpegCommand(command,downloadItem);
        }
    }

    /**
     * Runs the command through RxFFmpeg and completes the item when it finishes. Progress and
     * cancel events are ignored.
     */
    public final void runFfmpegCommand(String[] command, final DownloadItem downloadItem) {
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(command)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        // The .ts source is deleted first. Items are then matched by file name
                        // rather than path, because the path is about to change.
                        File file = new File(downloadItem.getFilePath());
                        if (file.exists()) {
                            file.delete();
                        }
                        for(int i = 0;i<downloadItems.size();i++){
                            if(downloadItems.get(i).getFileName().equals(downloadItem.getFileName())){
                                downloadItems.get(i).setExtension("mp4");
                                // Drops the last two characters and appends "mp4": "/d/clip.ts"
                                // becomes "/d/clip." + "mp4" = "/d/clip.mp4", the same file the
                                // command wrote when the .ts sat in the download directory.
                                String dir = downloadItems.get(i).getFilePath().substring(0,downloadItems.get(i).getFilePath().length()-2)+"mp4";
                                downloadItems.get(i).setFilePath(dir);
                                downloadRepository.update(downloadItems.get(i)).subscribe();
                                updateNotification(downloadItems.get(i),100,100,false);
                                if(listener!=null){
                                    listener.onStreamCompleted(downloadItems.get(i));
                                }


                                try {
                                    File f = new File(dir);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("linkUrl", downloadItems.get(i).getUrl());
                                    bundle.putString("fileName", downloadItems.get(i).getFileName() + "." + downloadItems.get(i).getExtension());
                                    // Both analytics events, with the same bundle, are logged only
                                    // when the mp4 exists.
                                    if(f.exists()) {
                                        bundle.putString("fileSize", f.length() / 1024 / 1024 + " MB");
                                        bundle.putString("time", "" + (System.currentTimeMillis() - downloadItems.get(i).getStartTime()));
                                        AppUtils.logEvent("DOWNLOAD_SUCCESS", DownloadService.this, bundle);
                                        AppUtils.logEvent("CONVERT_TS_TO_MP4", DownloadService.this, bundle);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Toast.makeText(DownloadService.this, getString(R.string.add_to_downloads), Toast.LENGTH_SHORT).show();

                                downloadItems.remove(downloadItems.get(i));
                                EventBus.getDefault().post(new MessageEvent("", 2));
                            }

                        }

                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {


                    }

                    @Override
                    public void onCancel() {

                    }

                    // A failed conversion leaves the item and its .ts file in place, marked failed
                    // and reported like a failed download.
                    @Override
                    public void onError(String message) {
                        downloadItem.setFailed(true);
                        if (listener != null) {
                            listener.onDownloadError(message, downloadItem);
                        }
                    }
                });
    }

    /**
     * A sticky broadcast keeps the last intent for this action, so receivers registered later
     * still get it when they register.
     */
    public final void sendTaskChangedBroadcast(final String action) {
        sendStickyBroadcast(new Intent(action));
    }


    public void setListener(final DownloadServiceListener listener){
        this.listener = listener;
    }

    public DownloadItem getCurrentItem(){
        return currentItem;
    }


    /**
     * Any failure to send is swallowed; scanning is best effort and does not block completion.
     */
    public final void broadcastMediaScan(File file) {
        try {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds only items not already present, compared by equals, then sends the same task-changed
     * broadcast as startDownload. No EventBus event is posted here.
     */
    public void addDownloadItems(final ArrayList<DownloadItem> downloads){
        for(int i = 0;i<downloads.size();i++){
            if(!downloadItems.contains(downloads.get(i)))
                downloadItems.add(downloads.get(i));
        }
        sendTaskChangedBroadcast("com.dormevia.downloadvideobrowserfreeTASKCHANNGE");
    }

    /**
     * Stops the item's work and clears its downloader or task reference. It then logs
     * CANCEL_DOWNLOAD with the elapsed milliseconds and the total length when one is known, and
     * removes the item by index. Neither the stored record nor EventBus is touched here.
     */
    public void cancelDownload(final DownloadItem item) {
        if(downloadItems.indexOf(item) == -1){
            return;
        }
        int index = downloadItems.indexOf(item);
        if(downloadItems.get(index).getDownloadType() == 1){
            if(downloadItems.get(index).getM3u8Downloader() != null){
                downloadItems.get(index).getM3u8Downloader().cancel();
            }
            downloadItems.get(index).setM3u8Downloader(null);
        } else {
            downloadItems.get(index).getTask().cancel();
            downloadItems.get(index).setTask(null);
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("linkUrl", downloadItems.get(index).getUrl());
            bundle.putString("fileName", downloadItems.get(index).getFileName() + "." + downloadItems.get(index).getExtension());
            if(downloadItems.get(index).getTotalLength() != null) {
                bundle.putString("totalLength", downloadItems.get(index).getTotalLength());
            }
            bundle.putString("time", "" + (System.currentTimeMillis() - downloadItems.get(index).getStartTime()));
            AppUtils.logEvent("CANCEL_DOWNLOAD", this, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The manager for the current SDK path may still be null if this item never had a
                // notification; the catch absorbs that.
                notificationManager.cancel(item.getId());
            } else {
                compatNotificationManager.cancel(item.getId());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        downloadItems.remove(index);
    }

}
