/*
 * Holds process-wide static state for talking to DownloadService: the bound service, the last
 * registered listener, and items queued before the connection exists. bind starts the connection,
 * and onServiceConnected then attaches the stored listener and passes pendingItems through
 * handItems. handItems marks the helper loaded and posts an EventBus event from the main looper.
 * pause, resume, cancel, getCurrentItem and getItems call the service directly, so callers must
 * use them only once getService or isLoaded shows a connected service.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.service.DownloadService;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * The app's client of DownloadService, bound with the application context. The service has one
 * listener, so the last one registered hears it. Calls made before the service is bound wait
 * for it.
 */
public class DownloadHelper {
    public static DownloadService service;
    public static DownloadServiceListener listener;
    public static ArrayList<DownloadItem> pendingItems;
    public static boolean loaded;

    /**
     * One shared connection object, so every bind from any context reuses the same callbacks and
     * static fields.
     */
    public static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((DownloadService.LocalBinder) binder).getService();
            if (listener != null) {
                service.setListener(listener);
            }
            // Only the latest list is kept: each setItems call before the bind completes
            // overwrites pendingItems.
            if (pendingItems != null) {
                handItems(pendingItems);
                // Cleared so that a later reconnect does not hand the same items to the service
                // again.
                pendingItems = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // listener and loaded are left as they are, so isLoaded turns false and the next
            // onServiceConnected re-attaches the stored listener.
            service = null;
        }
    };

    public static void bind(Context context) {
        // Binding goes through the application context, so the binding does not depend on the
        // caller's lifecycle.
        if (service == null) {
            context.getApplicationContext().bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public static DownloadService getService() {
        return service;
    }

    public static void registerListener(Context context, DownloadServiceListener downloadListener) {
        listener = downloadListener;
        if (service != null) {
            service.setListener(downloadListener);
        } else {
            bind(context);
        }
    }

    public static void pause(DownloadItem item) {
        service.pauseDownload(item);
    }

    public static void resume(DownloadItem item, Context context) {
        service.resumeDownload(item);
    }

    public static void cancel(DownloadItem item) {
        service.cancelDownload(item);
    }

    public static DownloadItem getCurrentItem() {
        return service.getCurrentItem();
    }

    /**
     * Hands restored items to the service, then posts MessageEvent type 4 on the main thread.
     */
    public static void setItems(ArrayList<DownloadItem> items, Context context) {
        if (service != null) {
            handItems(items);
        } else {
            pendingItems = items;
            bind(context);
        }
    }

    public static void handItems(ArrayList<DownloadItem> items) {
        service.addDownloadItems(items);
        loaded = true;
        // Posting through a main-looper Handler means subscribers run on the UI thread, whichever
        // thread called handItems.
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new MessageEvent("", 4)));
    }

    public static boolean isLoaded() {
        // Both checks are needed, because loaded stays true after the service disconnects.
        return loaded && service != null;
    }

    /**
     * The service's live list of active downloads.
     */
    public static ArrayList<DownloadItem> getItems() {
        return service.getDownloadItems();
    }
}
