package com.elmelix.appstechstudio.ah.nnvideoeditor.trim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A trim slider: a playhead at the current progress and a right handle, in milliseconds.
 */
public class RangeSlider extends View {
    private int currentProgress;
    private int rightProgress;

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
        invalidate();
    }

    public int getRightProgress() {
        return rightProgress;
    }
}
