package com.elmelix.appstechstudio.ah.nnvideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: the device is this machine (its ABI, its ffmpeg at
 * filesDir/ffmpeg), the media shadows learn what ffprobe reads from real files, and the picker
 * results come back through the activity's shadow.
 */
public final class Host {
    private Host() {
    }

    public static void setUp() throws IOException {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", System.getProperty("os.arch"));
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // FFmpeg's first getInstance runs "flags &= FLAG_DEBUGGABLE" on the shared ApplicationInfo,
        // which would leave the package uninstalled for Robolectric: make it now, then restore them.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        int flags = info.flags;
        FFmpeg.getInstance(RuntimeEnvironment.getApplication());
        info.flags = flags;
        Path link = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("ffmpeg");
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get("/usr/bin/ffmpeg"));
    }

    /** A 640x360 test pattern fading in from black, with a sine tone, made by the host's ffmpeg in external storage. */
    public static File video(String name, int seconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-vf", "fade=in:d=" + seconds, "-c:v", "mpeg4", "-c:a", "aac",
                file.getPath());
        int ms = (int) (duration(file) * 1000);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), info);
        return file;
    }

    public static double duration(File file) throws Exception {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    /** ffprobe's values of the given entries (e.g. "stream=codec_type"), one a line. */
    public static String probe(File file, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", file.getPath()).trim();
    }

    /** A signalstats value (e.g. "YAVG") of the first frame that the filter gives from the video. */
    public static double frameStat(File video, String filter, String key) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-f", "lavfi", "-i", "movie=" + video.getPath() + "," + filter + ",signalstats",
                "-show_entries", "frame_tags=lavfi.signalstats." + key, "-read_intervals", "%+#1", "-of", "default=nw=1:nk=1").trim());
    }

    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            fail(Arrays.toString(command) + ": " + out);
        }
        return out;
    }

    /** What the real VideoView does once its player is ready: it knows the duration (as video() told the player) and calls onPrepared. */
    public static void prepare(VideoView view) throws Exception {
        ShadowVideoView shadow = shadowOf(view);
        String path = shadow.getVideoPath() != null ? shadow.getVideoPath() : Uri.parse(shadow.getVideoURIString()).getPath();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadow.setDuration(player.getDuration());
        shadow.getOnPreparedListener().onPrepared(player);
    }

    /** Answers the activity's last picker with the file, as the picker app would. */
    public static Intent pick(Activity activity, int requestCode, File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker started", request);
        assertEquals("picker request", requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file == null ? null : Uri.fromFile(file)));
        return request.intent;
    }

    /** Runs the main looper until the condition holds; ffmpeg's callbacks arrive there. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                FFmpeg.getInstance(RuntimeEnvironment.getApplication()).killRunningProcesses();
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
