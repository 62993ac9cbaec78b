/*
 * Shows the GIF maker screen by inflating its layout; no other views or listeners are set up here.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Au_GifMaker extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_maker);
    }
}
