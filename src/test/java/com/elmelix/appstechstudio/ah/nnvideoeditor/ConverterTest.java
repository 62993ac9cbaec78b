/*
 * Drives the video converter and the video-to-audio screen end to end. Each test picks holiday.mp4
 * through the shadowed picker and taps convert. It then runs the main looper until ffmpeg's
 * callback changes the progress label, and checks the output with ffprobe. setUp grants the
 * storage permissions and makes a new 2-second clip before every test. pick must follow a browse
 * click, because Host.pick expects a started activity-for-result with request code 1.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Convert a video to another container and size, or to audio. */
@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    private File video;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        video = Host.video("holiday.mp4", 2);
    }

    @Test
    public void convertsToTheChosenTypeAndSize() throws Exception {
        Au_ConverterActivity converter = Robolectric.setupActivity(Au_ConverterActivity.class);
        converter.findViewById(R.id.startConverting).performClick();
        // Tapping convert before any file is picked only shows a toast.
        assertEquals("Please select a file ", ShadowToast.getTextOfLatestToast());

        pick(converter);
        assertEquals("holiday.mp4", text(converter, R.id.selected_file_name));
        // The expected label repeats formatFileSize's KiB branch. String.format uses the default
        // locale, as the app's label presumably does.
        assertEquals(String.format("%.1f KiB", video.length() / 1024.0), text(converter, R.id.duratioTV));
        ((Spinner) converter.findViewById(R.id.typeSpinner)).setSelection(1);
        ((Spinner) converter.findViewById(R.id.resolutionSpinner)).setSelection(4);
        // The output folder is gone when the convert tap comes, as when storage was not yet granted at start.
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "AUConverted"));
        // The conversion must create the AUConverted folder again itself.
        File output = convert(converter, R.id.startConverting);

        // Type index 1 gives .mkv, and the output keeps the input's base name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AUConverted/holiday.mkv"), output);
        // Resolution index 4 gives 320x240, which ffprobe prints as width and height on separate
        // lines.
        assertEquals("320\n240", Host.probe(output, "stream=width,height"));
        // probe prints one codec a line, so element 1 is the second stream, the sound.
        assertEquals("aac", Host.probe(output, "stream=codec_name").split("\n")[1]);
        converter.findViewById(R.id.playSaved).performClick();
        Intent play = shadowOf(converter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(output), play.getData());

        // The same file to the same type again replaces the first output.
        assertEquals(output, convert(converter, R.id.startConverting));
    }

    @Test
    public void convertsWhatThePlayerCannotOpenAndShowsAFailure() throws Exception {
        // Registering an IOException for the file's Uri makes any MediaPlayer that opens that Uri
        // fail, and conversion must still work.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)), new IOException("unsupported"));
        Au_ConverterActivity converter = Robolectric.setupActivity(Au_ConverterActivity.class);
        pick(converter);
        // The default type writes .mp4 with the input's name, but in the AUConverted folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AUConverted/holiday.mp4"), convert(converter, R.id.startConverting));

        // MPEG-PS cannot hold the AAC sound that is copied, so ffmpeg fails.
        ((Spinner) converter.findViewById(R.id.typeSpinner)).setSelection(5);
        // Waiting only for the label to leave "Please Wait ..." also covers the failure case.
        converter.findViewById(R.id.startConverting).performClick();
        Host.waitUntil(() -> !text(converter, R.id.progressWait_TV).equals("Please Wait ..."));
        assertEquals("Failed", text(converter, R.id.progressWait_TV));
    }

    @Test
    public void extractsTheSoundToTheChosenType() throws Exception {
        Au_VIdToAudConvert converter = Robolectric.setupActivity(Au_VIdToAudConvert.class);
        pick(converter);
        ((Spinner) converter.findViewById(R.id.typeSpinner)).setSelection(1);
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "AUConverted"));
        // The failure is registered after the pick, so only calls made after the pick meet it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)), new IOException("unsupported"));
        File output = convert(converter, R.id.startConvertingAudio);

        // Sound goes to the Audio subfolder, and type index 1 gives .m4a.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AUConverted/Audio/holiday.m4a"), output);
        // A single output line means the file holds exactly one stream, and it is audio.
        assertEquals("audio", Host.probe(output, "stream=codec_type"));
        converter.findViewById(R.id.playSaved).performClick();
        Intent play = shadowOf(converter).getNextStartedActivity();
        assertEquals(Uri.fromFile(output), play.getData());
        assertEquals("audio/*", play.getType());
    }

    @Test
    public void fileSizesUseTheLargestUnitBelowTheSize() {
        Au_ConverterActivity converter = Robolectric.setupActivity(Au_ConverterActivity.class);
        // 1023 stays in bytes. 1048575 / 1024 is 1023.999, which is shown as "1024.0 KiB" because
        // the unit is picked before rounding. 3 << 30 is exactly 3 GiB.
        long[] sizes = {1023, 1024, 1536, 1024 * 1024 - 1, 1024 * 1024, 3L << 30};
        String[] shown = {"1023.0 B", "1.0 KiB", "1.5 KiB", "1024.0 KiB", "1.0 MiB", "3.0 GiB"};
        for (int i = 0; i < sizes.length; i++) {
            // formatFileSize is called by reflection with a long and a Context as its parameters.
            assertEquals(shown[i], ReflectionHelpers.callInstanceMethod(converter, "formatFileSize",
                    ReflectionHelpers.ClassParameter.from(long.class, sizes[i]),
                    ReflectionHelpers.ClassParameter.from(android.content.Context.class, converter)));
        }
    }

    private void pick(Activity converter) {
        converter.findViewById(R.id.browseButton).performClick();
        // Answers the picker that the browse click started, with RESULT_OK and the clip's file
        // Uri.
        Host.pick(converter, 1, video);
    }

    /** Taps convert and waits for the end; returns the file that the saved path names. */
    private static File convert(Activity converter, int convertButton) throws InterruptedException {
        converter.findViewById(convertButton).performClick();
        // waitUntil idles the main looper every 20 ms. After 120 s it kills ffmpeg and fails the
        // test.
        Host.waitUntil(() -> !text(converter, R.id.progressWait_TV).equals("Please Wait ..."));
        assertEquals("Completed", text(converter, R.id.progressWait_TV));
        // The saved-path row becomes visible only on success, and its text names the output.
        assertEquals(View.VISIBLE, converter.findViewById(R.id.layout_saved_path).getVisibility());
        File output = new File(text(converter, R.id.savedPath));
        // A missing file also has length 0, so this checks that the output exists and is
        // non-empty.
        assertFalse(output.length() == 0);
        return output;
    }

    private static String text(Activity activity, int id) {
        // Throws a ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
