/*
 * Builds list rows for plain files and folders on disk. The adapter's count comes from its own
 * File list rather than the superclass's items. Each row is inflated fresh. A folder shows
 * "Hidden" in blue when its absolute path is among the hidden-folder paths read from HfilesDS at
 * construction, and its entry count otherwise. A file shows its size and, for images and videos, a
 * Glide-loaded thumbnail. Rows whose file is in the shared multi-select list are shaded dark grey.
 */
package com.alpha.filehider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<String> {
    private List<File> fileList;
    private LayoutInflater mInflater;
    Context c;
    private List<String> hFolders;

    public FileListAdapter(Context c, ArrayList<File> fileList) {
        super(c, R.layout.file_view);
        this.c = c;
        this.fileList = fileList;
        mInflater = (LayoutInflater) this.c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Snapshot taken once, so folders hidden later are not marked until a new adapter is
        // built. HfilesDS must already be open, since getHfolders reads its database.
        hFolders = HfilesDS.getHfolders();
    }

    @Override
    public int getCount() {
        // Counts the list passed in, not the superclass's own item list, which is empty here;
        // getView indexes that same list.
        return fileList.size();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        File file = fileList.get(position);
        // A new view is inflated on every call and the recycled v is ignored, so no background
        // colour or icon from an earlier row carries over.
        v = mInflater.inflate(R.layout.file_view, parent, false);
        if (FileHider.isMultiSelect && FileHider.curFilesM.indexOf(file) >= 0) v.setBackgroundColor(Color.DKGRAY);

        ImageView icon = v.findViewById(R.id.icon);
        TextView name = v.findViewById(R.id.name);
        name.setText(file.getName());
        TextView size = v.findViewById(R.id.size);

        if (file.isDirectory()) {
            // Compares against the stored hidden_path values of folder rows.
            if (hFolders.contains(file.getAbsolutePath())) {
                size.setTextColor(Color.BLUE);
                size.setText("Hidden");
            } else {
                size.setText(getFolderSize(file));
            }

            icon.setBackgroundResource(R.drawable.x_folder);
        } else {
            size.setText(Util.fileSizeString(file.length(), true));
            if (HfilesDS.isMedia(file.getAbsolutePath())) {
                // The type icon for the name is shown until the thumbnail loads.
                Glide.with(this.c).load(new File(file.getAbsolutePath())).apply(RequestOptions.placeholderOf(Util.getIcon(file.getName()))).into(icon);
            } else {
                icon.setBackgroundResource(Util.getIcon(file.getName()));
            }

        }

        return v;
    }

    private Bitmap getThumbnail(String path) {
        return Util.thumbs.get(path);
    }

    String getFolderSize(File f) {
        // A null from list() covers a path that is not a readable directory, which shows as "0
        // items". For example, a folder with two files and one subfolder reads "3 items".
        if (f != null && f.list() != null)
            return f.list().length + " items";
        return "0 items";
    }
}
