/*
 * Static helpers with no state of their own, each taking the Context or Activity it needs on every
 * call. They cover connectivity checks, short toasts, analytics events, files and the soft
 * keyboard.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dormevia.downloadvideobrowserfree.R;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.List;

public class AppUtils {

    public static boolean isNetworkAvailable(Context context) {
        // Looks only at the active network; getActiveNetworkInfo returns null when there is none,
        // which reads as offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only Wi-Fi counts; a connected mobile or Ethernet network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void showNoConnection(Context context) {
        Toast.makeText(context, context.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    public static void logEvent(String name, Context context, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }

    public static boolean fileExists(String path) {
        // A null path gives false instead of throwing.
        return path != null && new File(path).exists();
    }

    /**
     * True when the list has downloads and every one of them is selected.
     */
    public static boolean isAllSelected(List<Object> items) {
        // Entries that are not DownloadItem are skipped. Example: [other, selected, selected]
        // gives true; [other] alone gives false; the first unselected item returns false at once.
        boolean any = false;
        for (Object item : items) {
            if (item instanceof DownloadItem) {
                if (!((DownloadItem) item).isSelected()) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /**
     * Opens a "file://" path in the system's viewer for its MIME type, through the app's
     * FileProvider.
     */
    public static void openFile(Activity activity, String filePath) {
        File file = new File(Uri.parse(filePath).getPath());
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", and the file must lie inside one of its configured paths, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
        // Lets the receiving app read the content URI without storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With no app able to view the type, the ActivityNotFoundException is caught and nothing
        // opens.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1 shows the soft keyboard, 0 hides it.
     */
    public static void setKeyboardVisibility(Activity activity, int visibility) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visibility == 1) {
            // toggleSoftInput flips the current state, so calling this while the keyboard already
            // shows hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            View focus = activity.getCurrentFocus();
            // With nothing focused, the decor view's token is used, so hiding still works.
            imm.hideSoftInputFromWindow(focus == null ? activity.getWindow().getDecorView().getWindowToken() : focus.getWindowToken(), 0);
        }
    }
}
