/*
 * Lets the user pick a video and passes its file path on to the tools screen. A tap on the button
 * runs pickVideo. If storage read permission is missing, pickVideo asks for it with request code
 * 101, showing a rationale dialog first when the platform says one is due. Otherwise it opens a
 * chooser over the system content picker with request code 1. onActivityResult accepts only code 1
 * with RESULT_OK, and openEditor turns the returned Uri into a path through UriPathUtil before
 * starting Au_ToolsActivity. After a grant, the picker opens only on the next tap.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.MessageUtil;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.UriPathUtil;

public class Au_ActivityVideoList extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        Button selectVideo=(Button) findViewById(R.id.selectVideo);
        // findViewById returns null when the layout has no such id, so the listener is attached
        // only when the button exists.
        if (selectVideo!=null) {
            selectVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   pickVideo();
                }
            });
        }

    }

    private void pickVideo(){
        /// first check permission is granted or not
        if(ActivityCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED){
            requestPermissionWithRationale("android.permission.READ_EXTERNAL_STORAGE",
                    "Storage read permission is needed to pick files.",
                    101);
        }else
        {
            /// open intent to pick video from
            Intent intent=new Intent();
            // setTypeAndNormalize lower-cases the MIME type before setting it, and, like setType,
            // clears any data Uri on the intent.
            intent.setTypeAndNormalize("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 1 is the value onActivityResult checks. The chooser lets the user pick
            // which app serves the request.
            startActivityForResult(Intent.createChooser(intent,"Select Video"),1);
        }
    }

    private void openEditor(Uri intentData){
        Intent intent=new Intent(this,Au_ToolsActivity.class);
        // The extra carries a file path string, not the Uri, so the tools screen depends on what
        // UriPathUtil resolves for this Uri.
        intent.putExtra("EXTRA_VIDEO_PATH", UriPathUtil.getPathFromUri(this,intentData));
        startActivity(intent);
    }

    private void requestPermissionWithRationale(final String permission, final String message, final int REQUEST_ID) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            /// provide an additional rationale to the user. This would happen if the user denied the
            /// request previously but didn't check the "Don't ask again" checkbox.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permission required.!");
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(Au_ActivityVideoList.this, new String[]{permission}, REQUEST_ID);
                }
            });
            // Cancel only closes the dialog. No permission request is made, so no picker opens.
            builder.setNegativeButton("Cancel", null);
            builder.show();

        } else {
            // Request permission. The callback method gets the
            // result of the request.
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_ID);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Cancelled picks and any other request code fall through with no message. The result
        // intent is read only after both checks pass.
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
           Uri intentData=intent.getData();
            if(intentData!=null)
            {
                openEditor(intentData);
            }else
                MessageUtil.showMessage(this,"Cannot retrieve selected video");
        }
    }
}
