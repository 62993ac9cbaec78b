package com.elmelix.appstechstudio.ah.nnvideoeditor.AU_specialGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid that the editor shows its captured frames in.
 */
public class AuTwoWayGridView extends GridView {
    public AuTwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
