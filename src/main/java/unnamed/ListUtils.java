/*
 * Sorts in place; the comparator passes b before a to Long.compare, so larger start times come
 * first.
 */
package unnamed;

import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;

import java.util.Collections;
import java.util.List;

public class ListUtils {
    /**
     * Newest download first.
     */
    public static void sort(List<DownloadItem> items) {
        Collections.sort(items, (a, b) -> Long.compare(b.getStartTime(), a.getStartTime()));
    }
}
