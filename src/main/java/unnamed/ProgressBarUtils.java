package unnamed;

import android.widget.ProgressBar;

public class ProgressBarUtils {
    /**
     * Shows current of total as a percentage; an unknown total shows an empty bar.
     */
    public static void setProgress(ProgressBar progressBar, long current, long total) {
        progressBar.setMax(100);
        progressBar.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
    }
}
