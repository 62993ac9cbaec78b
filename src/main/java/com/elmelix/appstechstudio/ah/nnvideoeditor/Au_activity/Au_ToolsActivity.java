/*
 * Hub of editing tools. Each tool button stores a tool id in toolRequest, then storage permissions
 * are checked (both are requested with code 0 if either is missing) and a video picker opens with
 * request code 1. When a video comes back, its Uri is kept in selectedVideoUri. If an interstitial
 * ad is loaded, the ad is shown first and the editor opens from the ad's onAdClosed; otherwise
 * Au_VideoEditingActivity opens at once with the path and the tool id. The cut button takes its
 * own route: permission code 1, picker code 10, and the Uri string goes to Au_VideoCut.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.constants.ToolIds;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.MessageUtil;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.UriPathUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Au_ToolsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate. Every method that touches it relies on onCreate having run first.
     */
    InterstitialAd interstitialAd;
    /**
     * Empty until a tool button is pressed; openVideoEditor does nothing while it is still empty.
     * The value stays set across later picks, since only the tool cases write it.
     */
    String toolRequest = "";
    private boolean pendingFlag = false;
    /**
     * Last Uri picked through request code 1, read by the ad listener after the ad closes. Nothing
     * here sets it back to null.
     */
    Uri selectedVideoUri = null;

    /**
     * The Uri is resolved to a file path through UriPathUtil, and that path is sent together with
     * the stored tool id.
     */
    private void openVideoEditor(Uri uri) {
        if (toolRequest != "") {
            Intent intent = new Intent(Au_ToolsActivity.this, Au_VideoEditingActivity.class);
            intent.putExtra("EXTRA_VIDEO_PATH", UriPathUtil.getPathFromUri(Au_ToolsActivity.this, uri));
            intent.putExtra("EXTRA_TOOL_REQUEST", toolRequest);
            startActivity(intent);
        }
    }

    /**
     * Called at creation and again from the listener's onAdClosed() callback, so a new load always follows.
     */
    private void loadInterstitialAd() {
        // An empty builder makes a plain request with no extra targeting data.
        AdRequest adRequest= new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_my);
        findViewById(R.id.rotateVideoBtn).setOnClickListener(this);
        findViewById(R.id.ExtractSoundBtn).setOnClickListener(this);
        findViewById(R.id.ExtractPictureBtn).setOnClickListener(this);
        findViewById(R.id.VideoCut).setOnClickListener(this);
        findViewById(R.id.ReverseVideoBtn).setOnClickListener(this);
        findViewById(R.id.WaterMarkBtn).setOnClickListener(this);
        findViewById(R.id.Join2filesBtn).setOnClickListener(this);
        findViewById(R.id.IncreaseVideoAndAudioSpeedBtn).setOnClickListener(this);
        findViewById(R.id.VideoQualityBtn).setOnClickListener(this);
        // The ad unit id is set here, before loadInterstitialAd runs at the end of onCreate.
        interstitialAd = new InterstitialAd(this);
        // Defined in res/values/strings.xml
        interstitialAd.setAdUnitId(getString(R.string.Interstitial));

        // When onAdClosed() fires, another load starts, and the editor opens with the stored Uri if a pick
        // has happened.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();

                if(selectedVideoUri!=null)
                    openVideoEditor(selectedVideoUri);

                super.onAdClosed();
            }
        });
        loadInterstitialAd();
    }

    private void checkPermissionsAndPick() {
        // Both read and write must be granted before the picker opens. If either is missing, API
        // 23 and later request both with code 0, and the picker then opens from
        // onRequestPermissionsResult. Below API 23 the inner branch does nothing, so no picker
        // opens.
        int readPermissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
        int writePermissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (readPermissionGranted != PackageManager.PERMISSION_GRANTED || writePermissionGranted != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);


            }
        } else {
            pickVideo();
        }
    }

    /**
     * Builds two intents: the platform ACTION_GET_CONTENT picker and a file-manager pick action
     * from a device vendor. If the vendor action resolves, the chooser is built on it and the
     * generic picker is added as an extra initial choice; otherwise only the generic picker is
     * offered. The result returns with request code 1.
     */
    private void pickVideo() {
        Intent genericFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        genericFileIntent.setType("video/*");
        genericFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // EXTRA_ALLOW_MULTIPLE exists from API 18; onActivityResult takes the first video of
        // several.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            genericFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent samsungFileIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungFileIntent.putExtra("CONTENT_TYPE", "video/*");
        samsungFileIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent destIntent;
        // resolveActivity returns null when no installed app handles the action, which is how the
        // vendor intent's presence is tested.
        if (getPackageManager().resolveActivity(samsungFileIntent, 0) != null) {
            destIntent = Intent.createChooser(samsungFileIntent, "Open file");
            destIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{genericFileIntent});
        } else {
            //bail and use generic file picker
            destIntent = Intent.createChooser(genericFileIntent, "Open file");
        }
        // ActivityNotFoundException is thrown when nothing can handle the intent; it becomes a
        // short toast instead of ending the activity.
        try {
            startActivityForResult(destIntent, 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the same picker as pickVideo and differs only in request code 10, which sends the
     * result to the cut screen instead of the editor.
     */
    private void pickVideoForCut() {
        Intent genericFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        genericFileIntent.setType("video/*");
        genericFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            genericFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent samsungFileIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungFileIntent.putExtra("CONTENT_TYPE", "video/*");
        samsungFileIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent destIntent;
        if (getPackageManager().resolveActivity(samsungFileIntent, 0) != null) {
            destIntent = Intent.createChooser(samsungFileIntent, "Open file");
            destIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{genericFileIntent});
        } else {
            //bail and use generic file picker
            destIntent = Intent.createChooser(genericFileIntent, "Open file");
        }
        try {
            startActivityForResult(destIntent, 10);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Results that are not RESULT_OK are ignored. Code 1 leads to the ad or the editor, and code
     * 10 leads to Au_VideoCut.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri intentData = UriPathUtil.getPickedUri(intent);
                if (intentData != null) {
                    selectedVideoUri=intentData;
                    UriPathUtil.getPathFromUri(Au_ToolsActivity.this, intentData);
                    // If interstitialAd.isLoaded() is true, show() runs and the editor opens later from the
                    // listener. Otherwise the editor opens at once.
                    if (interstitialAd.isLoaded()) {
                        // show() only displays the ad. Opening the editor is left to onAdClosed,
                        // which reads selectedVideoUri set just above.
                        interstitialAd.show();
                    } else {
                        openVideoEditor(intentData);
                    }
                } else
                    MessageUtil.showMessage(this, "Cannot retrieve selected video");
            }
            else if (requestCode==10) {
                /// video for cutting
                Uri intentData = UriPathUtil.getPickedUri(intent);
                // A null Uri on the cut route ends here with no message, unlike the code 1 route.
                if (intentData!=null){
                    Intent cutIntent=new Intent(this,Au_VideoCut.class);
                    // The Uri travels as a string under "VideoUri", and Au_VideoCut parses it back
                    // with Uri.parse.
                    cutIntent.putExtra("VideoUri",intentData.toString());
                    startActivity(cutIntent);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each tool case sets toolRequest and breaks out to the shared permission check and
        // picker. The cut case and the default case both return early and leave toolRequest as it
        // was.
        switch (view.getId()) {
            case R.id.rotateVideoBtn:
                toolRequest = ToolIds.ROTATE_VIDEO;
                break;

            case R.id.ExtractSoundBtn:
                toolRequest = ToolIds.EXTRACT_AUDIO;
                break;

            case R.id.ExtractPictureBtn:
                toolRequest = ToolIds.CAPTURE_FRAME;
                break;

            case R.id.ReverseVideoBtn:
                toolRequest = ToolIds.REVERSE_VIDEO;
                break;

            case R.id.VideoCut:
                // first check for permission
                int readPermissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
                int writePermissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

                // Below API 23 the cut picker opens without looking at the permission results. On
                // API 23 and later both must be granted; otherwise both are requested with code 1.
                if ((readPermissionGranted == PackageManager.PERMISSION_GRANTED &&
                        writePermissionGranted == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    pickVideoForCut();

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }

                // Returning here skips checkPermissionsAndPick, so the cut route never opens the
                // code 1 picker.
                return;
            case R.id.WaterMarkBtn:
                toolRequest = ToolIds.WATERMARK;

                break;
            case R.id.Join2filesBtn:
                toolRequest = ToolIds.JOIN_VIDEO;

                break;
            case R.id.IncreaseVideoAndAudioSpeedBtn:
                toolRequest = ToolIds.VIDEO_SPEED;
                break;

            case R.id.VideoQualityBtn:
                toolRequest = ToolIds.COMPRESS_VIDEO;
                break;

            default:
                MessageUtil.showMessage(this, "Invalid Tool Btn Pressed");
                return;
        }

         checkPermissionsAndPick();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 0 matches checkPermissionsAndPick and reopens the general picker; code 1
        // matches the cut button and reopens the cut picker. A denial in either case leaves the
        // screen idle.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // grantResults can be empty if the request is interrupted, so the length check comes
            // before indexing. Index 0 is read and index 1 is write, in the order they were
            // requested.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                pickVideo();
            }
        }
        else if(requestCode==1)
        {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                pickVideoForCut();
            }
        }


    }


}
