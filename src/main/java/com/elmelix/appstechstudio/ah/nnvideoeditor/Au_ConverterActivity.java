/*
 * Lets the user pick a video, shows its name and size, and converts it with the FFmpeg wrapper
 * into a chosen container extension and frame size in an AUConverted folder on external storage.
 * The browse button goes through checkPermissions, which may request storage access, and then
 * openFilePicker; onActivityResult stores the chosen path in selectedPath. The convert button
 * reads selectedPath, the spinner-backed extension and resolution fields and outputDir at click
 * time, builds the ffmpeg arguments and hands them to runConversion. Its callbacks update
 * progressLayout, progressBar and savedPathText, and the play button opens whatever path
 * savedPathText holds. onCreate must set outputDir and fileNameText before any of these listeners
 * can fire.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elmelix.appstechstudio.ah.nnvideoeditor.util.UriPathUtil;
import com.elmelix.appstechstudio.ah.nnvideoeditor.util.MessageUtil;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Au_ConverterActivity extends AppCompatActivity {


    Button browseButton, convertButton, playButton;
    TextView fileNameText;
    /**
     * Stays null until a pick resolves to an existing file; the convert button checks it before
     * building a command.
     */
    String selectedPath;
    Spinner typeSpinner, resolutionSpinner;
    /**
     * Given defaults in initViews and then overwritten by the spinner listeners; they are read
     * only when convert is clicked, so the latest choice wins.
     */
    String extension, resolution;
    LinearLayout savedPathLayout, progressLayout;
    TextView savedPathText, durationText;
    TextView progressWaitText;
    ProgressBar progressBar;
    /**
     * Ends with a slash, so appending baseName and extension yields a file directly inside this
     * folder.
     */
    String outputDir;
    String baseName;

    /**
     * Chooses the unit from the size's magnitude and divides by the matching power of 1024,
     * passing one double to that unit's format resource. For example, 1536 bytes is not below 1024
     * but is below 1,048,576, so the KiB format gets 1536 / 1024.0 = 1.5. A 5,368,709,120-byte
     * file reaches the last branch and gets 5.0. The byte branch casts to double so that every
     * format string receives the same argument type.
     */
    private String formatFileSize(long size, Context context) {
        String hrFileSize;
        if (size < 1024) {
            hrFileSize = context.getString(R.string.app_size_b);
            hrFileSize = String.format(hrFileSize, (double) size);
        } else if (size < Math.pow(1024, 2)) {
            hrFileSize = context.getString(R.string.app_size_kib);
            hrFileSize = String.format(hrFileSize, size / 1024.0);
        } else if (size < Math.pow(1024, 3)) {
            hrFileSize = context.getString(R.string.app_size_mib);
            hrFileSize =
                    String.format(hrFileSize, size / Math.pow(1024, 2));
        } else {
            hrFileSize = context.getString(R.string.app_size_gib);
            hrFileSize =
                    String.format(hrFileSize, size / Math.pow(1024, 3));
        }
        return hrFileSize;
    }

    /**
     * Shown when execute refuses a second command; Yes acts on the running instance only after its
     * isFFmpegCommandRunning() check passes, and No just dismisses.
     */
    private void showRunningDialog(final FFmpeg process) {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }
        alertDialog.setTitle("Process already running")
                .setMessage("process is already ruuning do you want to close it ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (process.isFFmpegCommandRunning()) {
                            process.killRunningProcesses();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Runs one ffmpeg command asynchronously and maps its callbacks onto the progress views. The
     * last element of cmd must be the output path, because onSuccess shows it. If another command
     * is already running, execute throws and a dialog offers to stop that command instead.
     */
    private void runConversion(final String[] cmd) {
        final FFmpeg ffmpeg = FFmpeg.getInstance(this);
        ffmpeg.isFFmpegCommandRunning();

        try {
            // One formatter is built per run and reused by every progress callback of that run;
            // the date pattern lets an elapsed time of day be parsed as an offset from the epoch.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    progressLayout.setVisibility(View.VISIBLE);
                    progressWaitText.setText("Please Wait ...");
                }

                @Override
                public void onFailure(String s) {
                    Log.i("failure", "FAilure: " + s);
                    // onFinish compares against this exact text to decide whether to overwrite it,
                    // so changing the wording here means changing that check as well.
                    progressWaitText.setText("Failed");
                }

                @Override
                public void onProgress(String s) {
                    Log.i("progress", "onProgress: " + s);
                    // ffmpeg reports the elapsed position as "time=HH:mm:ss.SSS bitrate=..."
                    int indexStart = s.indexOf("time=");
                    int indexEnd = s.indexOf(" bitrate");

                    // Lines without both markers, such as header or summary lines, are skipped, so
                    // the bar only moves on real progress reports.
                    if (indexStart != -1 && indexEnd != -1) {
                        // Skips the five characters of "time=", so the substring starts at the
                        // hours digits.
                        indexStart += 5;
                        s = s.substring(indexStart, indexEnd);
                        if (!s.isEmpty()) {
                            Date date = null;
                            try {
                                // Parsing in UTC makes getTime() equal the elapsed milliseconds.
                                // For example, "time=00:01:05.500 bitrate=..." yields
                                // "00:01:05.500", which parses to 65,500; with a max of 120,000
                                // for a two-minute input, the bar shows about 55%.
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                date = sdf.parse("1970-01-01 " + s);
                                progressBar.setProgress((int) date.getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Runs after onFailure too, which keeps its text; otherwise max is reset to 100
                    // so the bar ends full whatever the media duration was.
                    if (!"Failed".contentEquals(progressWaitText.getText())) {
                        progressBar.setMax(100);
                        progressBar.setProgress(100);
                        progressWaitText.setText("Completed");
                    }
                }

                @Override
                public void onSuccess(String s) {
                    savedPathLayout.setVisibility(View.VISIBLE);
                    // The output path is the command's last argument, built at click time; the play
                    // button reads its target back from this text.
                    savedPathText.setText(cmd[cmd.length - 1]);
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    progressWaitText.setText("Completed");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The dialog is posted to the UI thread so that it is built there whatever thread
            // reaches this handler.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRunningDialog(ffmpeg);
                }
            });
        }
    }

    /**
     * Looks up the views and attaches the spinner and button listeners; it needs setContentView to
     * have run first, because every lookup targets that layout.
     */
    private void initViews() {

                progressWaitText = (TextView) findViewById(R.id.progressWait_TV);
                durationText = (TextView) findViewById(R.id.duratioTV);
                progressLayout = (LinearLayout) findViewById(R.id.layout_progress);
                savedPathText = (TextView) findViewById(R.id.savedPath);
                savedPathLayout = (LinearLayout) findViewById(R.id.layout_saved_path);
                progressBar = (ProgressBar) findViewById(R.id.progressBarVideo);
                typeSpinner = (Spinner) findViewById(R.id.typeSpinner);

                // The spinner shows these strings, and a selected position indexes back into the
                // same array, so order and length must stay in step with the adapter.
                final String[] extensions = {".mov", ".mkv", ".flv", ".mp4", ".avi", ".mpeg"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, extensions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                typeSpinner.setAdapter(adapter);
                // The spinner is set to index 3 and the field is assigned directly too, so
                // extension is ".mp4" even before any selection callback arrives.
                typeSpinner.setSelection(3);
                extension = extensions[3];
                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        extension = extensions[position];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                resolutionSpinner = (Spinner) findViewById(R.id.resolutionSpinner);

                // Each entry goes to ffmpeg's -s option exactly as written; ffmpeg accepts both
                // named sizes and WxH strings. The default, index 2, is "hd480".
                final String[] resolutions = {"hd1080", "hd720", "hd480", "640x480", "320x240", "1024x768", "1600x1200", "2048x1536", "1280x720"};
                ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resolutions);
                resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                resolutionSpinner.setAdapter(resolutionAdapter);
                resolutionSpinner.setSelection(2);
                resolution = resolutions[2];
                resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        resolution = resolutions[i];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                convertButton = (Button) findViewById(R.id.startConverting);
                convertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a selection a toast is shown; a stored path whose file has since
                        // vanished does nothing at all.
                        if (selectedPath != null) {
                            File file = new File(selectedPath);
                            if (file.exists()) {
                                // getDuration() is in milliseconds and becomes the bar's max,
                                // matching the parsed "time=" values; a file the platform player
                                // cannot open still converts, with no progress shown until it ends.
                                MediaPlayer durationPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(file));
                                int duration = 0;
                                if (durationPlayer != null) {
                                    duration = durationPlayer.getDuration();
                                    durationPlayer.release();
                                }

                                // A duration of 0 gives a zero max, so progress updates have no
                                // visible effect until onSuccess sets max and progress to 100.
                                progressBar.setMax(duration);
                                // Strips the folder and the last extension, so "clip.avi" becomes
                                // "clip" and the output becomes outputDir + "clip" + ".mp4" with
                                // the default type.
                                baseName = org.apache.commons.io.FilenameUtils.getBaseName(file.getName());
                                // Audio is copied unchanged with -c:a copy, while video is
                                // re-encoded at the chosen size; ffmpeg picks the output format
                                // from the extension.
                                // -y replaces an earlier output of the same name. The folder is made
                                // here too, as storage may not have been granted at creation.
                                new File(outputDir).mkdirs();
                                // Argument order matters to ffmpeg: options placed before -i apply
                                // to the input, so -y comes first and the codec and size options
                                // sit between the input and the output path.
                                String[] cmdList = {"-y", "-i", selectedPath, "-c:a", "copy", "-s",resolution, outputDir + baseName + extension};
                                runConversion(cmdList);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Please select a file ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                playButton = (Button) findViewById(R.id.playSaved);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The target is read back from the displayed text, so it is only
                        // meaningful once onSuccess has filled it with the output path.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(savedPathText.getText().toString())));
                        intent.setDataAndType(Uri.fromFile(new File(savedPathText.getText().toString())), "video/*");
                        startActivity(intent);
                    }
                });

    }

    /**
     * Opens the picker straight away only when both storage permissions are already held.
     * Otherwise, on Android 6.0 and above, it asks for both with request code 0 and leaves
     * onRequestPermissionsResult to continue; below that version no request is made.
     */
    private void checkPermissions() {
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readPermission == PackageManager.PERMISSION_GRANTED &&
                writePermission == PackageManager.PERMISSION_GRANTED) {
            openFilePicker();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    /**
     * Builds a chooser for picking videos. A standard GET_CONTENT intent is always offered, and
     * when the custom PICK_DATA action resolves on the device, that action leads the chooser and
     * GET_CONTENT is added as an extra option.
     */
    private void openFilePicker() {
        Intent intentGET = new Intent(Intent.ACTION_GET_CONTENT);
        intentGET.setType("video/*");
        intentGET.addCategory(Intent.CATEGORY_OPENABLE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Multiple selection is allowed on API 18 and above, so the result may arrive as clip
            // data rather than a single data URI; UriPathUtil.getPickedUri is what turns either
            // form into one Uri.
            intentGET.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent intentPICK;
        intentPICK = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        intentPICK.putExtra("CONTENT_TYPE", "video/*");
        intentPICK.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        if (getPackageManager().resolveActivity(intentPICK, 0) != null) {
            chooserIntent = Intent.createChooser(intentPICK, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentGET});
        } else {
            chooserIntent = Intent.createChooser(intentGET, "Open file");
        }

        try {
            // Request code 1 is sent, but onActivityResult only checks resultCode, so any
            // successful result is treated as a pick.
            startActivityForResult(chooserIntent, 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            Uri uri = UriPathUtil.getPickedUri(data);
            if (uri != null) {
                File file = new File(UriPathUtil.getPathFromUri(this, uri));
                if (file.exists()) {
                    fileNameText.setText(file.getName());
                    selectedPath = file.getAbsolutePath();
                    // durationText receives the formatted file size here, not a play time.
                    durationText.setText(formatFileSize(file.length(), this));

                }
            } else {
                MessageUtil.showMessage(this, "Cannot retrieve selected video");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converter);
                // These views are bound before initViews because the browse listener and
                // onActivityResult rely on them, while initViews binds the rest.
                browseButton = (Button) findViewById(R.id.browseButton);
                fileNameText = (TextView) findViewById(R.id.selected_file_name);

                AdView mAdView = (AdView) findViewById(R.id.bannerAd);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);

                // The folder is created early when possible; if storage is not yet granted, mkdirs
                // may fail silently and the convert click tries again.
                outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AUConverted/";
                File dir = new File(outputDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Hides the previous result as soon as a new pick starts, so the play button
                // cannot point at an earlier output while a new file is chosen.
                browseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkPermissions();
                        savedPathLayout.setVisibility(View.GONE);
                    }
                });

                // Called last, after outputDir is set, because the convert listener reads that
                // field.
                initViews();
            }

            @Override
            public void onRequestPermissionsResult(int requestCode,
                                                   String permissions[],
                                                   int[] grantResults) {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                }
            }

            @Override
            protected void onResume() {
                super.onResume();

    }
}
