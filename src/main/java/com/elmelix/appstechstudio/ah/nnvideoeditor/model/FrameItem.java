/*
 * Carries one captured frame's image path, which FrameAdapter reads to load and open it, plus a
 * selected flag and a frame number.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.model;

/**
 * One captured frame in the editor's grid.
 */
public class FrameItem {
    private boolean selected;
    private String path;
    private int frame;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
}
