/*
 * Builds list rows for entries of the hidden-files table (HFile records), with the count taken
 * from the list passed in. Each row is inflated anew. Folders get the folder icon. Media files get
 * a Glide thumbnail, tried first at the original path and then at the hidden copy. Other files get
 * a type icon chosen from the name. Rows in the shared multi-select list of hidden entries are
 * shaded dark grey.
 */
package com.alpha.filehider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HFileListAdapter extends ArrayAdapter<String> {
    private List<HFile> fileList;
    Context c;
    private LayoutInflater mInflater;

    public HFileListAdapter(Context c, ArrayList<HFile> fileList) {
        super(c, R.layout.file_view);
        this.fileList = fileList;
        this.c = c;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        HFile file=fileList.get(position);
        v = mInflater.inflate(R.layout.file_view, parent, false);
        // Selection is looked up in FileHider.hFilesM, a different list from the one the
        // plain-file adapter checks.
        if (FileHider.isMultiSelect && FileHider.hFilesM.indexOf(file) >= 0) v.setBackgroundColor(Color.DKGRAY);
        ImageView icon = v.findViewById(R.id.icon);
        TextView name = v.findViewById(R.id.name);
        name.setText(fileList.get(position).getName());

        if (fileList.get(position).isFolder()) {
            icon.setBackgroundResource(R.drawable.x_folder);
        } else {

            // The media test uses the original path's extension, since a hidden file's path ends
            // in .hidden and would not be recognised.
            if (HfilesDS.isMedia(file.getOriginalPath())) {

                // Fall back to the hidden copy if the original path can't be loaded
                RequestBuilder<Drawable> thumbnailRequest = Glide.with(c).load(file.gethPath());
                // The placeholder is the type icon for the name, shown while either request is
                // loading.
                Glide.with(this.c).load(new File(file.getOriginalPath())).error(thumbnailRequest).apply(RequestOptions.placeholderOf(Util.getIcon(file.getName()))).into(icon);

            } else {
                icon.setBackgroundResource(Util.getIcon(file.getName()));
            }
        }

        return v;
    }

}
