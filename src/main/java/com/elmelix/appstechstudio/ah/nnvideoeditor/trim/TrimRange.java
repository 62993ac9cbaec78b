package com.elmelix.appstechstudio.ah.nnvideoeditor.trim;

/**
 * The part of a video that the editor exports, in milliseconds: from 0 to the video's duration.
 */
public class TrimRange {
    private String videoPath;
    private int startTime = 0;
    private int endTime;

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setDuration(int duration) {
        this.endTime = duration;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }
}
