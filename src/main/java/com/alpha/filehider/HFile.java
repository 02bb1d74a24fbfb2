/*
 * Plain holder for one hidden entry's database row: id, shown name, hidden and original paths, and
 * whether it is a folder.
 */
package com.alpha.filehider;

/**
 * One row of table "hiddenfiles": a hidden file, or a hidden folder whose files were renamed.
 */
public class HFile {
    private int id;
    private String name;
    private String hPath;
    private String originalPath;
    /**
     * FileHider's unhide action reads this flag to choose unHideFolder or unHideFile for the
     * entry.
     */
    private boolean folder;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String gethPath() {
        return hPath;
    }

    public void sethPath(String hPath) {
        this.hPath = hPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }
}
