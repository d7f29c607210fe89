package com.dormevia.downloadvideobrowserfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.service.DownloadService;
import com.liulishuo.okdownload.OkDownloadProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import unnamed.Constants;
import unnamed.DownloadHelper;
import unnamed.RemoteConfig;

/**
 * Does the system's part that Robolectric leaves out, and no more: creates okdownload's provider,
 * builds DownloadService for the app's bind, and reports free space for the download directory.
 * It also clears what a previous test's process would not have kept (static state).
 */
public class Harness {
    public static DownloadService service;

    public static ActivityController<BrowserActivity> startApp() {
        reset();
        return startAppKeepingConfig();
    }

    /**
     * Starts the app without clearing static state, for a test that set the config first.
     */
    public static ActivityController<BrowserActivity> startAppKeepingConfig() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        File dir = new File(service.preferenceManager.getDownloadDirectory());
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void reset() {
        DownloadHelper.service = null;
        DownloadHelper.listener = null;
        DownloadHelper.pendingItems = null;
        DownloadHelper.loaded = false;
        Constants.lastInterstitialTime = 0;
        RemoteConfig.config = null;
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
            // FileProvider caches its roots; each test's app has new directories.
            field = FileProvider.class.getDeclaredField("sCache");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
