/*
 * Shows one image file, whose path comes in the launching intent's "EXTRA_IMAGE_PATH" extra, in
 * the layout's ZoomImageView. The path is announced through MessageUtil first. The file is decoded
 * into a Bitmap only if it exists; otherwise the view is left empty.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.common.ZoomImageView;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.MessageUtil;

import java.io.File;

public class AU_ZoomActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mwa_activity_zoom_view);

        Intent intent=getIntent();
        if (intent!=null)
        {
            String ImagePath=intent.getStringExtra("EXTRA_IMAGE_PATH");
            MessageUtil.showMessage("Image Path "+ImagePath);
            File imgFile=new  File(ImagePath);
            if(imgFile.exists()){
                 // decodeFile is given no options, so the whole image is decoded at full
                 // resolution into memory before it reaches the view.
                 Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                ZoomImageView myimage = (ZoomImageView) findViewById(R.id.IMAGEID);
                myimage.setImageBitmap(myBitmap);

            }
        }
        else
            MessageUtil.showMessage("Intent Null");
    }
}
