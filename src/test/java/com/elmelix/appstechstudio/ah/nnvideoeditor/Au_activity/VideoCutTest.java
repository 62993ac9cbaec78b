/*
 * Exercises Au_VideoCut under Robolectric: the screen is opened with a file Uri string as VideoUri
 * and its player prepared by Host, the range thumbs are dragged with synthetic touches, and the
 * trim button writes a file that the screen then opens with a video viewer before finishing. Other
 * tests cover a content Uri that resolves to no file and the play button's toggle, including that
 * the periodic update stops on pause and on destroy.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.elmelix.appstechstudio.ah.nnvideoeditor.Host;
import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Cut a video between the two range values. */
@RunWith(RobolectricTestRunner.class)
public class VideoCutTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void trimWritesTheChosenRangeAndOpensIt() throws Exception {
        // A 6-second clip, so fractions of the bar map to seconds as fraction times 6.
        File video = Host.video("cut-me.mp4", 6);
        Au_VideoCut cut = open(video).get();
        VideoView videoView = cut.findViewById(R.id.videoView);
        RangeSeekBar<?> bar = cut.findViewById(R.id.rangeSeekbar);
        // Left thumb to 1.5 s and right thumb to 4.5 s, a 3-second range.
        drag(bar, 0, 1.5 / 6);
        drag(bar, 1, 4.5 / 6);
        assertEquals(4000, videoView.getCurrentPosition());

        cut.findViewById(R.id.trimButton).performClick();
        Host.waitUntil(cut::isFinishing);
        // The cut keeps the input's file name inside VideoEditorMwa.
        File output = new File(Environment.getExternalStorageDirectory(), "VideoEditorMwa/cut-me.mp4");
        // 4.5 minus 1.5 gives about 3 seconds, within 0.5.
        assertEquals(3.0, Host.duration(output), 0.5);
        Intent view = shadowOf(cut).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(Uri.fromFile(output), view.getData());

        // Cutting the same video again replaces the first cut.
        Au_VideoCut again = open(video).get();
        // With no drag the range is the whole 6 seconds, written under the same name.
        again.findViewById(R.id.trimButton).performClick();
        Host.waitUntil(again::isFinishing);
        assertEquals(6.0, Host.duration(output), 0.5);
    }

    @Test
    public void trimOfAVideoWithNoFileSaysSoAndStays() {
        // A content Uri with no file behind it, so the trim cannot find a path.
        Au_VideoCut cut = Robolectric.buildActivity(Au_VideoCut.class,
                new Intent().putExtra("VideoUri", "content://media/external/video/media/7")).setup().get();
        cut.findViewById(R.id.trimButton).performClick();
        assertEquals("Cannot retrieve selected video", ShadowToast.getTextOfLatestToast());
        assertFalse(cut.isFinishing());
    }

    @Test
    public void playAndPauseFollowThePlayer() throws Exception {
        ActivityController<Au_VideoCut> screen = open(Host.video("play-me.mp4", 3));
        Au_VideoCut cut = screen.get();
        VideoView videoView = cut.findViewById(R.id.videoView);
        // The one button toggles: the first tap plays, the second pauses.
        cut.findViewById(R.id.btnPlay).performClick();
        assertTrue(videoView.isPlaying());
        cut.findViewById(R.id.btnPlay).performClick();
        assertFalse(videoView.isPlaying());
        // The seek bar's loop ends with a pause, and with the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        cut.findViewById(R.id.btnPlay).performClick();
        // Playback runs again so that destroying the screen, not a pause, has to end the loop.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The cut screen as the tool menu opens it, its player prepared. */
    private static ActivityController<Au_VideoCut> open(File video) throws Exception {
        ActivityController<Au_VideoCut> screen = Robolectric.buildActivity(Au_VideoCut.class,
                new Intent().putExtra("VideoUri", Uri.fromFile(video).toString())).setup();
        Host.prepare(screen.get().findViewById(R.id.videoView));
        return screen;
    }

    /** Drags one thumb (0 the left, 1 the right) from where it stands to a fraction of the bar, as a finger would. */
    private static void drag(RangeSeekBar<?> bar, int thumb, double to) {
        // The bar's padding is private, so it is read by reflection; the usable track is the width
        // less padding on both sides.
        float padding = ReflectionHelpers.getField(bar, "padding");
        float width = bar.getWidth() - 2 * padding;
        // Thumb 0 starts at the track's left end and thumb 1 at its right end, where a fresh bar
        // places them.
        float from = padding + thumb * width;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press must land on the thumb for the bar to take it, then a move to the target and a
        // release there.
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, padding + (float) to * width, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, padding + (float) to * width, y, 0));
    }
}
