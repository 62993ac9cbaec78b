/*
 * Runs each tool of Au_VideoEditingActivity under Robolectric on a clip made by Host, then
 * inspects the written file with Host's probe helpers. Most tests follow one path: open builds the
 * editor from the video path and tool extras and prepares its player, select sets a spinner and
 * lets the main looper deliver the choice, and export taps the menu action, waits for the editor
 * to finish and reads the output path from the player intent. The checks are on output size,
 * duration, codec and average frame values.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.elmelix.appstechstudio.ah.nnvideoeditor.Host;
import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.constants.ToolIds;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The editor's tools, each run from its menu action on a real video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * A fresh 4-second clip for each test, made in setUp.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Granted before any test opens the editor.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        video = Host.video("clip.mp4", 4);
    }

    @Test
    public void rotateWritesAnMp4AtTheChosenQualityAndPlaysIt() throws Exception {
        Au_VideoEditingActivity editor = open(ToolIds.ROTATE_VIDEO, video);
        // The second entry of the rotate spinner; the size check below expects 852 by 480 for it.
        select(editor, R.id.spRotateDigree, 1);
        File output = export(editor);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "VideoEditor"), output.getParentFile());
        // The probe prints width and height on separate lines, hence the newline.
        assertEquals("852\n480", size(output));
        // Duration is compared within 0.2 seconds of the 4-second input.
        assertEquals(4.0, Host.duration(output), 0.2);
    }

    @Test
    public void extractAudioWritesAnMp3AndOpensIt() throws Exception {
        Au_VideoEditingActivity editor = open(ToolIds.EXTRACT_AUDIO, video);
        // This tool does not close the editor, so the test waits for the started viewer instead of
        // for finishing.
        shadowOf(editor).clickMenuItem(R.id.menu_item);
        Host.waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        File output = new File(view.getData().getPath());
        assertEquals("mp3", Host.probe(output, "stream=codec_name"));
        assertEquals(4.0, Host.duration(output), 0.2);
    }

    @Test
    public void captureSavesTheFrameAtThePlayerPositionAndOpensItFromTheGrid() throws Exception {
        Au_VideoEditingActivity editor = open(ToolIds.CAPTURE_FRAME, video);
        // For this tool the menu action reads Capture.
        assertEquals("Capture", editor.mMenuItem.getTitle().toString());
        File frame = new File(video.getParent(), "at1s.png");
        // Decodes the frame at 1 second with ffmpeg as the expected image.
        Host.run("ffmpeg", "-v", "error", "-ss", "1", "-i", video.getPath(), "-frames:v", "1", frame.getPath());
        Bitmap expected = BitmapFactory.decodeFile(frame.getPath());
        // The shadow retriever is told that time 1,000,000 microseconds (1 s) gives this bitmap;
        // seeking to a quarter of the 4-second clip puts the player at 1 s, so a capture at the
        // player position asks for exactly this frame.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1_000_000, expected);
        seek(editor, 0.25f);

        shadowOf(editor).clickMenuItem(R.id.menu_item);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "VideoEditor").listFiles((dir, name) -> name.matches("IMG\\d+\\.png"));
        assertEquals(1, saved.length);
        assertTrue(expected.sameAs(BitmapFactory.decodeFile(saved[0].getPath())));
        // Capturing keeps the editor open so more frames can be taken.
        assertFalse(editor.isFinishing());

        GridView grid = editor.findViewById(R.id.gridview);
        // Lets the grid lay out the new cell before the first child is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).performClick();
        Intent zoom = shadowOf(editor).getNextStartedActivity();
        assertEquals(AU_ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(saved[0].getPath(), zoom.getStringExtra("EXTRA_IMAGE_PATH"));
    }

    @Test
    public void compressWritesTheChosenSize() throws Exception {
        Au_VideoEditingActivity editor = open(ToolIds.COMPRESS_VIDEO, video);
        // The first quality entry is expected to give 320 by 240.
        select(editor, R.id.spQuality, 0);
        assertEquals("320\n240", size(export(editor)));
    }

    @Test
    public void reverseWritesTheVideoBackwards() throws Exception {
        File output = export(open(ToolIds.REVERSE_VIDEO, video));
        assertEquals(4.0, Host.duration(output), 0.2);
        // the input fades in from black, so backwards it starts bright and ends dark
        assertTrue(Host.frameStat(output, "null", "YAVG") > Host.frameStat(output, "reverse", "YAVG") + 50);
    }

    @Test
    public void watermarkOverlaysTheCroppedImageAtTheChosenCorner() throws Exception {
        File image = new File(video.getParent(), "logo.png");
        // A solid red 200 by 100 image to use as the watermark.
        Host.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=red:size=200x100", "-frames:v", "1", image.getPath());
        Au_VideoEditingActivity editor = open(ToolIds.WATERMARK, video);
        // The export action stays hidden until a watermark image is chosen.
        assertFalse(editor.mMenuItem.isVisible());
        editor.findViewById(R.id.WaterMarkBtn).performClick();
        Host.pick(editor, 99, image);
        Dialog crop = ShadowDialog.getLatestDialog();
        // Rotates in the crop dialog and confirms; the result is stored as tmp.jpg and expected to
        // be 100 by 100.
        crop.findViewById(R.id.rotate).performClick();
        crop.findViewById(R.id.ok).performClick();
        assertTrue(editor.mMenuItem.isVisible());
        Bitmap saved = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "VideoEditor/tmp.jpg").getPath());
        assertEquals(100, saved.getWidth());
        assertEquals(100, saved.getHeight());

        select(editor, R.id.spWaterMark, 4);
        File output = export(editor);
        // red is V near 240 in YUV; the overlay is 100x100 at 10 px from the 640x360 input's corner
        assertTrue(Host.frameStat(output, "scale=640:360,crop=60:60:550:270", "VAVG") > 200);
        // Worked numbers: the overlay spans x 530 to 630 and y 250 to 350, so the crop at x 550 to
        // 610, y 270 to 330 lies inside it; this crop is the same box at the bottom-left, where no
        // red is expected.
        assertTrue(Host.frameStat(output, "scale=640:360,crop=60:60:30:270", "VAVG") < 200);
    }

    @Test
    public void joinAppendsTheSecondVideoOnceItIsPicked() throws Exception {
        Au_VideoEditingActivity editor = open(ToolIds.JOIN_VIDEO, video);
        // The export action appears only after the second video is picked.
        assertFalse(editor.mMenuItem.isVisible());
        pickSecond(editor);
        assertTrue(editor.mMenuItem.isVisible());
        // Two 4-second clips joined give about 8 seconds, within 0.3.
        assertEquals(8.0, Host.duration(export(editor)), 0.3);
    }

    @Test
    public void doubleSpeedHalvesTheLength() throws Exception {
        Au_VideoEditingActivity editor = open(ToolIds.VIDEO_SPEED, video);
        // The third speed entry doubles speed, so 4 seconds become 2.
        select(editor, R.id.spVideoSpeed, 2);
        assertEquals(2.0, Host.duration(export(editor)), 0.2);
    }

    @Test
    public void sideBySideBlackAndWhiteConvertAndFadeWriteTheChosenSize() throws Exception {
        // A 12-second clip for the three single-input tools; the assertion message names the tool
        // that failed.
        File longClip = Host.video("long.mp4", 12);
        for (String tool : new String[]{ToolIds.BLACK_AND_WHITE, ToolIds.CONVERT_VIDEO, ToolIds.FADE_IN_OUT}) {
            Au_VideoEditingActivity editor = open(tool, longClip);
            select(editor, R.id.spQuality, 0);
            assertEquals(tool, "320\n240", size(export(editor)));
        }
        Au_VideoEditingActivity editor = open(ToolIds.SIDE_BY_SIDE, video);
        pickSecond(editor);
        // The third quality entry is expected to give 1280 by 720.
        select(editor, R.id.spQuality, 2);
        assertEquals("1280\n720", size(export(editor)));
    }

    @Test
    public void previewPlaysPausesAndSeeks() throws Exception {
        // The controller is kept so the test can later drive the screen through pause, stop and
        // destroy.
        ActivityController<Au_VideoEditingActivity> screen = screen(ToolIds.CONVERT_VIDEO, video);
        Au_VideoEditingActivity editor = screen.get();
        VideoView player = editor.findViewById(R.id.videoview);
        View play = editor.findViewById(R.id.btnPlay);
        View pause = editor.findViewById(R.id.btnPasue);
        // The right label shows the 4-second length as hours, minutes and seconds.
        assertEquals("00:00:04", ((TextView) editor.findViewById(R.id.tvRightSeek)).getText().toString());
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // The seek bar's loop ends with a pause, and with the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        seek(editor, 0.75f);
        // 0.75 of the 4000 ms clip is 3000 ms.
        assertEquals(3000, player.getCurrentPosition());
        assertEquals("00:00:03", ((TextView) editor.findViewById(R.id.tvLeftSeek)).getText().toString());
        play.performClick();
        // Playback is restarted first so that destroying the screen, not a pause, has to end the
        // loop.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void timesReadHoursMinutesSeconds() {
        // 3,725,000 ms is 3600 + 120 + 5 seconds, so 1 h 2 min 5 s, padded to two digits when the
        // flag is true.
        assertEquals("01:02:05", Au_VideoEditingActivity.getTimeForTrackFormat(3_725_000, true));
        // Without the flag only the seconds are padded: 125,000 ms gives 0:2:05.
        assertEquals("0:2:05", Au_VideoEditingActivity.getTimeForTrackFormat(125_000, false));
    }

    @Test
    public void failedRunDismissesTheProgressAndSaysSo() throws Exception {
        File broken = new File(video.getParent(), "broken.mp4");
        // Text bytes that no decoder accepts, so the tool's run fails.
        Files.write(broken.toPath(), "not a video".getBytes());
        // Built without preparing its player, since only the failure path is under test.
        Au_VideoEditingActivity editor = Robolectric.buildActivity(Au_VideoEditingActivity.class, new Intent()
                .putExtra("EXTRA_VIDEO_PATH", broken.getPath()).putExtra("EXTRA_TOOL_REQUEST", ToolIds.COMPRESS_VIDEO)).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog is shown at the tap and the test waits for the failed run to hide
        // it.
        Host.waitUntil(() -> !progress.isShowing());
        assertEquals("Processing failed please try again..", ShadowToast.getTextOfLatestToast());
        // A failed run leaves the editor open for another try.
        assertFalse(editor.isFinishing());
    }

    private static Au_VideoEditingActivity open(String tool, File video) throws Exception {
        return screen(tool, video).get();
    }

    /**
     * setup takes the screen through create, start and resume before the player is prepared.
     */
    private static ActivityController<Au_VideoEditingActivity> screen(String tool, File video) throws Exception {
        ActivityController<Au_VideoEditingActivity> screen = Robolectric.buildActivity(Au_VideoEditingActivity.class, new Intent()
                .putExtra("EXTRA_VIDEO_PATH", video.getPath()).putExtra("EXTRA_TOOL_REQUEST", tool)).setup();
        Host.prepare(screen.get().findViewById(R.id.videoview));
        return screen;
    }

    /**
     * The spinner reports its new selection through the main looper, so the looper is idled before
     * the test goes on.
     */
    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The second video answers request code 1.
     */
    private static void pickSecond(Au_VideoEditingActivity editor) throws Exception {
        editor.findViewById(R.id.btnSelectVideo).performClick();
        Host.pick(editor, 1, Host.video("second.mp4", 4));
    }

    /** A finger on the seek bar at the fraction of its length. */
    private static void seek(Activity activity, float fraction) {
        SeekBar bar = activity.findViewById(R.id.seekBarMy);
        // The track starts after the left padding; for example fraction 0.25 of a 4-second clip
        // lands at 1 second.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // A press and a release 50 ms later at the same point, as a tap on the bar.
        bar.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** Taps the menu action and waits for the editor to hand its export to the player and close. */
    private static File export(Au_VideoEditingActivity editor) throws InterruptedException {
        shadowOf(editor).clickMenuItem(R.id.menu_item);
        // The work runs off the test thread, so the test polls until the editor finishes.
        Host.waitUntil(editor::isFinishing);
        Intent player = shadowOf(editor).getNextStartedActivity();
        assertEquals(Au_ActivityVideoView.class.getName(), player.getComponent().getClassName());
        return new File(player.getStringExtra("EXTRA_VIDEO_PATH"));
    }

    /**
     * Width and height on separate lines.
     */
    private static String size(File video) throws Exception {
        return Host.probe(video, "stream=width,height");
    }
}
