/*
 * Builds the same files under the external storage root before each test, starts FileHider through
 * Robolectric, and drives it as a user would through helpers that tap and long-press rows and
 * click menu items. names rebuilds every row view to read its shown name, and the other helpers
 * find a row by that name, so rows are addressed by what they show, not by a fixed position. Tests
 * then check the list, the selection, files on disk and database rows.
 */
package com.alpha.filehider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Each action of the app, through FileHider as Robolectric starts it, on files made under the
 * external storage root; then the rules that the actions rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FileHiderTest {
    private File root, photo, note, readme, album;
    private ActivityController<FileHider> controller;
    private FileHider activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        album = new File(root, "album");
        album.mkdirs();
        photo = new File(root, "photo.png");
        // 64x32, so a loaded thumbnail can be told from a square placeholder by its shape.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", photo);
        note = new File(root, "note.txt");
        Files.write(note.toPath(), "note".getBytes());
        readme = new File(root, "README");
        // A name with no dot, which the hide test expects hideFile to refuse.
        Files.write(readme.toPath(), "no dot".getBytes());
        Files.write(new File(album, "a.png").toPath(), Files.readAllBytes(photo.toPath()));
        Files.write(new File(album, "b.txt").toPath(), "b".getBytes());
        // Already carries the hidden extension, so the start test can check that the browser
        // leaves it out.
        Files.write(new File(root, "old.jpg.hidden").toPath(), "hidden before".getBytes());
        // setup() runs onCreate, onStart and onResume, so the root listing is built before any
        // test step.
        controller = Robolectric.buildActivity(FileHider.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
    }

    @After
    public void tearDown() {
        // Destroying runs onDestroy, which closes the data source. Glide is torn down so each test
        // starts with a fresh Glide instance.
        controller.pause().stop().destroy();
        Glide.tearDown();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) row(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so the row reflects the current
        // selection.
        return list.getAdapter().getView(position, null, list);
    }

    private View row(String name) {
        return row(names().indexOf(name));
    }

    private String sizeText(String name) {
        return ((TextView) row(name).findViewById(R.id.size)).getText().toString();
    }

    private void tap(String name) {
        int position = names().indexOf(name);
        list.performItemClick(row(position), position, position);
    }

    private void longPress(String name) {
        int position = names().indexOf(name);
        // Calls the activity's long-click handler directly, with the position also passed as id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /**
     * The first name starts multi-select and is picked by the long press. Each later name is added
     * by a tap. Every name must be in the list now shown.
     */
    private void hide(String... names) {
        longPress(names[0]);
        for (int i = 1; i < names.length; i++) tap(names[i]);
        menu(R.id.hide);
    }

    /**
     * Order-insensitive, since a folder listing returns entries in no guaranteed order.
     */
    private static void assertSameItems(List<String> expected, List<String> actual) {
        assertEquals(expected.size(), actual.size());
        assertTrue(actual.containsAll(expected));
    }

    @Test
    public void startShowsExternalStorageRootWithoutHiddenFiles() {
        assertSameItems(Arrays.asList("album", "photo.png", "note.txt", "README"), names());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browseShowsRowTextsAndThumbnailAndOpensFolders() {
        // album holds a.png and b.txt, hence two items.
        assertEquals("2 items", sizeText("album"));
        assertEquals(Util.fileSizeString(note.length(), true), sizeText("note.txt"));
        ImageView icon = row("photo.png").findViewById(R.id.icon);
        // The thumbnail loads asynchronously; this idles the main looper up to ten times 100 ms
        // while the drawable is still square.
        for (int i = 0; i < 10 && icon.getDrawable().getIntrinsicWidth() == icon.getDrawable().getIntrinsicHeight(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The 64x32 photo, not the square placeholder.
        BitmapDrawable thumbnail = (BitmapDrawable) icon.getDrawable();
        assertEquals(2 * thumbnail.getBitmap().getHeight(), thumbnail.getBitmap().getWidth());

        tap("album");
        assertSameItems(Arrays.asList("a.png", "b.txt"), names());
        activity.onBackPressed();
        // Back from album returns to the root instead of finishing, since album is not the storage
        // root.
        assertFalse(activity.isFinishing());
        assertTrue(names().contains("album"));
    }

    @Test
    public void longPressStartsMultiSelectAndTapsPickOrDrop() {
        longPress("note.txt");
        assertTrue(FileHider.isMultiSelect);
        tap("album");
        tap("photo.png");
        tap("note.txt");
        // note.txt was picked by the long press, then dropped by its second tap, leaving album and
        // photo in pick order.
        assertEquals(Arrays.asList(album, photo), FileHider.curFilesM);
        // A picked row gets a dark gray background; an unpicked row has none.
        assertEquals(Color.DKGRAY, ((ColorDrawable) row("album").getBackground()).getColor());
        assertEquals(null, row("note.txt").getBackground());
        assertSameItems(Arrays.asList("album", "photo.png", "note.txt", "README"), names());

        activity.onBackPressed();
        assertFalse(FileHider.isMultiSelect);
        assertTrue(FileHider.curFilesM.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hideRenamesPickedFilesAndReportsRefusedOnes() {
        hide("photo.png", "note.txt", "README");
        assertTrue(new File(root, "photo.png.hidden").exists());
        assertTrue(new File(root, "note.txt.hidden").exists());
        assertFalse(photo.exists());
        assertTrue(readme.exists());
        // The toast names the refused file with the leading space that hideSelected puts before
        // each name.
        assertEquals(activity.getString(R.string.not_hidden, " README"), ShadowToast.getTextOfLatestToast());
        // The hidden copies end with the hidden extension, so the refreshed browser leaves them
        // out.
        assertSameItems(Arrays.asList("album", "README"), names());
        assertFalse(FileHider.isMultiSelect);
        assertEquals(2, HfilesDS.getHfiles().size());
    }

    @Test
    public void hideFolderRenamesItsFilesAndShowsItHidden() {
        hide("album");
        // A hidden folder stays listed, with "Hidden" in place of its item count.
        assertEquals("Hidden", sizeText("album"));
        assertTrue(new File(album, "a.png.hidden").exists());
        assertTrue(new File(album, "b.txt.hidden").exists());

        // album is already recorded, so the second hide skips it: no double extension and still
        // one row.
        hide("album");
        assertFalse(new File(album, "a.png.hidden.hidden").exists());
        assertEquals(1, HfilesDS.getHfiles().size());
    }

    @Test
    public void hiddenListShowsHiddenEntriesAndBackReturns() {
        hide("photo.png", "album");
        menu(R.id.hidden);
        assertSameItems(Arrays.asList("photo.png", "album"), names());
        // A PopupMenu only supplies a Menu object to run the activity's create and prepare steps
        // on, so item visibility can be read.
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.unhide).isVisible());
        assertFalse(menu.findItem(R.id.hide).isVisible());

        // Back from the hidden list shows the browser folder again.
        activity.onBackPressed();
        assertTrue(names().contains("README"));
        menu(R.id.hidden);
        menu(R.id.files);
        assertTrue(names().contains("README"));
    }

    @Test
    public void unhideRestoresPickedFilesAndFolders() throws Exception {
        hide("photo.png", "note.txt", "album");
        // Files saved at original paths meanwhile are kept, and note.txt stays hidden and listed.
        Files.write(note.toPath(), "new".getBytes());
        Files.write(new File(album, "b.txt").toPath(), "new".getBytes());
        menu(R.id.hidden);
        longPress("photo.png");
        tap("note.txt");
        tap("album");
        menu(R.id.unhide);
        // photo and album rows are gone. note.txt stays, because its original path was taken.
        assertEquals(Arrays.asList("note.txt"), names());
        assertTrue(photo.exists());
        assertTrue(new File(album, "a.png").exists());
        assertEquals("new", new String(Files.readAllBytes(note.toPath())));
        assertEquals("new", new String(Files.readAllBytes(new File(album, "b.txt").toPath())));
        assertTrue(new File(root, "note.txt.hidden").exists());
        assertTrue(new File(album, "b.txt.hidden").exists());
    }

    @Test
    public void deleteRemovesHiddenCopyAndRow() {
        hide("note.txt", "album");
        menu(R.id.hidden);
        longPress("note.txt");
        tap("album");
        menu(R.id.delete);
        // A folder with files in it is not deleted, so it stays listed and can still be unhidden.
        assertEquals(Arrays.asList("album"), names());
        assertTrue(new File(album, "a.png.hidden").exists());
        // The hidden copy is gone, and the original is not restored.
        assertFalse(new File(root, "note.txt.hidden").exists());
        assertFalse(note.exists());
    }

    @Test
    public void fileSizeTextUsesUnitsOfTheChosenBase() {
        assertEquals("999 B", Util.fileSizeString(999, true));
        assertEquals("1.5 kB", Util.fileSizeString(1500, true));
        // 1536 / 1024 = 1.5, shown with the binary prefix Ki.
        assertEquals("1.5 KiB", Util.fileSizeString(1536, false));
        // log(2000000) / log(1000) ≈ 2.1, so exp is 2, prefix M, and 2000000 / 1000^2 = 2.0.
        assertEquals("2.0 MB", Util.fileSizeString(2000000, true));
    }

    @Test
    public void iconFollowsTheFileType() {
        // An upper-case extension after another dot still maps to the image icon.
        assertEquals(R.drawable.x_image, Util.getIcon("a.b.JPG"));
        assertEquals(R.drawable.x_video, Util.getIcon("clip.mp4"));
        assertEquals(R.drawable.x_audio, Util.getIcon("song.mp3"));
        assertEquals(R.drawable.x_file, Util.getIcon("note.txt"));
        // No extension gives the generic icon.
        assertEquals(R.drawable.x_file, Util.getIcon("README"));
    }

    @Test
    public void secondHideOfTheSameFolderRenamesNothing() {
        // Called directly, without hideSelected's isHFolderExists check, so hideFolder itself must
        // refuse to rename again.
        HfilesDS.hideFolder(album, activity);
        HfilesDS.hideFolder(album, activity);
        assertTrue(new File(album, "a.png.hidden").exists());
        assertFalse(new File(album, "a.png.hidden.hidden").exists());
    }

    @Test
    public void unhideOfAMissingHiddenCopyStillDropsTheRow() {
        HfilesDS.hideFile(note, activity);
        // The hidden copy is removed behind the app's back before unhiding.
        new File(root, "note.txt.hidden").delete();
        HfilesDS.unHideFile(HfilesDS.getHfiles().get(0).getId(), activity);
        assertTrue(HfilesDS.getHfiles().isEmpty());
    }
}
