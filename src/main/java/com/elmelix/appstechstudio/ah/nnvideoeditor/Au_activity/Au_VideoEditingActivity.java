/*
 * Previews one video, lets the user pick options for a single editing tool chosen by the launching
 * intent, and on the menu action builds an FFmpeg argument array for that tool, runs it and opens
 * the result. onCreate reads the video path and tool id, then builds the tool's views and the
 * player; spinners, pickers and the crop dialog write plain string fields that outputVideoPath
 * later reads to build the command. outputVideoPath also sets the videoExport or audioFileExport
 * flag, which the FFmpeg success callback reads and clears to choose whether to play the new video
 * or open the extracted audio. The frame capture tool does not use FFmpeg; it grabs the frame at
 * the player's position, saves it and adds it to the grid.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.elmelix.appstechstudio.ah.nnvideoeditor.AU_specialGridView.AuTwoWayGridView;
import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.adapter.FrameAdapter;
import com.elmelix.appstechstudio.ah.nnvideoeditor.constants.ToolIds;
import com.elmelix.appstechstudio.ah.nnvideoeditor.model.FrameItem;
import com.elmelix.appstechstudio.ah.nnvideoeditor.trim.RangeSlider;
import com.elmelix.appstechstudio.ah.nnvideoeditor.trim.TrimRange;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.MessageUtil;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.UriPathUtil;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Au_VideoEditingActivity extends AppCompatActivity {

    /**
     * Created and loaded in onCreate; its close callback finishes this activity.
     */
    InterstitialAd mInterstitialAd;

    private VideoView mVideoView;
    Button selectVideoButton;

    SeekBar mSeekBarMy;
    Button waterMarkButton;
    ImageView mWaterMarkImagView;

    Button mPlayBut;
    Button mPauseBut;
    Toolbar mToolBar;
    MenuItem mMenuItem;
    ArrayList<FrameItem> mFrameItems;
    FrameAdapter mFrameAdapter;

    RangeSlider timeSeekBar;

    FrameLayout mFrameLayout;
    /**
     * setpts multiplier for the speed tool; showSpeedSpinner keeps it the reciprocal of the atempo
     * factor below, such as 0.5 with 2.0.
     */
    String spinnerSpeed = ".5";
    String spinnerSpeedByFFmpag = "2.0";
    /**
     * The video from the launching intent; mergeVideoPath holds the second video picked for the
     * join and side-by-side tools.
     */
    String selectedVideoPath = "";
    String mergeVideoPath = "";
    /**
     * Tool id from the intent, matched against ToolIds in initilizeView, onCreateOptionsMenu and
     * outputVideoPath to choose views, menu state and command.
     */
    String selectedTool = "";
    /**
     * FFmpeg overlay expression spliced into the watermark filter graph; the default puts the
     * image 10 px from the top-left corner.
     */
    String waterMarkPosition = "overlay=10:10";
    /**
     * Used as the FFmpeg -s size and as the scale target when joining; the default matches the
     * quality spinner's initial selection 1.
     */
    String videoQuality = "hd480";
    String addMusic = "";
    String exportFilePath = null;
    String waterMarkImagePath = "";
    /**
     * Set again on every outputVideoPath call and handed to the player activity once a video
     * export succeeds.
     */
    String exportPath = "";
    /**
     * Set by outputVideoPath for tools that write a video or audio file and cleared in onSuccess,
     * so each success opens only the output of the command just run.
     */
    boolean videoCapture = false;
    boolean videoExport = false;
    boolean audioFileExport = false;
    /**
     * Value for FFmpeg's transpose filter, "1" or "2", chosen by the rotate spinner.
     */
    String rotateDegree = "1";
    String audioExtractPath = "";
    int selectedPosition = 0;

    /**
     * Holds the trim start and end in milliseconds; its duration is set once the player is
     * prepared, and outputVideoPath reads its bounds.
     */
    private TrimRange trimRange = new TrimRange();

    private TextView tLeftSeek;
    private TextView tRightSeek;

    Handler mHandeler = new Handler();
    /**
     * Replaced with a new Handler on each play press; pause and onDestroy clear it to end the
     * one-second seek bar loop.
     */
    Handler progressHandler;
    Boolean leftMoving = false;
    Boolean rightMoving = false;
    private SeekHandler seekHandler = new SeekHandler();
    /**
     * Polls the player on the main thread while it plays: each message moves the trim slider's
     * marker to the current position and, while still inside the right bound, posts itself again
     * 50 ms later.
     */
    private class SeekHandler extends Handler {
        class UpdateRunnable implements Runnable {
            @Override
            public void run() {
                scheduleUpdate();
            }
        }
        private boolean scheduled = false;
        private Runnable updateRunnable = new UpdateRunnable();
        /**
         * The scheduled flag lets at most one message wait in the queue, so repeated calls before
         * it runs add nothing.
         */
        private void scheduleUpdate() {
            if (!scheduled) {
                scheduled = true;
                sendEmptyMessage(0);
            }
        }
        @Override
        public void handleMessage(Message msg) {
            // Cleared first so that the runnable posted below, which calls scheduleUpdate, can
            // queue the next message.
            scheduled = false;
            // Position is in milliseconds, the same unit the slider's right progress is compared
            // in below.
            timeSeekBar.setCurrentProgress(mVideoView.getCurrentPosition());
            // Once playback reaches the right trim bound, the player pauses and the play button
            // returns; if it already stopped, nothing changes and polling ends.
            if (mVideoView.isPlaying() && mVideoView.getCurrentPosition() < timeSeekBar.getRightProgress()) {
                postDelayed(updateRunnable, 50);
            } else {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mPlayBut.setVisibility(View.VISIBLE);
                    mPauseBut.setVisibility(View.GONE);
                    leftMoving = false;
                }
            }
        }
    }

    ProgressDialog progressDialog = null;

    /**
     * Formats a time in milliseconds as h:mm:ss.
     *
     * @param time           time in milliseconds
     * @param includeMinutes pads hours and minutes with a leading zero
     * @return the formatted time
     */
    public static String getTimeForTrackFormat(int time, boolean includeMinutes) {
        String timeStr = "";
        // For example, 125000 ms gives hour 0, min 2 and sec 5, shown as "00:02:05" with padding
        // and "0:2:05" without. Seconds are always padded. min holds the total minutes, and only
        // its remainder mod 60 is printed and padded.
        int hour = time / 3600000;
        int min = time / 60000;
        int sec = (time - min * 60 * 1000) / 1000;

        // Hour padding applies only with includeMinutes and below 10 hours, so 36000000 ms prints
        // its hour as "10" either way.
        timeStr += includeMinutes && hour < 10 ? "0" : "";
        timeStr += hour + ":";
        timeStr += includeMinutes && min % 60 < 10 ? "0" : "";
        timeStr += min % 60 + ":";
        timeStr += sec < 10 ? "0" + sec : sec;
        return timeStr;
    }

    /**
     * When the system says a rationale should be shown, a dialog explains the reason and only its
     * Ok button requests the permission; Cancel requests nothing. Otherwise the request goes out
     * at once, and onRequestPermissionsResult receives the answer under the same code.
     */
    private void showPermissionRational(final String permission, String reason, final int permissionRequestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Au_VideoEditingActivity.this, permission)) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("Permission required.!");
            builder.setMessage(reason);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(Au_VideoEditingActivity.this, new String[]{permission}, permissionRequestCode);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        } else {
            ActivityCompat.requestPermissions(Au_VideoEditingActivity.this, new String[]{permission}, permissionRequestCode);
        }
    }

    /**
     * Binds the views and shows only the controls the selected tool uses; mToolBar and
     * selectedTool must already be set, since the title is taken from selectedTool here.
     */
    private void initilizeView() {
        tLeftSeek = (TextView) findViewById(R.id.tvLeftSeek);
        tRightSeek = (TextView) findViewById(R.id.tvRightSeek);
        mSeekBarMy = (SeekBar) findViewById(R.id.seekBarMy);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mPlayBut = (Button) findViewById(R.id.btnPlay);
        mPauseBut = (Button) findViewById(R.id.btnPasue);
        waterMarkButton = (Button) findViewById(R.id.WaterMarkBtn);
        mVideoView = (VideoView) findViewById(R.id.videoview);
        selectVideoButton = (Button) findViewById(R.id.btnSelectVideo);
        mToolBar.setTitle(selectedTool);

        // Used by the join and side-by-side tools to pick the second video; openGalary checks the
        // storage permission first.
        selectVideoButton.setOnClickListener(view -> {
            openGalary();
        });

        mFrameLayout = (FrameLayout) findViewById(R.id.flWaterMark);
        mWaterMarkImagView = (ImageView) findViewById(R.id.ivWaterMark);

        // The watermark image picker uses request code 99, which onActivityResult routes to the
        // crop dialog.
        if (selectedTool.equals(ToolIds.WATERMARK)) {
            waterMarkButton.setVisibility(View.VISIBLE);
            waterMarkButton.setOnClickListener(view -> {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Pick Photo"), 99);

            });

            showWaterMarkSpinner();
        }
        // A separate chain from the watermark check above, so the watermark tool matches none of
        // these branches but still reaches showVideoQuality.
        if (selectedTool.equals(ToolIds.ROTATE_VIDEO)) {
            showRotateVideoSpinner();
        } else if (selectedTool.equals(ToolIds.CAPTURE_FRAME)) {
            findViewById(R.id.VideoQualityLayout).setVisibility(View.GONE);
            AuTwoWayGridView gridView = (AuTwoWayGridView) findViewById(R.id.gridview);
            gridView.setVisibility(View.VISIBLE);
            mFrameItems = new ArrayList<>();
            // Frame thumbnails are cached in memory and on disk and decoded as RGB_565, two bytes
            // per pixel against four for ARGB_8888, and fade in over 400 ms.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .memoryCache(new WeakMemoryCache())
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .displayer(new FadeInBitmapDisplayer(400))
                            .build())
                    .build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);

            // The adapter shares mFrameItems, so outputVideoPath only adds to that list and
            // notifies the adapter to show a new frame.
            mFrameAdapter = new FrameAdapter(this, imageLoader, mFrameItems);
            gridView.setAdapter(mFrameAdapter);
        } else if (selectedTool.equals(ToolIds.EXTRACT_AUDIO)) {
            findViewById(R.id.VideoQualityLayout).setVisibility(View.GONE);
        } else if (selectedTool.equals(ToolIds.JOIN_VIDEO) ||
                selectedTool.equals(ToolIds.SIDE_BY_SIDE)) {
            // The button appears only for tools that need a second video; the menu action stays
            // hidden until one is picked.
            selectVideoButton.setVisibility(View.VISIBLE);

        } else if (selectedTool.equals(ToolIds.VIDEO_SPEED)) {
            showSpeedSpinner();
        }
        // Every tool gets the quality spinner, though the frame and audio tools hide its layout.
        showVideoQuality();
    }

    /**
     * Wires the player to the seek bar and trim range, e.g. a 95500 ms clip shows "00:01:35", gets
     * a seek bar max of 95 whole seconds and a trim duration of 95500.
     */
    private void initializeVideoPlayer() {
        // Registered before the path is set, so the callback is in place when preparation starts.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                tRightSeek.setText(getTimeForTrackFormat(mp.getDuration(), true));
                mSeekBarMy.setMax(mVideoView.getDuration() / 1000);
                trimRange.setDuration(mp.getDuration());
            }
        });

        mVideoView.setVideoPath(selectedVideoPath);
        // At the end of playback the play button returns; the one-second seek loop keeps running
        // until pause or onDestroy clears it.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayBut.setVisibility(View.VISIBLE);
                mPauseBut.setVisibility(View.GONE);
            }
        });
    }

    // execute Video editing task
    private void executeEditVideo() {
        ProgressDialog mProgressDialog = new ProgressDialog(this);
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.execute(outputVideoPath(), new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    MessageUtil.log("onStart ");
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage("Video Editing is in progress...");
                    mProgressDialog.show();
                }

                @Override
                public void onProgress(String message) {
                    MessageUtil.log("on Progress ");
                }

                @Override
                public void onFinish() {
                    mProgressDialog.dismiss();
                    MessageUtil.log("onFinish ");
                }

                @Override
                public void onFailure(String message) {
                    MessageUtil.log("onFailure " + message);
                    mProgressDialog.dismiss();
                    MessageUtil.showMessage(Au_VideoEditingActivity.this, "Processing failed please try again..");
                }

                @Override
                public void onSuccess(String message) {
                    mProgressDialog.dismiss();
                    MessageUtil.log("onSuccess " + message);
                    // Activity starts are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Video results open in the player activity and this screen closes;
                            // the early return keeps the audio branch from also running.
                            if (videoExport) {
                                videoExport = false;
                                Intent playVideoPlayer = new Intent(Au_VideoEditingActivity.this, Au_ActivityVideoView.class);
                                playVideoPlayer.putExtra("EXTRA_VIDEO_PATH", exportPath);
                                startActivity(playVideoPlayer);
                                finish();
                                return;
                            }
                            if (audioFileExport) {
                                try {
                                    audioFileExport = false;
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(audioExtractPath)), "audio/*");
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    anfe.printStackTrace();
                                    Au_VideoEditingActivity.super.onBackPressed();
                                }
                            }
                        }
                    });
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            MessageUtil.log("Error " + e.getMessage());
        }
    }

    /**
     * Loads the FFmpeg binary through the library; every callback is empty, and an unsupported
     * device only logs.
     */
    private void loadFFmpegBinary() {
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            MessageUtil.log("FFmpegNotSupportedException " + e.getMessage());
        }
    }

    private void setupOnTouchListeners() {
        // Clearing all callbacks on progressHandler ends the loop started by the play button
        // before pausing.
        mPauseBut.setOnClickListener(view -> {
            progressHandler.removeCallbacksAndMessages(null);
            mPlayBut.setVisibility(View.VISIBLE);
            mPauseBut.setVisibility(View.GONE);
            mVideoView.pause();
        });

        // Each press makes a new Handler and starts a runnable that sets the seek bar to the
        // position in whole seconds and reposts itself every 1000 ms.
        mPlayBut.setOnClickListener(view -> {
            mVideoView.start();
            mPlayBut.setVisibility(View.GONE);
            mPauseBut.setVisibility(View.VISIBLE);
            progressHandler = new Handler();

            // Called from a click on the UI thread, so the runnable runs at once and then repeats
            // through progressHandler.
            Au_VideoEditingActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (mVideoView != null) {
                        int currentPosition = mVideoView.getCurrentPosition() / 1000;
                        mSeekBarMy.setProgress(currentPosition);

                    }
                    progressHandler.postDelayed(this, 1000);
                }
            });

        });

        mSeekBarMy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, converting whole seconds back to milliseconds, e.g.
                // progress 42 seeks to 42000 ms; updates from the play loop do not seek again.
                if (mVideoView != null && fromUser) {
                    mVideoView.seekTo(progress * 1000);
                }

                // Runs on every change, user or not, so the left label follows playback as well as
                // dragging.
                tLeftSeek.setText(getTimeForTrackFormat(mVideoView.getCurrentPosition(), true));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * The ad unit id comes from a string resource and one ad loads at once; closing the ad
     * finishes the activity.
     */
    private void initializeInterstitialAdd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.Interstitial));
        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Au_VideoEditingActivity.this.finish();
            }
        });
    }
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    // builds the FFmpeg command for the selected tool; the frame capture tool saves the frame directly and returns null
    private String[] outputVideoPath() {

        // Makes the app's folder under external storage when absent; the mkdirs result is not
        // checked.
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name));

        if (!f.exists())
            f.mkdirs();
        // Named by the current time in milliseconds, so every call, including the repeat in
        // executeEditVideo, yields a new file name.
        exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/VIDEO_" + System.currentTimeMillis() + "." + "MP4";
        // Trim bounds are held in milliseconds and passed to FFmpeg as whole seconds, so 12750 ms
        // becomes "12" and any fraction is dropped. "-t" takes a length, so endTime holds the
        // trimmed length from the start, not the end itself.
        String startTime = String.valueOf(trimRange.getStartTime() / 1000);
        String endTime = String.valueOf((trimRange.getEndTime() - trimRange.getStartTime()) / 1000);
        // transpose=1 turns the picture 90 degrees clockwise and transpose=2 counterclockwise; the
        // output is resized to videoQuality at 30 fps with a 4:3 aspect and 22050 Hz stereo audio.
        if (selectedTool.equals(ToolIds.ROTATE_VIDEO)) {
            videoExport = true;
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-strict",
                    "experimental", "-vf", "transpose=" + rotateDegree, "-s", videoQuality,
                    "-r", "30", "-aspect", "4:3", "-ab", "48000",
                    "-ac", "2", "-ar", " 22050", "-b", "2097k", exportPath};
        }
        else if (selectedTool.equals(ToolIds.EXTRACT_AUDIO)) {
            // Writes to audioExtractPath instead of exportPath: -vn drops the video, leaving a
            // 44100 Hz stereo MP3 at 256k of the trimmed range.
            audioFileExport = true;
            audioExtractPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/AUDIO_" + System.currentTimeMillis() + "." + "MP3";
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-strict",
                    "experimental", "-vn", "-ar", "44100", "-ac", "2", "-ab", "256k", "-f",
                    "mp3", audioExtractPath};
        }
        else if (selectedTool.equals(ToolIds.CAPTURE_FRAME)) {
            // Frames are saved as PNG files named by the current time in the app folder.
            String output = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/IMG" + System.currentTimeMillis() + ".png";
            String[] complexCommand = {"-y", "-i", selectedVideoPath, "-strict", "experimental", "-an", "-r", "1/2",
                    "-ss", startTime, "-t", endTime, "-vf", "fps=fps=1/60", output};

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(selectedVideoPath);
            // getFrameAtTime takes microseconds, so the player's millisecond position is
            // multiplied by 1000, e.g. 3500 ms becomes 3500000.
            Bitmap bmp = retriever.getFrameAtTime(mVideoView.getCurrentPosition() * 1000L);
            File file = new File(output);
            try {
                // Released before the file is written, since only the bitmap is needed from here
                // on.
                retriever.release();
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
                MessageUtil.showMessage(this, "Image Captured");
                // Added unselected with frame 0; notifying the adapter shows the new thumbnail in
                // the grid.
                FrameItem frameItem = new FrameItem();
                frameItem.setSelected(false);
                frameItem.setPath(file.getAbsolutePath());
                frameItem.setFrame(0);
                mFrameItems.add(frameItem);
                mFrameAdapter.notifyDataSetChanged();


            } catch (FileNotFoundException e) {
                MessageUtil.log("FileNotFoundException");
                e.printStackTrace();
            } catch (IOException e) {
                MessageUtil.log("IOException");
                e.printStackTrace();
            }
            // Returning null makes onOptionsItemSelected skip FFmpeg for this tool.
            return null;
        }
        else if (selectedTool.equals(ToolIds.COMPRESS_VIDEO)) {
            // Re-encodes the trimmed range as mpeg4 at 150k, 25 fps and the chosen size, with
            // 22050 Hz stereo audio.
            videoExport = true;
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-strict",
                    "experimental", "-s", videoQuality,
                    "-r", "25", "-vcodec", "mpeg4", "-b", "150k", "-ab", "48000", "-ac", "2", "-ar", "22050", exportPath};
        } else if (selectedTool.equals(ToolIds.REVERSE_VIDEO)) {
            // The reverse and areverse filters play picture and sound backwards over the trimmed
            // range.
            videoExport = true;
            return new String[]{  "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-vf", "reverse","-af","areverse", "-s", videoQuality, "-r", "30", exportPath};
        } else if (selectedTool.equals(ToolIds.WATERMARK)) {
            // The movie source loads the cropped watermark file and the overlay expression places
            // it, e.g. the bottom-right choice puts its edges 10 px from the frame's right and
            // bottom.
            videoExport = true;
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-strict",
                    "experimental", "-vf", "movie=" + waterMarkImagePath + " [watermark]; [in][watermark] " + waterMarkPosition + " [out]", "-s", videoQuality, "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", exportPath};
        } else if (selectedTool.equals(ToolIds.BLACK_AND_WHITE)) {
            // hue=s=0 sets saturation to zero, leaving a grayscale picture encoded as mpeg4.
            videoExport = true;
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-strict",
                    "experimental", "-vf", "hue=s=0", "-vcodec", "mpeg4", "-b", "2097152", "-s", videoQuality, "-r", "30", exportPath};
        } else if (selectedTool.equals(ToolIds.JOIN_VIDEO)) {
            // The same trim applies to both inputs; each is scaled to videoQuality with square
            // pixels so concat can join the two video and audio pairs in order into one stream of
            // each.
            videoExport = true;
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-ss", startTime, "-t",
                    endTime, "-i", mergeVideoPath, "-strict", "experimental", "-filter_complex",
                    "[0:v]scale=" + videoQuality +
                            ",setsar=1:1[v0];" +
                            "[1:v]scale=" + videoQuality +
                            ",setsar=1:1[v1];" +
                            "[v0][0:a][v1][1:a] concat=n=2:v=1:a=1", "-ab", "48000", "-ac", "2", "-ar", "22050", "-s", videoQuality, "-r", "30", "-vcodec", "mpeg4", "-b", "2097k", exportPath};
        } else if (selectedTool.equals(ToolIds.VIDEO_SPEED)) {
            // setpts scales timestamps while atempo changes audio tempo by the reciprocal, e.g.
            // 0.5 and 2.0 give a clip twice as fast with sound in step.
            videoExport = true;
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-strict",
                    "experimental", "-filter_complex",
                    "[0:v]setpts=" + spinnerSpeed + "*PTS[v];" +
                            "[0:a]atempo=" + spinnerSpeedByFFmpag + "[a]",
                    "-map", "[v]", "-map", "[a]", "-b", "2097k", "-r", "60", "-vcodec", "mpeg4", exportPath};
        } else if (selectedTool.equals(ToolIds.SIDE_BY_SIDE)) {
            // pad doubles the first video's width, and overlay=w sets the second video's x to its
            // own width, which lines up with the right half when both share a width; no trim is
            // applied here.
            videoExport = true;
            String cropCommand = "-ss " + startTime + " -t " + endTime + " -i " + selectedVideoPath + " -filter:v crop=100:100:0:0 " + exportPath;
            return new String[]{"-y", "-i", selectedVideoPath, "-i", mergeVideoPath, "-strict", "experimental", "-filter_complex", "[0:v:0]pad=iw*2:ih[bg];" +
                    "[bg][1:v:0]overlay=w", "-s", videoQuality, "-r", "30", "-b", "15496k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", exportPath};
        } else if (selectedTool.equals(ToolIds.CONVERT_VIDEO)) {
            // Uses the same settings as the compress tool.
            videoExport = true;
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-strict",
                    "experimental", "-s", videoQuality,
                    "-r", "25", "-vcodec", "mpeg4", "-b", "150k", "-ab", "48000", "-ac", "2", "-ar", "22050", exportPath};
        } else if (selectedTool.equals(ToolIds.FADE_IN_OUT)) {
            videoExport = true;
            // The trimmed length in seconds sets the fade-out start, e.g. a 20 s length fades in
            // over 0 to 5 s and out from 15 s; audio is copied unchanged.
            int end = Integer.parseInt(endTime);
            return new String[]{"-y", "-ss", startTime, "-t",
                    endTime, "-i", selectedVideoPath, "-s", videoQuality,
                    "-acodec", "copy", "-vf", "fade=t=in:st=0:d=5, fade=t=out:st=" + (end - 5) + ":d=5", exportPath};
        }
        // Tool ids with no branch above also return null, and no command runs.
        return null;
    }


    // Stretches the source bitmap to the given size, scaling around the center
    public Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        // E.g. a 400x200 source into 100x100 gives xScale 0.25 and yScale 0.5, so the aspect ratio
        // is not kept.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float width = newWidth;
        float xScale = width / source.getWidth();
        float height = newHeight;
        float yScale = height / source.getHeight();
        float centerX = width / 2.0F;
        float centerY = height / 2.0F;
        Matrix matrix = new Matrix();
        matrix.setScale(xScale, yScale, centerX, centerY);
        Canvas canvas = new Canvas(dest);
        canvas.setMatrix(matrix);
        // The source is drawn with its center on the destination's center, and the matrix then
        // scales it about that point so it fills the bitmap; the halved source sizes use integer
        // division.
        canvas.drawBitmap(source, centerX - source.getWidth() / 2, centerY - source.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return dest;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        // Reset on the adapter class, so a new screen starts outside selection mode.
        FrameAdapter.selectionMode = false;
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("Video Editor");
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Object lastCustomNonConfigurationInstance = getLastNonConfigurationInstance();
        Intent intent = getIntent();
        initializeInterstitialAdd();
        // A retained instance restores only the trim range; otherwise the intent supplies the
        // video path and tool id.
        if (lastCustomNonConfigurationInstance != null) {
            trimRange = ((TrimRange) lastCustomNonConfigurationInstance);
        } else {
            if (intent != null) {
                selectedVideoPath = intent.getStringExtra("EXTRA_VIDEO_PATH");
                selectedTool = intent.getStringExtra("EXTRA_TOOL_REQUEST");
                trimRange.setVideoPath(selectedVideoPath);
                initilizeView();
                initializeVideoPlayer();

            }
        }
        // Runs in both branches, so the play, pause and seek listeners are always attached.
        setupOnTouchListeners();
    }

    @Override
    protected void onDestroy() {
        // Ends the seek bar's loop with the screen.
        if (progressHandler != null)
            progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mMenuItem = menu.findItem(R.id.menu_item);

        if (!selectedTool.equals(ToolIds.JOIN_VIDEO)) {
            if (!selectedTool.equals(ToolIds.SIDE_BY_SIDE)) {
                if (selectedTool.equals(ToolIds.CAPTURE_FRAME)) {
                    mMenuItem.setTitle("Capture");
                } else if (selectedTool.equals(ToolIds.WATERMARK)) {
                    mMenuItem.setVisible(false);
                }
            } else {
                mMenuItem.setVisible(false);
            }
        } else {
            mMenuItem.setVisible(false);
            mMenuItem.setTitle("Join File");
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item:
                // This call is the check: the frame tool captures here and returns null, while
                // other tools get their command and flags, then executeEditVideo builds the
                // command again.
                if (outputVideoPath() != null) {
                    loadFFmpegBinary();
                    executeEditVideo();
                } else {
                    MessageUtil.log(" Invalid command");
                }
                break;
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101 is the request code openGalary passes for the storage permission; the picker opens
        // only once it is granted.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGalleryForVideo();
        }
    }

    /**
     * Position 0 slows the clip (setpts 2.0, atempo 0.5), position 1 keeps normal speed and
     * positions 2 and 3 both double it (setpts 0.5, atempo 2.0); selection 1 is the initial
     * choice.
     */
    private void showSpeedSpinner() {
        findViewById(R.id.speedLayout).setVisibility(View.VISIBLE);
        Spinner mVideoSpeedSpinner = (Spinner) findViewById(R.id.spVideoSpeed);
        ArrayAdapter<CharSequence> animalAdapter = ArrayAdapter.createFromResource(this,
                R.array.videoSpeedArray, R.layout.spinner_text);
        animalAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        mVideoSpeedSpinner.setAdapter(animalAdapter);
        mVideoSpeedSpinner.setSelection(1);
        mVideoSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    spinnerSpeedByFFmpag = "0.5";
                    spinnerSpeed = "2.0";
                } else if (position == 1) {
                    spinnerSpeedByFFmpag = "1.0";
                    spinnerSpeed = "1.0";
                } else if (position == 2 || position == 3) {
                    spinnerSpeedByFFmpag = "2.0";
                    spinnerSpeed = "0.5";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Each position sets the overlay expression for FFmpeg and moves the preview image to the
     * matching corner or center; position 0 uses a 120 px preview, the others 160 px.
     */
    private void showWaterMarkSpinner() {
        findViewById(R.id.WaterMarkLayout).setVisibility(View.VISIBLE);
        Spinner mWaterMarkSpinner = (Spinner) findViewById(R.id.spWaterMark);
        ArrayAdapter<CharSequence> animalAdapter = ArrayAdapter.createFromResource(this,
                R.array.waterMarkPositionArray, R.layout.spinner_text);
        animalAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        mWaterMarkSpinner.setAdapter(animalAdapter);
        mWaterMarkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                if (position == 0) {
                    waterMarkPosition = "overlay=10:10";
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(120, 120);
                    layoutParams.gravity = Gravity.LEFT;

                    mWaterMarkImagView.setLayoutParams(layoutParams);
                } else if (position == 1) {
                    waterMarkPosition = "overlay=main_w-overlay_w-10:10";
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(160, 160);
                    layoutParams.gravity = Gravity.RIGHT;
                    mWaterMarkImagView.setLayoutParams(layoutParams);
                } else if (position == 2) {
                    waterMarkPosition = "overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2";
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(160, 160);
                    layoutParams.gravity = Gravity.CENTER;
                    mWaterMarkImagView.setLayoutParams(layoutParams);
                } else if (position == 3) {
                    waterMarkPosition = "overlay=10:main_h-overlay_h-10";
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(160, 160);
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    mWaterMarkImagView.setLayoutParams(layoutParams);
                } else if (position == 4) {
                    waterMarkPosition = "overlay=main_w-overlay_w-10:main_h-overlay_h-10";
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(160, 160);
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    mWaterMarkImagView.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Maps positions to FFmpeg sizes: 320x240, hd480 and hd720; other positions keep the previous
     * value.
     */
    private void showVideoQuality() {
        Spinner mVideoQualitySpinner = (Spinner) findViewById(R.id.spQuality);
        ArrayAdapter<CharSequence> animalAdapter = ArrayAdapter.createFromResource(this,
                R.array.videoQualityArray, R.layout.spinner_text);
        animalAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        mVideoQualitySpinner.setAdapter(animalAdapter);
        mVideoQualitySpinner.setSelection(1);
        mVideoQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    videoQuality = "320x240";
                } else if (position == 1) {
                    videoQuality = "hd480";
                } else if (position == 2) {
                    videoQuality = "hd720";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only positions 0 and 1 change rotateDegree; any other keeps the last value.
     */
    private void showRotateVideoSpinner() {
        findViewById(R.id.SpinnerLayout).setVisibility(View.VISIBLE);
        Spinner RotateDigree = (Spinner) findViewById(R.id.spRotateDigree);
        RotateDigree.setVisibility(View.VISIBLE);
        ArrayAdapter<CharSequence> animalAdapter = ArrayAdapter.createFromResource(this,
                R.array.rotateDigreeArrey, R.layout.spinner_text);
        animalAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        RotateDigree.setAdapter(animalAdapter);
        RotateDigree.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    rotateDegree = "1";
                } else if (position == 1) {
                    rotateDegree = "2";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Request code 101 ties the permission result back to openGalleryForVideo through
     * onRequestPermissionsResult.
     */
    private void openGalary() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showPermissionRational(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage read permission is needed to pick files.", 101);
        } else {
            openGalleryForVideo();
        }
    }

    /**
     * Offers the PICK_DATA activity when one resolves, with the standard content picker added as
     * an extra choice; otherwise only the standard picker. Results come back under request code 1.
     */
    private void openGalleryForVideo() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("video/*");
        target.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection needs API 18; onActivityResult takes the first video of several.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            target.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent pickDataIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        pickDataIntent.putExtra("CONTENT_TYPE", "video/*");
        pickDataIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        if (getPackageManager().resolveActivity(pickDataIntent, 0) != null) {
            chooserIntent = Intent.createChooser(pickDataIntent, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{target});
        } else {
            chooserIntent = Intent.createChooser(target, "Open file");
        }

        try {
            startActivityForResult(chooserIntent, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Cancelled or failed picks are ignored, leaving the earlier state unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 99) {
                Uri imageUri = result.getData();
                cropImage(imageUri);

            }
            else if (requestCode == 1) {
                Uri selectedImageUri = UriPathUtil.getPickedUri(result);
                if (selectedImageUri != null) {
                    // The picked video becomes the second input and the menu action reappears for
                    // the join and side-by-side tools.
                    mergeVideoPath = UriPathUtil.getPathFromUri(this, selectedImageUri);
                    if (mMenuItem != null) {
                        mMenuItem.setVisible(true);
                    }

                }
            }
        }
    }

    /**
     * Crop Image
     *
     * @param imageUri
     */
    private void cropImage(Uri imageUri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.croperview, null);
        CropImageView cropImageView = (CropImageView) dialogView.findViewById(R.id.cropImageView);
        cropImageView.setImageUriAsync(imageUri);
        Button rotate = (Button) dialogView.findViewById(R.id.rotate);
        Button ok = (Button) dialogView.findViewById(R.id.ok);

        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
        rotate.setOnClickListener(view -> {
            cropImageView.rotateImage(90);
        });
        ok.setOnClickListener(view -> {
            mWaterMarkImagView.setImageBitmap(cropImageView.getCroppedImage());
            saveBitmap(cropImageView.getCroppedImage());
            dialog.dismiss();
            mMenuItem.setVisible(true);
        });
    }

    /**
     * Replaces one fixed file in the app folder with a 100x100 copy of the crop, so each new crop
     * overwrites the last.
     */
    private void saveBitmap(Bitmap bitmap) {
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                getResources().getString(R.string.app_folder_name);

        File filesave = new File(savePath);
        if (!filesave.exists())
            filesave.mkdirs();
        // Deleted first so the new stream starts from an empty file.
        File tempFile = new File(savePath, "tmp.jpg");
        if (tempFile.exists())
            tempFile.delete();
        try {
            FileOutputStream outStream = new FileOutputStream(tempFile);
            mWaterMarkImagView.setDrawingCacheEnabled(true);
            mWaterMarkImagView.buildDrawingCache();
            scaleCenterCrop(bitmap, 100, 100).compress(Bitmap.CompressFormat.PNG, 90, outStream);
            outStream.flush();
            outStream.close();
            // Set only after the write finishes; on an exception the earlier path, or the empty
            // default, stays.
            waterMarkImagePath = savePath + "/" + "tmp.jpg";

            MessageUtil.log("Image path " + waterMarkImagePath);

        } catch (Exception e) {
            e.printStackTrace();
            MessageUtil.log("Error " + e.getMessage());
        }
    }
}
