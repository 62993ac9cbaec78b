/*
 * Plays the video whose path arrives in the "EXTRA_VIDEO_PATH" extra, with a MediaController
 * attached for play, pause and seek controls. Playback starts on its own once the player reports
 * it is prepared. Pressing back pauses it and closes the screen.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.MessageUtil;

public class Au_ActivityVideoView extends Activity
{
    private VideoView videoView;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_activity_video_view);
        videoView =(VideoView)findViewById(R.id.videoview1);
        /// setup the video and connect

        Intent intent=getIntent();
        if (intent!=null)
        {
            String VideoPath=intent.getStringExtra("EXTRA_VIDEO_PATH");
            MessageUtil.showMessage("Video Path "+VideoPath);
            /// we have the video path now
            final MediaController mediaController = new MediaController(this);
            // Anchoring to the VideoView places the controller bar relative to that view.
            mediaController.setAnchorView(videoView);
            //specify the location of media file
            videoView.setMediaController(mediaController);
            videoView.setVideoPath(VideoPath);
            // VideoView prepares the source asynchronously, so start() waits for onPrepared
            // instead of running right after the path is set.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // we have prepared the video start the video view
                    videoView.start();
                }
            });

        }
        else
            MessageUtil.showMessage("Intent Null");

    }

    @Override
    public void onBackPressed()
    {

        // Playback is halted before finish() closes the screen. The default back handling is not
        // called, so finish() is what ends the activity.
        videoView.pause();
        finish();

    }
}
