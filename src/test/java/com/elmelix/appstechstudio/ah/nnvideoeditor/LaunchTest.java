/*
 * Asks the package manager for this package's MAIN/LAUNCHER activities and builds and sets up each
 * one. It walks each decor view, depth first, to gather the text of every shown non-empty
 * TextView. It prints every label with its texts, then checks the names of the screens and a few
 * control texts. A TreeMap keeps the simple names sorted, so the key list compares the same
 * whatever order the activities resolve in.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: resolves the manifest's launcher activities, starts each and prints its label and the
 * text of its visible controls (README: the start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherScreensStartAndShowTheirControls() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.elmelix.appstechstudio.ah.nnvideoeditor");
        Map<String, List<String>> screens = new TreeMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            // The explicit intent keeps the launcher action and category, so each activity starts
            // as it would from the launcher.
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // asSubclass throws if the resolved class is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            List<String> controls = new ArrayList<>();
            collectText(activity.getWindow().getDecorView(), controls);
            // The key is the name after the last dot, so two activities with the same simple name
            // would overwrite each other.
            screens.put(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1), controls);
            System.out.println(info.loadLabel(pm) + " (" + info.activityInfo.name + "): " + controls);
        }
        // Exactly these four launcher screens must exist.
        assertEquals("[Au_ActivityVideoList, Au_ConverterActivity, Au_GifMaker, Au_VIdToAudConvert]", screens.keySet().toString());
        assertTrue(screens.get("Au_ActivityVideoList").contains("Select Video"));
        // ".mp4" and "hd480" are expected to be spinner entries that are shown as TextViews inside
        // the spinners.
        assertTrue(screens.get("Au_ConverterActivity").containsAll(List.of("Browse", "Convert", ".mp4", "hd480")));
        assertTrue(screens.get("Au_VIdToAudConvert").containsAll(List.of("Browse", "Convert to Audio", ".mp3")));
        assertTrue(screens.get("Au_GifMaker").contains("GIF Maker"));
    }

    private static void collectText(View view, List<String> out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, which sets the order of the collected texts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
