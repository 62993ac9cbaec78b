/*
 * Trims a video with FFmpeg. onCreate reads the "VideoUri" extra, shows that video in a VideoView,
 * and resolves it to a file through UriPathUtil. When the file exists, its path becomes the input
 * and its name the output name inside a VideoEditorMwa folder on external storage. A range seek
 * bar sets startSeconds and endSeconds, a second seek bar follows and moves playback, and the trim
 * button formats both ends and runs a stream-copy FFmpeg command. When FFmpeg finishes, the output
 * opens in a video viewer and this screen closes.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.MessageUtil;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.UriPathUtil;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.io.File;

public class Au_VideoCut extends AppCompatActivity {

    VideoView videoView;
    RangeSeekBar rangeSeekBar;
    SeekBar seekBar;
    TextView leftSeekText, rightSeekText;
    Button playButton;

    /**
     * inputPath and outputName stay null unless the picked Uri resolves to an existing file.
     * outputDir ends with a slash, so plain concatenation with outputName forms the output path.
     */
    String inputPath, outputName, outputDir;
    Uri videoUri;

    //handler for showing seekbar movement
    Handler handler;
    /**
     * Held in whole seconds and multiplied by 1000 for seekTo and formatTime. endSeconds is 0
     * until onPrepared sets it to the video length.
     */
    int startSeconds = 0, endSeconds;



    /**
     * Shown when the run call throws. Yes calls killRunningProcesses() only when isFFmpegCommandRunning() is true.
     */
    private void showProcessRunningDialog(final FFmpeg ffmpeg){
        AlertDialog.Builder alertDialog;
        // On API 21 and later the dialog uses the Material alert theme; older versions use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }
        alertDialog.setTitle("Process already running")
                .setMessage("process is already ruuning do you want to close it ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(ffmpeg.isFFmpegCommandRunning())
                           ffmpeg.killRunningProcesses();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Callback bodies: onFailure dismisses the dialog and reports failure. onSuccess dismisses it.
     * onStart shows it. onFinish dismisses it, opens the output in a video viewer and leaves this screen.
     */
    private void runFfmpeg(String[] cmd){
        // The dialog is created here but shown only from onStart, so it is visible only while a
        // command runs.
        final ProgressDialog dialog = new ProgressDialog(this);
        // getInstance hands back the library's shared instance. If a command is already running on
        // it, execute throws, and the catch below offers to stop that command.
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String message) {
                    MessageUtil.showMessage("on Progress ");
                }

                @Override
                public void onFailure(String message) {
                    MessageUtil.showMessage("onFailure "+message);
                    dialog.dismiss();
                    MessageUtil.showMessage(getApplicationContext(), "Processing failed please try again..");
                }

                @Override
                public void onSuccess(String message) {
                    dialog.dismiss();
                    MessageUtil.showMessage("onSuccess "+message);

                }

                @Override
                public void onStart() {
                    MessageUtil.showMessage("onStart ");
                    dialog.setCancelable(false);
                    dialog.setMessage("Video Trimming is in progress...");
                    dialog.show();

                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                    MessageUtil.showMessage("onFinish ");
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.fromFile(new File(outputDir + outputName)));
                    intent.setDataAndType(Uri.fromFile(new File(outputDir + outputName)), "video/*");
                    startActivity(intent);
                    // The default back handling finishes this activity and returns to the screen
                    // that started it.
                    Au_VideoCut.super.onBackPressed(); //Back to previous Screen

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            MessageUtil.showMessage("Error "+e.getMessage());
            showProcessRunningDialog(ffmpeg);
        }
    }
    private void setupListeners() {
        // Wires the trim button, the video's prepared callback, play and pause, the playback seek
        // bar and the range bar. It must run after onCreate has looked up the views, since every
        // listener reads those fields.
        Button trimButton = (Button) findViewById(R.id.trimButton);
        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seconds become milliseconds for formatTime. For example, startSeconds 65 gives
                // 65000 ms, which formats as "00:01:05".
                String startTime =  formatTime(startSeconds*1000, true );
                String endTime =  formatTime(endSeconds*1000, true );
                Log.i("convert", "onClick: "+startTime+" and "+endTime);
                // No file stands behind the picked Uri, so there is nothing to trim.
                if (inputPath == null) {
                    MessageUtil.showMessage(Au_VideoCut.this, "Cannot retrieve selected video");
                    return;
                }

                // "-c copy" copies the streams without re-encoding. The output keeps the input
                // file name, placed in outputDir; -y replaces an earlier cut of the same file.
                String[] command = {"-y", "-i", inputPath,
                        "-ss", startTime, "-to", endTime,
                        "-c", "copy", outputDir + outputName};
                // With -ss and -to placed after -i, they act on the output: FFmpeg reads from the
                // start and keeps only the span between the two times.
                runFfmpeg(command);
            }
        });


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Durations arrive in milliseconds, and both bars are set in whole seconds. A
                // 90500 ms video gives a range of 0 to 90 and endSeconds 90, so an untouched range
                // covers the whole video.
                rightSeekText.setText( formatTime(mp.getDuration(), true) );
                seekBar.setMax( videoView.getDuration() / 1000 );

                rangeSeekBar.setRangeValues( 0, videoView.getDuration()/1000 );
                endSeconds = videoView.getDuration() / 1000;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing removes every pending callback from the handler, which stops the
                // once-a-second progress loop.
                if ( videoView.isPlaying() ) {
                    playButton.setBackground( getResources().getDrawable(R.drawable.play) );
                    videoView.pause();
                    if(handler != null)
                        handler.removeCallbacksAndMessages(null);
                } else {
                    videoView.start();
                    playButton.setBackground( getResources().getDrawable(R.drawable.pause) );

                    // A new Handler is made on each play press. runOnUiThread runs the runnable at
                    // once, because the click already arrives on the UI thread, and the runnable
                    // then reposts itself every 1000 ms.
                    handler = new Handler();
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {

                            if ( videoView != null ) {
                                int mCurrentPosition = videoView.getCurrentPosition() / 1000; // In seconds
                                seekBar.setProgress( mCurrentPosition );
                            }
                            // The runnable reposts itself every time, so the loop lasts until
                            // removeCallbacksAndMessages runs on pause or in onDestroy.
                            handler.postDelayed( this, 1000 );
                        }
                    } );
                }
            }
        });

        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a user drag seeks the video. Progress set by the update loop has fromUser
                // false, so the loop does not seek playback back onto itself.
                if( videoView != null && fromUser )
                    videoView.seekTo( progress * 1000 );

                // The label is formatted from the player's current position in milliseconds, so it
                // updates on user drags and on loop updates alike.
                leftSeekText.setText( formatTime( videoView.getCurrentPosition(), true ) );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        } );

        // With notify-while-dragging on, the listener fires during the drag, so the preview seeks
        // continuously as a thumb moves.
        rangeSeekBar.setNotifyWhileDragging( true );
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

                Log.i("log", "onRangeSeekBarValuesChanged: "+minValue.toString()+" and "+maxValue.toString());
                Log.i("log", "onRangeSeekBarValuesChanged: "+rangeSeekBar.getAbsoluteMinValue()+" and "+rangeSeekBar.getSelectedMaxValue());

                // Each end is compared with its stored value, so only the thumb that moved makes
                // the video seek. If both changed at once, the later seek to the end position
                // wins.
                if( bar.getSelectedMinValue().intValue() != startSeconds ) {
                    startSeconds = (Integer) bar.getSelectedMinValue();
                    videoView.seekTo( startSeconds*1000 );

                }
                if( bar.getSelectedMaxValue().intValue() != endSeconds ) {
                    endSeconds = (Integer) bar.getSelectedMaxValue();
                    videoView.seekTo( endSeconds* 1000 );

                }
            }
        });
    }

    // Formats milliseconds as hours:minutes:seconds
    public String formatTime( int millis, boolean hourPadding) {
        // Worked example: 3725000 ms gives h = 1, m = 2, s = 5, which formats as "01:02:05". With
        // hourPadding false it gives "1:2:05", since the last field is always two digits.
        int h = millis/1000/60/60;
        // Minutes left after the whole hours are removed, so m is already below 60 for
        // non-negative input, and m%60 below leaves it unchanged.
        int m = ((millis/1000/60) - (h*60));
        int s = (millis/1000) - (h*60*60) - (m*60);

        String hPadding = (h < 10 && hourPadding) ? "0" : "";
        String mPadding = (m < 10 && hourPadding) ? "0" : "";
        String sPadding = (s < 10 ) ? "0" : "";

        return hPadding + h + ":" + mPadding + (m%60) + ":" + sPadding + s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut);
        videoView = (VideoView) findViewById(R.id.videoView);
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.rangeSeekbar);
        seekBar = (SeekBar) findViewById(R.id.seekBarMy);
        leftSeekText = (TextView) findViewById(R.id.tvLeftSeek);
        rightSeekText = (TextView)findViewById( R.id.tvRightSeek );
        playButton = (Button) findViewById( R.id.btnPlay );

        // Creates the output folder, with any missing parents, on first use. outputDir is built
        // from the same expression.
        File dir = new File(Environment.getExternalStorageDirectory()
                + "/VideoEditorMwa/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        outputDir = Environment.getExternalStorageDirectory()
                + "/VideoEditorMwa/";
        // The extra is read only when the intent has extras. Without them videoUri, inputPath and
        // outputName stay null, and the trim button stops at its null check.
        if (getIntent().getExtras() != null) {
            String uriString = getIntent().getStringExtra("VideoUri");
            videoUri = Uri.parse(uriString);

            if (videoUri != null) {
                videoView.setVideoURI(videoUri);

            }

            // Only an existing file fills inputPath and outputName, so the output takes the input
            // file's name but is written into outputDir.
            File file = new File(UriPathUtil.getPathFromUri(this,videoUri));
            if (file.exists()){
                inputPath = file.getAbsolutePath();
                outputName = file.getName();
            }

        }
        // setupListeners runs after every view lookup above, since its listeners use those fields.
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        // Ends the seek bar's loop with the screen.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
