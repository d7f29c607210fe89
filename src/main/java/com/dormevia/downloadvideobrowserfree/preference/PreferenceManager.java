/*
 * A single instance per Dagger component wraps the private "settings" SharedPreferences file.
 * Reads return a default when a key was never written. Writes go through apply(), which returns at
 * once and saves in the background. Several methods are aliases that call one reader, so each name
 * reports the same stored value.
 */
package com.dormevia.downloadvideobrowserfree.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's settings, kept in SharedPreferences: the passcode lock, the download directory, the
 * theme and the Wi-Fi-only rule.
 */
@Singleton
public class PreferenceManager {
    public static final String PREFS_NAME = "settings";
    public static final String KEY_PASSCODE_ENABLED = "passcode_enabled";
    public static final String KEY_PASSCODE = "passcode";
    public static final String KEY_DOWNLOAD_DIRECTORY = "download_directory";
    public static final String KEY_THEME = "theme";
    public static final String KEY_WIFI_ONLY = "wifi_only";

    public final SharedPreferences preferences;
    public final Context context;

    @Inject
    public PreferenceManager(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPasscodeLockEnabled() {
        return preferences.getBoolean(KEY_PASSCODE_ENABLED, false);
    }

    public void setPasscodeLockEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_PASSCODE_ENABLED, enabled).apply();
    }

    public String getPasscode() {
        return preferences.getString(KEY_PASSCODE, "");
    }

    public void setPasscode(String passcode) {
        preferences.edit().putString(KEY_PASSCODE, passcode).apply();
    }

    /**
     * The app's Download folder in its external files, or in its internal files when there is no
     * external storage.
     */
    public String getDownloadDirectory() {
        // The default is worked out on each call and used only when no download_directory value is
        // stored; this class has no setter for that key.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // The returned directory may not exist yet; startDownload calls mkdirs before using it.
        return preferences.getString(KEY_DOWNLOAD_DIRECTORY, dir.getAbsolutePath());
    }

    public String getDownloadPath() {
        return getDownloadDirectory();
    }

    public String getDownloadFolder() {
        return getDownloadDirectory();
    }

    /**
     * 0 is the light theme; any other value is dark.
     */
    public int getTheme() {
        return preferences.getInt(KEY_THEME, 0);
    }

    public int getThemeMode() {
        return getTheme();
    }

    public int getDarkMode() {
        return getTheme();
    }

    /**
     * Defaults to false when the key was never written.
     */
    public boolean isWifiOnly() {
        return preferences.getBoolean(KEY_WIFI_ONLY, false);
    }
}
