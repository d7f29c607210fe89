/*
 * Drives the app's finished-downloads screen through Robolectric and checks its list, search,
 * selection, popup actions and row taps against the download repository and the files in the
 * download directory. Each test calls start, seeds records with record (which can also create a
 * file of a chosen length), and then calls open, so the screen loads what was seeded. User actions
 * go through click, search, popup or confirm, and each of these ends in settle. settle waits for
 * the screen's load task and then idles the main looper, so assertions see a finished reload.
 * names and row read the fragment's item list and view holders, while stored and file check the
 * database and the disk; state is shared through Harness.service and, in one test, RemoteConfig.
 */
package com.dormevia.downloadvideobrowserfree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.activity.LocalVideoActivity;
import com.dormevia.downloadvideobrowserfree.adapter.ItemFinishAdapter.FinishViewHolder;
import com.dormevia.downloadvideobrowserfree.database.downloads.DownloadItem;
import com.dormevia.downloadvideobrowserfree.fragment.FinishedFragment;
import com.dormevia.downloadvideobrowserfree.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.Constants;
import unnamed.RemoteConfig;

/** The Downloaded screen, opened from BrowserActivity's options menu as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class FinishedTest {
    /**
     * Set by start; every test calls start before anything else.
     */
    private BrowserActivity activity;
    /**
     * Looked up again on each open from the content frame, so it always refers to the fragment
     * that the last menu click put there.
     */
    private FinishedFragment screen;

    @Test
    public void emptyScreenHidesItsIconsAndBackOrImgBackReturnHome() {
        start();
        open();
        assertFalse(shown(screen.imgSearch));
        assertFalse(shown(screen.imgDelete));
        // The system back and the back icon are checked separately, with a reopen in between
        // because the first one leaves the screen.
        activity.onBackPressed();
        assertTrue(home());
        open();
        click(screen.imgBack);
        assertTrue(home());
    }

    @Test
    public void listShowsExistingFinishedFilesNewestFirstWithSizeIconAndBanner() {
        start();
        // 2 << 20 is 2,097,152 bytes, which the row shows as 2 MB, while the 10-byte pdf rounds
        // down to 0 MB. Start times 1 and 3 put new.pdf first.
        record("old.mp4", 0, 1, 1, 2 << 20);
        record("new.pdf", 4, 3, 1, 10);
        open();
        assertEquals(asList("new.pdf", "old.mp4"), names());
        assertEquals("0 MB", row("new.pdf").txtSizeVideo.getText().toString());
        assertEquals("2 MB", row("old.mp4").txtSizeVideo.getText().toString());
        // The shown size is also written back to the record, which was stored with an empty size.
        assertEquals("2 MB", stored("old").getSize());
        // File types 0 and 4 pick the icons ic_type_0 and ic_type_4.
        assertEquals(R.drawable.ic_type_0, res(row("old.mp4").imgTypeItem));
        assertEquals(R.drawable.ic_type_4, res(row("new.pdf").imgTypeItem));
        assertTrue(shown(screen.imgDelete));
        assertTrue(screen.rlBanner.getChildCount() > 0);
    }

    @Test
    public void listReloadsWhenTheServiceReportsACompletedDownloadAndBannerFollowsFlag() throws Exception {
        start();
        record("first.mp4", 1);
        open();
        // Opening registers the fragment as the service's listener, and the test then calls that
        // listener directly, as the service would.
        assertSame(screen, Harness.service.listener);
        Harness.service.listener.onTaskCompleted(record("second.mp4", 2));
        settle();
        assertEquals(asList("second.mp4", "first.mp4"), names());
        assertEquals(1, screen.rlBanner.getChildCount());
        try {
            // With the banner flag turned off and the banner cleared, the reload after
            // onStreamCompleted must add no new banner view.
            RemoteConfig.getConfig().put(Constants.keyBannerAds, false);
            screen.rlBanner.removeAllViews();
            Harness.service.listener.onStreamCompleted(record("third.mp4", 3));
            settle();
            assertEquals(asList("third.mp4", "second.mp4", "first.mp4"), names());
            assertEquals(0, screen.rlBanner.getChildCount());
        } finally {
            // Resets the shared static config so that the turned-off flag does not carry into
            // later tests.
            RemoteConfig.config = null;
        }
    }

    @Test
    public void searchFiltersByNameAndCancelEmptyTextOrBackRestoreTheList() {
        start();
        record("cat video.mp4", 1);
        record("dog clip.mp4", 2);
        // Start times 1, 2 and 3 give the full list order cat pic, dog clip, cat video.
        record("cat pic.jpg", 1, 3, 1, 10);
        open();
        click(screen.imgSearch);
        assertTrue(shown(screen.rlFilter));
        List<String> all = asList("cat pic.jpg", "dog clip.mp4", "cat video.mp4");
        // Matching is on the name, so 'cat' keeps both cat rows in their list order.
        search("cat");
        assertEquals(asList("cat pic.jpg", "cat video.mp4"), names());
        click(screen.imgCancelFilter);
        assertEquals(all, names());
        search("dog");
        assertEquals(asList("dog clip.mp4"), names());
        // An empty query shows every row, just as the cancel icon did.
        search("");
        assertEquals(all, names());
        search("dog");
        // While filtering, the back icon closes the filter bar and restores the search icon
        // instead of leaving the screen.
        click(screen.imgBack);
        assertEquals(all, names());
        assertFalse(shown(screen.rlFilter));
        assertTrue(shown(screen.imgSearch));
        click(screen.imgSearch);
        search("dog");
        // A reload from a completed download keeps the current query, so the new cat file stays
        // hidden.
        Harness.service.listener.onTaskCompleted(record("cat new.mp4", 4));
        settle();
        assertEquals(asList("dog clip.mp4"), names());
    }

    @Test
    public void selectModeDeletesTheSelectedItemAfterConfirmAndLeavesWhenNoneSelected() {
        start();
        record("a.mp4", 1);
        record("b.mp4", 2);
        open();
        // The first delete click only enters select mode, which shows the select-all box.
        click(screen.imgDelete);
        assertTrue(shown(screen.cbSelectAll));
        click(row("b.mp4").imgSelect);
        // With a row selected, the second click asks for confirmation before anything is deleted.
        click(screen.imgDelete);
        confirm();
        assertEquals(asList("a.mp4"), names());
        assertDeleted("b.mp4");
        assertTrue(file("a.mp4").exists());
        assertFalse(shown(screen.cbSelectAll));
        // Kept to show that, with nothing selected, the delete icon leaves select mode without
        // opening another dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        click(screen.imgDelete);
        assertTrue(shown(screen.cbSelectAll));
        click(screen.imgDelete);
        assertFalse(shown(screen.cbSelectAll));
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void popupDeletesAfterConfirmCopiesLocationAndOpensTheSourcePage() {
        start();
        record("a.mp4", 1);
        record("b.mp4", 2);
        open();
        popup("b.mp4", R.id.menu_delete);
        confirm();
        assertEquals(asList("a.mp4"), names());
        assertDeleted("b.mp4");
        popup("a.mp4", R.id.menu_copy_location);
        confirm();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("file://" + file("a.mp4").getPath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_location), ShadowToast.getTextOfLatestToast());
        popup("a.mp4", R.id.menu_open_source);
        assertTrue(shown(activity.webView));
        assertEquals("https://example.com/a", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void popupPlaysVideosAndSharesThroughTheFileProvider() {
        start();
        record("v.mp4", 1);
        record("p.jpg", 1, 2, 1, 10);
        open();
        popup("v.mp4", R.id.menu_play);
        assertPlays("v.mp4");
        click(row("p.jpg").imgMore);
        // The play item is hidden in the popup of the type-1 jpg row.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_play).isVisible());
        popup("p.jpg", R.id.menu_share);
        // Sharing sends the FileProvider content URI, not a file path.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(contentUri("p.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void popupRenameRefusesEmptyClosesOnSameNameElseConfirmsAndRenames() {
        start();
        record("a.mp4", 1);
        // Moves c.mp4's file one level above the download folder and updates its record to match,
        // so the rename below targets a file outside that folder.
        DownloadItem away = record("c.mp4", 2);
        File moved = new File(file("c.mp4").getParentFile().getParent(), "c.mp4");
        assertTrue(file("c.mp4").renameTo(moved));
        away.setPath(moved.getPath());
        Harness.service.downloadRepository.update(away).blockingAwait();
        open();
        rename("c.mp4", "d");
        confirm();
        // After confirming, the record keeps its old path and the moved file stays where it was.
        assertEquals(moved.getPath(), stored("c").getPath());
        assertTrue(moved.exists());
        // An empty name only raises a toast and leaves the dialog open.
        Dialog dialog = rename("a.mp4", "");
        assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // 'A' differs from the current 'a' only in case, yet the dialog closes and no confirm
        // dialog follows.
        setName(dialog, "A");
        assertFalse(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        rename("a.mp4", "b");
        confirm();
        // The renamed row keeps start time 1, so c.mp4 (time 2) stays ahead of b.mp4.
        assertEquals(asList("c.mp4", "b.mp4"), names());
        assertTrue(file("b.mp4").exists());
        assertDeleted("a.mp4");
        assertEquals(file("b.mp4").getPath(), stored("b").getPath());
    }

    @Test
    public void tappingARowPlaysVideosAndOpensOtherTypesInTheSystemViewer() {
        start();
        // The type is the digit after 't' (t0 gives 0, t3 gives 3) and the start time is the array
        // index. Rows are found by name, so list order does not matter here.
        String[] names = {"t0.mp4", "t3.mp4", "t1.jpg", "t4.pdf", "t5.txt", "t6.zip"};
        String[] mime = {null, null, "image/jpeg", "application/pdf", "text/plain", "application/zip"};
        for (int i = 0; i < names.length; i++) {
            record(names[i], names[i].charAt(1) - '0', i, 1, 10);
        }
        open();
        for (int i = 0; i < names.length; i++) {
            click(row(names[i]).rlFinish);
            // A null MIME marks types 0 and 3, which play inside the app. The other types open
            // ACTION_VIEW with that MIME and the FileProvider URI.
            if (mime[i] == null) {
                assertPlays(names[i]);
            } else {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW + " " + mime[i], intent.getAction() + " " + intent.getType());
                assertEquals(contentUri(names[i]), intent.getData());
            }
        }
    }

    @Test
    public void loadPurgesOnlyFinishedRecordsWhoseFileIsMissing() {
        start();
        record("kept.mp4", 1);
        // A byte count of -1 creates no file. gone has status 1, while queued has status 0.
        record("gone.mp4", 0, 2, 1, -1);
        record("queued.mp4", 0, 3, 0, -1);
        open();
        // Only status-1 records with a file are listed. The status-1 record without a file is
        // removed from the database, and the status-0 one is kept.
        assertEquals(asList("kept.mp4"), names());
        assertNotNull(stored("kept"));
        assertNull(stored("gone"));
        assertNotNull(stored("queued"));
    }

    @Test
    public void renameSanitisesTheNameAndMakesItUniqueInTheDownloadFolder() {
        start();
        record("clip.mp4", 1);
        record("x.mp4", 2);
        record("y.mp4", 3);
        record("z.mp4", 4);
        open();
        // x takes the existing name clip and becomes clip(2). y then becomes clip(3), because clip
        // and clip(2) are both taken.
        rename("x.mp4", "clip");
        confirm();
        rename("y.mp4", "clip");
        confirm();
        // The space and the '!' each become an underscore, giving my_clip_.
        rename("z.mp4", "my clip!");
        confirm();
        // The list order follows start times 4, 3, 2 and 1 (z, y, x, clip).
        assertEquals(asList("my_clip_.mp4", "clip(3).mp4", "clip(2).mp4", "clip.mp4"), names());
        for (String name : new String[]{"clip(2)", "clip(3)", "my_clip_"}) {
            assertEquals(file(name + ".mp4").getPath(), stored(name).getPath());
            assertTrue(name, file(name + ".mp4").exists());
        }
    }

    @Test
    public void selectAllFollowsTheRowsAndSelectsOrClearsThemAll() {
        start();
        record("a.mp4", 1);
        record("b.mp4", 2);
        open();
        click(screen.imgDelete);
        click(row("a.mp4").imgSelect);
        // With one of the two rows selected, the box stays unchecked. It tracks whether every row
        // is selected.
        assertFalse(screen.cbSelectAll.isChecked());
        click(row("b.mp4").imgSelect);
        assertTrue(screen.cbSelectAll.isChecked());
        click(row("a.mp4").imgSelect);
        assertFalse(screen.cbSelectAll.isChecked());
        // The first box click selects every row (checked icon), and the second clears them all.
        for (int icon : new int[]{R.drawable.ic_checked, R.drawable.ic_unchecked}) {
            click(screen.cbSelectAll);
            assertEquals(icon, res(row("a.mp4").imgSelect));
            assertEquals(icon, res(row("b.mp4").imgSelect));
        }
    }

    @Test
    public void deletingAllRemovesEveryListedItemButNoOtherDownload() {
        start();
        record("a.mp4", 1);
        record("b.mp4", 2);
        record("running.mp4", 0, 3, 0, 10);
        open();
        click(screen.imgDelete);
        // Select-all while the filter lists only b covers just the listed rows, so confirming
        // deletes b alone.
        search("b");
        click(screen.cbSelectAll);
        click(screen.imgDelete);
        confirm();
        assertDeleted("b.mp4");
        // Reopening the screen shows that a.mp4 remains.
        open();
        assertEquals(asList("a.mp4"), names());
        click(screen.imgDelete);
        click(screen.cbSelectAll);
        click(screen.imgDelete);
        confirm();
        assertEquals(0, names().size());
        // Once the list is empty, the delete icon is hidden again.
        assertFalse(shown(screen.imgDelete));
        assertDeleted("a.mp4");
        // The status-0 download is never listed, so deleting everything leaves its record and file
        // in place.
        assertNotNull(stored("running"));
        assertTrue(file("running.mp4").exists());
    }

    private void start() {
        // Harness.startApp launches the app, and get yields the activity the tests drive.
        activity = Harness.startApp().get();
    }

    private void open() {
        // The menu click swaps the content frame's fragment, and idling the looper commits that
        // change before the lookup.
        shadowOf(activity).clickMenuItem(R.id.action_finished);
        Harness.idle();
        screen = (FinishedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // settle waits for the first load, and the loading bar must be hidden by then.
        settle();
        assertEquals(View.GONE, screen.pbLoading.getVisibility());
    }

    private boolean home() {
        // Idles first so that a pending fragment change from back navigation is committed before
        // the check.
        Harness.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment;
    }

    /**
     * Waits for the screen's load task to fill the list on its background thread, then runs its
     * main-thread part. The main looper stays still meanwhile: a layout pass would race with the
     * background changes to the adapter's list.
     */
    private void settle() {
        try {
            // A load that does not finish within 10 seconds fails the test with an AssertionError
            // instead of hanging.
            screen.loadTask.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling runs the task's main-thread part, which publishes the loaded list.
        Harness.idle();
        assertEquals(AsyncTask.Status.FINISHED, screen.loadTask.getStatus());
    }

    private void click(View view) {
        // Ends in settle because many clicks start a reload. When none starts, get on the already
        // finished task returns at once.
        view.performClick();
        settle();
    }

    private void search(String text) {
        // Text changes filter the list through the load task, so settle waits for that task.
        screen.edtSearchFinish.setText(text);
        settle();
    }

    private void confirm() {
        // The newest dialog must still be showing; its positive button is pressed through click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void popup(String row, int id) {
        click(row(row).imgMore);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        settle();
    }

    private Dialog rename(String row, String name) {
        popup(row, R.id.menu_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rename field starts with the name without its extension, for example 'a' for a.mp4.
        assertEquals(row.substring(0, row.indexOf('.')), ((EditText) dialog.findViewById(R.id.edt_rename)).getText().toString());
        setName(dialog, name);
        return dialog;
    }

    private void setName(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edt_rename)).setText(name);
        click(dialog.findViewById(R.id.btn_ok));
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object item : screen.items) {
            // Rebuilds name.extension from the fragment's own list. Matching the adapter count
            // checks that the list and the adapter agree.
            names.add(((DownloadItem) item).getName() + "." + ((DownloadItem) item).getExtension());
        }
        assertEquals(names.size(), screen.adapter.getItemCount());
        return names;
    }

    /** The row showing that name, scrolled into view. */
    private FinishViewHolder row(String name) {
        int position = names().indexOf(name);
        assertTrue("no row " + name + " in " + names(), position >= 0);
        // Scrolling and then settling lays the row out so that its view holder exists. The
        // holder's text must match the name.
        screen.recyclerFinish.scrollToPosition(position);
        settle();
        FinishViewHolder row = (FinishViewHolder) screen.recyclerFinish.findViewHolderForAdapterPosition(position);
        assertEquals(name, row.txtVideoName.getText().toString());
        return row;
    }

    /** The app's FileProvider URI of a file in the download directory (the manifest's paths). */
    private Uri contentUri(String name) {
        return Uri.parse("content://" + activity.getPackageName() + ".fileprovider/downloads/Download/" + name);
    }

    private void assertPlays(String name) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Playing means starting LocalVideoActivity with the file path under the video_path extra.
        assertEquals(LocalVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file(name).getPath(), intent.getStringExtra("video_path"));
    }

    private static void assertDeleted(String name) {
        assertFalse(file(name).exists());
        // The record is looked up by its name without the extension.
        assertNull(stored(name.substring(0, name.indexOf('.'))));
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static int res(ImageView view) {
        // Reads the resource id that Robolectric recorded when the image's drawable was created.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static File file(String name) {
        // Files live in the download directory chosen by the service's preference manager.
        return new File(Harness.service.preferenceManager.getDownloadDirectory(), name);
    }

    private static DownloadItem record(String name, long startTime) {
        // Creates a type-0 record with status 1 and a 10-byte file.
        return record(name, 0, startTime, 1, 10);
    }

    /** A record of the page https://example.com/name and, unless bytes is negative, its file. */
    private static DownloadItem record(String fileName, int type, long startTime, int status, int bytes) {
        DownloadItem item = new DownloadItem();
        // Splits at the first dot, so 'cat video.mp4' gives the name 'cat video' and the extension
        // 'mp4'.
        item.setName(fileName.substring(0, fileName.indexOf('.')));
        item.setExtension(fileName.substring(fileName.indexOf('.') + 1));
        item.setPath(file(fileName).getPath());
        item.setFileUrl("https://example.com/" + item.getName());
        item.setStatus(status);
        item.setFileType(type);
        item.setStartTime(startTime);
        // The size starts empty, and the screen fills it in on load.
        item.setSize("");
        if (bytes >= 0) {
            try (RandomAccessFile out = new RandomAccessFile(item.getPath(), "rw")) {
                // setLength creates the file at exactly that many bytes.
                out.setLength(bytes);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        // Seeding fails unless insert reports true.
        assertTrue(Harness.service.downloadRepository.insert(item).blockingGet());
        return item;
    }

    private static DownloadItem stored(String name) {
        // Returns the first record with that name, or null when there is none.
        List<DownloadItem> items = Harness.service.downloadRepository.query("name = ?", new String[]{name});
        return items.isEmpty() ? null : items.get(0);
    }
}
