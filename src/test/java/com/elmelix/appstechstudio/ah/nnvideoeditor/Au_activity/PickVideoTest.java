/*
 * Drives the pick flow of Au_ActivityVideoList and Au_ToolsActivity under Robolectric: storage
 * permission requests and their rationale dialog, the video chooser, and the intent each button
 * starts. Host.pick answers a pick with a given file, or with none for null, and the tests then
 * read the next started activity to check its component and extras. Permission requests show up as
 * started activities with the request action, which the last test uses to prove nothing else
 * opened.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.elmelix.appstechstudio.ah.nnvideoeditor.Host;
import com.elmelix.appstechstudio.ah.nnvideoeditor.R;
import com.elmelix.appstechstudio.ah.nnvideoeditor.constants.ToolIds;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pick a video, open the tool menu, choose a tool and open the editor or the cut screen. */
@RunWith(RobolectricTestRunner.class)
public class PickVideoTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The action of the system screen Robolectric records when permissions are requested.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private File video;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // A 2-second clip is enough, since no test here plays or edits it.
        video = Host.video("clip.mp4", 2);
    }

    @Test
    public void pickedVideoOpensTheToolMenu() {
        Au_ActivityVideoList list = Robolectric.setupActivity(Au_ActivityVideoList.class);
        list.findViewById(R.id.selectVideo).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        // With the permission not yet granted, the tap asks for read access alone, with request
        // code 101.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{READ}, request.requestedPermissions);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(list).getNextStartedActivityForResult().intent.getAction());

        // Once granted, the same tap opens the chooser instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        list.findViewById(R.id.selectVideo).performClick();
        Intent chooser = Host.pick(list, 1, video);
        assertEquals("video/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Intent tools = shadowOf(list).getNextStartedActivity();
        assertEquals(Au_ToolsActivity.class.getName(), tools.getComponent().getClassName());
        assertEquals(video.getPath(), tools.getStringExtra("EXTRA_VIDEO_PATH"));

        list.findViewById(R.id.selectVideo).performClick();
        // A pick that returns no video is reported with a toast.
        Host.pick(list, 1, null);
        assertEquals("Cannot retrieve selected video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rationaleDialogAsksOnlyAfterOk() {
        // With a rationale due, the tap shows a dialog first and asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        Au_ActivityVideoList list = Robolectric.setupActivity(Au_ActivityVideoList.class);
        list.findViewById(R.id.selectVideo).performClick();
        assertNull(shadowOf(list).getLastRequestedPermission());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request follows the OK through the main looper, hence the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, shadowOf(list).getLastRequestedPermission().requestCode);
    }

    @Test
    public void eachToolButtonOpensTheEditorWithItsTool() {
        // Both permissions are granted so every button goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE);
        Au_ToolsActivity tools = Robolectric.setupActivity(Au_ToolsActivity.class);
        // Parallel arrays: buttons[i] is expected to open the editor with toolIds[i]; the quality
        // button maps to compress.
        int[] buttons = {R.id.rotateVideoBtn, R.id.ExtractSoundBtn, R.id.ExtractPictureBtn, R.id.ReverseVideoBtn,
                R.id.WaterMarkBtn, R.id.Join2filesBtn, R.id.IncreaseVideoAndAudioSpeedBtn, R.id.VideoQualityBtn};
        String[] toolIds = {ToolIds.ROTATE_VIDEO, ToolIds.EXTRACT_AUDIO, ToolIds.CAPTURE_FRAME, ToolIds.REVERSE_VIDEO,
                ToolIds.WATERMARK, ToolIds.JOIN_VIDEO, ToolIds.VIDEO_SPEED, ToolIds.COMPRESS_VIDEO};
        for (int i = 0; i < buttons.length; i++) {
            tools.findViewById(buttons[i]).performClick();
            Host.pick(tools, 1, video);
            Intent editor = shadowOf(tools).getNextStartedActivity();
            assertEquals(Au_VideoEditingActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(video.getPath(), editor.getStringExtra("EXTRA_VIDEO_PATH"));
            assertEquals(toolIds[i], editor.getStringExtra("EXTRA_TOOL_REQUEST"));
        }

        tools.findViewById(R.id.VideoCut).performClick();
        // The cut screen uses request code 10 and gets the picked video as a file Uri string under
        // VideoUri, not as a path.
        Host.pick(tools, 10, video);
        Intent cut = shadowOf(tools).getNextStartedActivity();
        assertEquals(Au_VideoCut.class.getName(), cut.getComponent().getClassName());
        assertEquals("file://" + video.getPath(), cut.getStringExtra("VideoUri"));

        // Of several videos picked at once, the first is taken.
        tools.findViewById(R.id.rotateVideoBtn).performClick();
        ClipData two = ClipData.newRawUri("", Uri.fromFile(video));
        two.addItem(new ClipData.Item(Uri.fromFile(new File(video.getParent(), "other.mp4"))));
        Intent picked = new Intent();
        picked.setClipData(two);
        // Delivers the two-item ClipData with no data Uri as an OK result to the pending pick; the
        // expected path is the first item's.
        shadowOf(tools).receiveResult(shadowOf(tools).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals(video.getPath(), shadowOf(tools).getNextStartedActivity().getStringExtra("EXTRA_VIDEO_PATH"));
    }

    @Test
    public void deniedPermissionsOpenNothing() {
        Au_ToolsActivity tools = Robolectric.setupActivity(Au_ToolsActivity.class);
        int denied = PackageManager.PERMISSION_DENIED;
        tools.findViewById(R.id.rotateVideoBtn).performClick();
        // Rotate asks with request code 0 and the cut button below with code 1.
        assertEquals(0, shadowOf(tools).getLastRequestedPermission().requestCode);
        // Read granted but write denied is still a denial.
        tools.onRequestPermissionsResult(0, new String[]{READ, WRITE}, new int[]{PackageManager.PERMISSION_GRANTED, denied});
        tools.findViewById(R.id.VideoCut).performClick();
        assertEquals(1, shadowOf(tools).getLastRequestedPermission().requestCode);
        tools.onRequestPermissionsResult(1, new String[]{READ, WRITE}, new int[]{denied, denied});
        Intent started;
        // Every started intent must be a permission request, so neither the picker nor any screen
        // opened.
        while ((started = shadowOf(tools).getNextStartedActivity()) != null) {
            assertEquals(REQUEST_PERMISSIONS, started.getAction());
        }
    }
}
