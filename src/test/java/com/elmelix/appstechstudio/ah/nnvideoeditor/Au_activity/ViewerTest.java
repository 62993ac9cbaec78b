/*
 * Tests two viewer screens under Robolectric. One screen plays a video whose path arrives as an
 * intent extra, and the other shows an image from a path extra and zooms it on a two-finger pinch.
 * Before each test, Host.setUp links the machine's ffmpeg into the app's files folder. The media
 * that the tests open is made by that ffmpeg.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.elmelix.appstechstudio.ah.nnvideoeditor.Host;
import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.common.ZoomImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Play a video, zoom an image. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void videoPlaysWhenPreparedAndBackPausesAndCloses() throws Exception {
        // Host.video writes a 2-second 640x360 clip and registers its real duration with
        // ShadowMediaPlayer for both a path and a Uri data source, so a MediaPlayer can prepare
        // it.
        File video = Host.video("watch.mp4", 2);
        Au_ActivityVideoView player = Robolectric.buildActivity(Au_ActivityVideoView.class,
                new Intent().putExtra("EXTRA_VIDEO_PATH", video.getPath())).setup().get();
        VideoView videoView = player.findViewById(R.id.videoview1);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
        // The shadowed VideoView never prepares by itself, so Host.prepare prepares a MediaPlayer
        // on the same path, copies its duration into the shadow and fires the activity's
        // OnPreparedListener, where playback is expected to start.
        Host.prepare(videoView);
        assertTrue(videoView.isPlaying());
        player.onBackPressed();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void imageShowsAndPinchZoomsIt() throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "frame.png");
        // Host.run fails the test if ffmpeg exits with a non-zero code, so the 160x120 frame
        // exists before the activity starts.
        Host.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", image.getPath());
        AU_ZoomActivity zoom = Robolectric.buildActivity(AU_ZoomActivity.class,
                new Intent().putExtra("EXTRA_IMAGE_PATH", image.getPath())).setup().get();
        ZoomImageView view = zoom.findViewById(R.id.IMAGEID);
        // The width of 160 shows that the bitmap was decoded from that frame.
        assertEquals(160, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        long t = SystemClock.uptimeMillis();
        // A new PointerProperties has id 0, so only the second finger needs its id set.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Pointer index 1 sits in the bits above ACTION_POINTER_INDEX_SHIFT, which marks the
        // second finger as the one going down.
        view.onTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 100));
        // With distance 100, 150 and 200, the fingers are 2·d·√2 apart, about 283, 424 and 566 px,
        // so the span doubles.
        view.onTouchEvent(pinch(t + 50, MotionEvent.ACTION_MOVE, fingers, 150));
        view.onTouchEvent(pinch(t + 100, MotionEvent.ACTION_MOVE, fingers, 200));
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Only a scale above 1.2 is required, which leaves slack below the doubled span.
        assertTrue("scale " + values[Matrix.MSCALE_X], values[Matrix.MSCALE_X] > 1.2f);
    }

    @Test
    public void missingImageLeavesTheViewEmpty() {
        AU_ZoomActivity zoom = Robolectric.buildActivity(AU_ZoomActivity.class,
                new Intent().putExtra("EXTRA_IMAGE_PATH", "/nowhere/frame.png")).setup().get();
        // A path that does not exist must leave the view without a drawable rather than stop the
        // activity.
        assertNull(((ZoomImageView) zoom.findViewById(R.id.IMAGEID)).getDrawable());
    }

    /** Two fingers on a diagonal, each the given distance from the point (200, 200). */
    private static MotionEvent pinch(long time, int action, MotionEvent.PointerProperties[] fingers, float distance) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // At distance 200 the first finger is at (0, 0) and the second is at (400, 400).
        coords[0].x = coords[0].y = 200 - distance;
        coords[1].x = coords[1].y = 200 + distance;
        // The down time is 100 ms before the event. There are two pointers, and x and y precision
        // are 1. Meta state, buttons, device, edge flags, source and flags are 0.
        return MotionEvent.obtain(time - 100, time, action, 2, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
