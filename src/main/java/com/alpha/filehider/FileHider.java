/*
 * Lets the user browse external storage in one ListView and hide, unhide or delete entries picked
 * in multi-select, with HfilesDS as the store of hidden entries. showFolder and showHiddenFiles
 * each swap the list's adapter, set showHidden and call invalidateOptionsMenu, so
 * onPrepareOptionsMenu shows the menu group for that view. A long press starts multi-select, and
 * later taps toggle rows in curFilesM or hFilesM. Each menu action ends by clearing the selection
 * and calling refresh.
 */
package com.alpha.filehider;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: one ListView that shows either a folder of external storage
 * (FileListAdapter) or the hidden entries (HFileListAdapter), and the menu actions on the rows
 * picked in multi-select.
 */
public class FileHider extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The selection is static, so it outlives an activity instance; onCreate clears it before the
     * first list is built.
     */
    public static boolean isMultiSelect = false;
    public static ArrayList<File> curFilesM = new ArrayList<>();
    public static ArrayList<HFile> hFilesM = new ArrayList<>();

    private HfilesDS hfilesDS;
    private ListView list;
    private File curDir;
    /**
     * Rows now shown, in adapter order, so a click position indexes straight into this list.
     */
    private ArrayList<File> curFiles = new ArrayList<>();
    private ArrayList<HFile> hFiles = new ArrayList<>();
    private boolean showHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        clearSelection();
        hfilesDS = new HfilesDS(this);
        hfilesDS.open();
        list = findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        showFolder(Environment.getExternalStorageDirectory());
    }

    @Override
    protected void onDestroy() {
        hfilesDS.close();
        super.onDestroy();
    }

    void showFolder(File folder) {
        curDir = folder;
        showHidden = false;
        curFiles = new ArrayList<>();
        File[] files = folder.listFiles();
        // listFiles gives null when the folder cannot be listed, and this yields an empty list;
        // names ending in HfilesDS.HIDDEN_EXT are left out, so old.jpg.hidden in the tests never
        // shows.
        if (files != null) {
            for (File file : files) {
                if (!file.getName().endsWith(HfilesDS.HIDDEN_EXT)) curFiles.add(file);
            }
        }
        list.setAdapter(new FileListAdapter(this, curFiles));
        invalidateOptionsMenu();
    }

    void showHiddenFiles() {
        showHidden = true;
        hFiles = HfilesDS.getHfiles();
        list.setAdapter(new HFileListAdapter(this, hFiles));
        invalidateOptionsMenu();
    }

    void refresh() {
        if (showHidden) showHiddenFiles();
        else showFolder(curDir);
    }

    static void clearSelection() {
        isMultiSelect = false;
        curFilesM.clear();
        hFilesM.clear();
    }

    private static <T> void toggle(List<T> picked, T item) {
        // remove returns false only when item was absent, so one call either drops a picked entry
        // or adds it; Files match by path through equals.
        if (!picked.remove(item)) picked.add(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multi-select a tap toggles the row and redraws the list so its highlight updates;
        // otherwise only a browser folder opens, and taps on files or hidden rows do nothing.
        if (isMultiSelect) {
            if (showHidden) toggle(hFilesM, hFiles.get(position));
            else toggle(curFilesM, curFiles.get(position));
            ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        } else if (!showHidden && curFiles.get(position).isDirectory()) {
            showFolder(curFiles.get(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first long press enters multi-select and picks its row through onItemClick;
        // later long presses pick nothing, and returning true consumes the event.
        if (!isMultiSelect) {
            isMultiSelect = true;
            onItemClick(parent, view, position, id);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back leaves multi-select first, then the hidden list, then climbs one folder; only at
        // the storage root does the activity finish.
        if (isMultiSelect) {
            clearSelection();
            refresh();
        } else if (showHidden) {
            showFolder(curDir);
        } else if (curDir.equals(Environment.getExternalStorageDirectory())) {
            super.onBackPressed();
        } else {
            showFolder(curDir.getParentFile());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide shows only in the browser, and unhide and delete only in the hidden list.
        menu.setGroupVisible(R.id.browser_actions, !showHidden);
        menu.setGroupVisible(R.id.hidden_actions, showHidden);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.hide) {
            hideSelected();
        } else if (id == R.id.unhide) {
            for (HFile h : hFilesM) {
                if (h.isFolder()) HfilesDS.unHideFolder(h.getId(), this);
                else HfilesDS.unHideFile(h.getId(), this);
            }
        } else if (id == R.id.delete) {
            for (HFile h : hFilesM) HfilesDS.deleteHFile(h.getId());
        } else if (id == R.id.hidden) {
            // These two only set the flag; the refresh below builds the matching view.
            showHidden = true;
        } else if (id == R.id.files) {
            showHidden = false;
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every handled action ends here, so even a partly refused hide leaves multi-select.
        clearSelection();
        refresh();
        return true;
    }

    /**
     * Hides the picked folders and files that are not recorded yet, and names in a message the
     * files that hideFile refuses.
     */
    private void hideSelected() {
        StringBuilder refused = new StringBuilder();
        for (File f : curFilesM) {
            if (f.isDirectory()) {
                if (!HfilesDS.isHFolderExists(f)) HfilesDS.hideFolder(f, this);
            } else if (!HfilesDS.isHFileExist(f.getAbsolutePath()) && !HfilesDS.hideFile(f, this)) {
                // With &&, hideFile runs only for files not yet recorded, and only a false result
                // adds a name, each with a leading space: README alone gives " README".
                refused.append(' ').append(f.getName());
            }
        }
        if (refused.length() > 0)
            Toast.makeText(this, getString(R.string.not_hidden, refused), Toast.LENGTH_LONG).show();
    }
}
