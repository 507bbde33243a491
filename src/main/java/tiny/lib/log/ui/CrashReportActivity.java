/*
 * Shows a crash or debug-log report dialog and lets the user mail the report with packed
 * attachments. On a fresh start onCreate reads the intent extras and cancels the crash
 * notification. onResume then starts CrashDataCollectorAsyncTask, which builds the report on a
 * background thread into shared fields (mCrashLogText, mCrashStreams, mStreamsBaseDir). It reads
 * the crash file, zips the internal log, logcat and extra files into a per-run cache directory,
 * and deletes the source crash files. Only after that is CrashDialog created and shown. On
 * recreation the saved Bundle restores the finished report, so collection is skipped and the
 * dialog is reshown at once.
 */
package tiny.lib.log.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

import tiny.lib.log.L;
import tiny.lib.misc.app.ExDialogs;
import tiny.lib.misc.io.IteratorReader;
import tiny.lib.misc.ui.LPH;
import tiny.lib.misc.utils.ResourceUtils;

/**
 * Its button callback (onClick) receives the DialogInterface.BUTTON_* constant that CrashDialog
 * stores as each button's tag.
 */
public class CrashReportActivity extends Activity implements DialogInterface.OnClickListener {
    public CrashReportActivity() {
    }

    /**
     * Resource names looked up through ResourceUtils.getNamedResourceString in emailReport, with
     * the gs defaults passed as fallbacks, to choose the recipient and the subject.
     */
    public static final String RES_REPORT_EMAIL = "log_appcrash_report_email";
    public static final String RES_REPORT_EMAIL_SUBJ = "log_appcrash_report_email_subject";
    /**
     * Bundle keys; the other keys ("crash_fatal", "no_desc", "streams_dir") are literals shared
     * between the intent extras and the saved state.
     */
    private static final String BUNDLE_STREAMS = "streams";
    private static final String BUNDLE_DESCRIPTION = "descr";
    private static final String BUNDLE_TEXTLOG = "log";

    /**
     * Stays null until createCrashDialog runs, either on restore in onCreate or after collection
     * in onPostExecute, so every helper that touches it checks for null first.
     */
    private CrashDialog crashDialog;

    /**
     * Selects the fatal or non-fatal title and message; a description field is offered only when
     * this is false.
     */
    private boolean mIsFatal;
    /**
     * Set only from the intent and never saved, so after a restore it is null and no collection or
     * crash-file deletion runs again.
     */
    private String mCrashFile;
    private String mCrashDir;
    private boolean mNoDesc;
    /**
     * Null means there is nothing to report and the activity finishes; on a fresh start "" is a
     * placeholder until buildCrashData replaces it.
     */
    private String mCrashLogText;
    /**
     * Holds the extra attachment URIs from the intent until collection, then the zip URIs actually
     * attached to the mail.
     */
    private ArrayList<Uri> mCrashStreams;
    /**
     * Per-run timestamped directory that holds the attachments; onClick's Close branch deletes it.
     */
    private File mStreamsBaseDir;
    /**
     * Set true only on the restore path; after a fresh collection the non-null mCollectorAsyncTask
     * is what prevents a second run.
     */
    private boolean mDataCollected;
    private CrashDataCollectorAsyncTask mCollectorAsyncTask;

    /**
     * English fallback texts keyed by resource name; the entries with %s are formatted with the
     * application label.
     */
    private static final HashMap<String, String> stringsDefaults = new HashMap<>();


    static {
        stringsDefaults.put("lib_log_crashdialog_title_appcrash", "%s crashed");
        stringsDefaults.put("lib_log_crashdialog_title_appcrash_non_fatal", "%s debug log");
        stringsDefaults.put("lib_log_crashdialog_message_appcrash", "Sorry, but %s was crashed.");
        stringsDefaults.put("lib_log_crashdialog_message_appcrash_non_fatal", "%s want to send the debug log.");

        stringsDefaults.put("lib_log_crashdialog_button_close", "Close");
        stringsDefaults.put("lib_log_crashdialog_button_view_report", "View report");
        stringsDefaults.put("lib_log_crashdialog_button_send_report", "Send report");
        stringsDefaults.put("lib_log_crashdialog_collecting_message", "Gathering data, please wait");
        stringsDefaults.put("lib_log_appcrash_text_wtf", "WTF!");
        stringsDefaults.put("lib_log_appcrash_default_email", "noreply");
        stringsDefaults.put("lib_log_appcrash_email_chooser_title", "Which email program to use");
        stringsDefaults.put("lib_log_appcrash_mail_subj_text", "Error report for %s");

        stringsDefaults.put("lib_log_notify_ticker_message", "%s crashed");
        stringsDefaults.put("lib_log_notify_content_message", "I have crashed, select to send report");
        stringsDefaults.put("lib_log_crashdialog_description_hint", "Describe the problem please");
        stringsDefaults.put("lib_log_crashdialog_description_missing", "Description of the problem required!");
    }


    /**
     * Lookup order: the default from stringsDefaults, otherwise the key itself, is passed as the
     * fallback to ResourceUtils.getCachedResourceString, and a null result falls back to the key
     * again. For example "lib_log_crashdialog_button_close" yields "Close" unless the resource
     * lookup returns something else, and an unknown key with no resource comes back as the key
     * itself.
     */
    String gs(@NotNull final String key) {
        String ret = stringsDefaults.get(key);
        if (ret == null) {
            ret = key;
        }
        ret = ResourceUtils.getCachedResourceString(this, key, ret);
        if (ret == null) {
            ret = key;
        }
        return ret;
    }

    /**
     * Two paths: a saved state means the report was already built, while an intent start only
     * records what to collect and leaves the work to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataCollected = false;
        if (savedInstanceState != null) {
            // The report text and streams restored here are the processed results (built text, zip
            // URIs), not the raw intent extras.
            mIsFatal = savedInstanceState.getBoolean("crash_fatal", true);
            mNoDesc = savedInstanceState.getBoolean("no_desc", false);
            mCrashLogText = savedInstanceState.getString(BUNDLE_TEXTLOG);
            mCrashStreams = savedInstanceState.getParcelableArrayList(BUNDLE_STREAMS);
            final String streamsDir = savedInstanceState.getString("streams_dir");
            if (streamsDir != null) {
                mStreamsBaseDir = new File(streamsDir);
            }
            String descr = savedInstanceState.getString(BUNDLE_DESCRIPTION);

            // The dialog must exist before the saved description can be written into its EditText.
            createCrashDialog(this);
            if (descr != null && !TextUtils.isEmpty(descr)) {
                crashDialog.etDescription.setText(descr);
            }
            // Marks collection as done so onResume does not start CrashDataCollectorAsyncTask
            // again.
            mDataCollected = true;
            crashDialog.show();
        } else {
            final Intent intent = getIntent();
            mIsFatal = intent.getBooleanExtra("crash_fatal", true);
            mCrashFile = intent.getStringExtra("crash_file");
            mCrashDir = intent.getStringExtra("crash_dir");
            mNoDesc = intent.getBooleanExtra("no_desc", false);
            mCrashStreams = intent.getParcelableArrayListExtra("crash_streams");

            L.e("crash file=%s", mCrashFile);

            // -1 is the "no notification" default; only non-negative ids are cancelled.
            final int notificationId = intent.getIntExtra("crash_notify_id", -1);
            if (notificationId >= 0) {
                removeNotification(this, notificationId);
            }

            // Without a crash_file extra mCrashLogText stays null, and the check below finishes
            // the activity immediately.
            if (mCrashFile != null) {
                mCrashLogText = "";
            }
        }
        // Also covers a restore whose saved report text was null.
        if (mCrashLogText == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs at most once per instance; the task reference blocks a restart when the activity is
        // resumed again during or after collection.
        if (!mDataCollected && mCollectorAsyncTask == null) {
            mCollectorAsyncTask = new CrashDataCollectorAsyncTask();
            mCollectorAsyncTask.execute();
        }
    }

    /**
     * Runs on the background thread. If no directory can be created, the "" placeholder from
     * onCreate stays and the result is still true, so the dialog shows with an empty report.
     */
    private boolean buildCrashData() {
        mStreamsBaseDir = getCrashLogExternalDir();
        if (mStreamsBaseDir != null) {
            L.d("Streams basedir=%s", mStreamsBaseDir.getAbsolutePath());
            // With the internal-storage fallback the path lies under /data/, so each directory up
            // to the package directory is made world-traversable, letting other apps reach the
            // attachments.
            if (mStreamsBaseDir.getAbsolutePath().startsWith("/data/")) {
                setReadable(mStreamsBaseDir, getPackageName());
            }
            mCrashLogText = getCrashFileContents();
        }
        // Runs whether or not reading succeeded, so the crash file's directory and L's crash log
        // directory are emptied after the first collection.
        deleteFiles();
        return mCrashLogText != null;
    }

    /**
     * Cancels the notification that launched this screen, using the id passed in crash_notify_id.
     */
    private void removeNotification(final Context context, final int notifyId) {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notifyId);
    }

    /**
     * Saves the built report rather than mCrashFile, since the source files were already deleted
     * by buildCrashData; the typed description is saved too so it survives recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("crash_fatal", mIsFatal);
        outState.putBoolean("no_desc", mNoDesc);
        if (mStreamsBaseDir != null) {
            outState.putString("streams_dir", mStreamsBaseDir.getAbsolutePath());
        }
        outState.putString(BUNDLE_TEXTLOG, mCrashLogText);
        outState.putParcelableArrayList(BUNDLE_STREAMS, mCrashStreams);
        outState.putString(BUNDLE_DESCRIPTION, getDescription());
        super.onSaveInstanceState(outState);
    }

    /**
     * Reached through CrashDialog's clickListener, so the dialog is not dismissed automatically
     * and each branch decides whether the activity ends.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean finish = false;
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Close discards the attachment directory, since nothing will send it.
            deleteExternalFiles();
            finish = true;
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            // Send finishes only when the chooser was started; a too-short description leaves the
            // dialog open.
            if (emailReport(this)) {
                finish = true;
            }
        } else if (which == DialogInterface.BUTTON_NEUTRAL && crashDialog != null && crashDialog.tvMessage != null) {
            if (crashDialog.btnNeutral != null) {
                crashDialog.btnNeutral.setVisibility(View.GONE);
            }
            final TextView tv = crashDialog.tvMessage;
            // Small 8dip text with horizontal scrolling keeps long log lines unwrapped.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            tv.setHorizontallyScrolling(true);
            tv.setText(mCrashLogText != null ? mCrashLogText : gs("lib_log_appcrash_text_wtf"));
            tv.setVisibility(View.VISIBLE);
        }

        if (finish) {
            finish();
        }
    }

    /**
     * Dismisses the dialog before finishing; CrashDialog.onStop also calls finish, so this can be
     * entered more than once, and any exception from dismiss is ignored.
     */
    @Override
    public void finish() {
        try {
            if (crashDialog != null && crashDialog.isShowing()) {
                crashDialog.dismiss();
            }
        } catch (Exception ignore) {
        }
        super.finish();
    }

    /**
     * Returns true only after the chooser activity was started.
     */
    @SuppressWarnings("UnusedReturnValue")
    private boolean emailReport(final Context context) {
        boolean sent = false;
        if (context != null && mCrashLogText != null) {
            // The description is required only while its field is visible and must be at least 5
            // characters after trimming: "crash" passes, while "bug" shows an alert and returns
            // false.
            if (isDescriptionVisible() && getDescription().trim().length() < 5) {
                L.d("DESCR: '%s'", getDescription());
                final ExDialogs.ExAlertDialog dlg = new ExDialogs.ExAlertDialog(this, true);
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, gs("lib_log_crashdialog_button_close"));
                dlg.setMessage(gs("lib_log_crashdialog_description_missing"));
                dlg.show();
            } else {
                // Holds the application label, not the package name; it is the %s in the subject.
                final String packageName = getApplicationInfo().loadLabel(getPackageManager()).toString();

                // The type starts as message/rfc822 and switches to multipart/mixed below when
                // attachments are present.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");

                String s = mCrashLogText;
                if (isDescriptionVisible()) {
                    // The user's description goes before the report, e.g. "DESCR: app
                    // froze\n\n<report>".
                    s = "DESCR: " + getDescription() + "\n\n" + mCrashLogText;
                }

                emailIntent.putExtra(Intent.EXTRA_TEXT, s);

                // Attaches the URIs from mCrashStreams, which after collection are the generated
                // zip files.
                if (mCrashStreams != null && mCrashStreams.size() > 0) {
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mCrashStreams);
                    emailIntent.setType("multipart/mixed");
                    if (L.isLogD) {
                        for (Uri u : mCrashStreams) {
                            L.d("crash attached stream %s", u.toString());
                        }
                    }
                }

                // The recipient comes from the log_appcrash_report_email resource, with the gs
                // default "noreply" as fallback.
                emailIntent.putExtra(
                        android.content.Intent.EXTRA_EMAIL,
                        new String[]{
                                ResourceUtils.getNamedResourceString(context, RES_REPORT_EMAIL, gs("lib_log_appcrash_default_email"))
                        }
                );

                // Default subject, e.g. "Error report for MyApp"; the resource-based subject is
                // given the label as its format argument as well.
                final String defaultSubject = String.format(gs("lib_log_appcrash_mail_subj_text"), packageName);
                emailIntent.putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        ResourceUtils.getNamedResourceString(context, RES_REPORT_EMAIL_SUBJ, defaultSubject, packageName)
                );

                emailIntent = Intent.createChooser(emailIntent, gs("lib_log_appcrash_email_chooser_title"));
                if (emailIntent != null) {
                    // FLAG_ACTIVITY_NEW_TASK is added so the chooser does not depend on this
                    // activity, which finishes right after.
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(emailIntent);
                    sent = true;
                }
            }
        }
        return sent;
    }

    /**
     * The same visibility that createCrashDialog sets decides whether emailReport checks and
     * prepends the description.
     */
    private boolean isDescriptionVisible() {
        return (crashDialog != null && crashDialog.descriptionGroup.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns "" when the dialog or its text is absent, so callers can trim and measure it without
     * null checks.
     */
    private String getDescription() {
        String s = "";
        if (crashDialog != null && crashDialog.etDescription != null) {
            final Editable ed = crashDialog.etDescription.getText();
            s = ed == null ? "" : ed.toString();
        }
        return s;
    }

    /**
     * Deletes depth first: files directly, subdirectories recursively and then the emptied
     * subdirectory. The starting directory itself is kept, and only a file passed in is deleted.
     */
    private void deleteRecursive(final File baseDirOrFile) {
        if (baseDirOrFile != null && baseDirOrFile.exists()) {
            if (baseDirOrFile.isFile()) {
                baseDirOrFile.delete();
            } else {
                for (final File f : baseDirOrFile.listFiles()) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory() && !(".".equals(f.getName()) || "..".equals(f.getName()))) {
                        deleteRecursive(f);
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Empties the directory that held the crash file and L's crash log directory; the report and
     * its attachments were already built from them.
     */
    private void deleteFiles() {
        deleteRecursive(new File(mCrashFile).getParentFile());
        deleteRecursive(L.getCrashLogDir());
    }

    /**
     * Deletes the run directory's contents and then the directory itself, which deleteRecursive
     * leaves in place.
     */
    private void deleteExternalFiles() {
        if (mStreamsBaseDir != null) {
            deleteRecursive(mStreamsBaseDir);
            mStreamsBaseDir.delete();
        }
    }

    /**
     * Uses Android/data/<package>/cache/crash_log on mounted external storage, otherwise
     * data/<package>/cache/crash_log under the data directory. It clears earlier runs there, then
     * creates a subdirectory named after the current time in hex (e.g. 255 ms gives "ff"). It
     * returns null if that directory cannot be made.
     */
    private File getCrashLogExternalDir() {
        File baseDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final String s = "Android/data/" + getPackageName() + "/cache/crash_log";
            baseDir = new File(Environment.getExternalStorageDirectory(), s);
        } else {
            baseDir = new File(Environment.getDataDirectory(), "data/" + getPackageName() + "/cache/crash_log");
        }
        final String time = Long.toHexString(System.currentTimeMillis());
        deleteRecursive(baseDir);

        baseDir = new File(baseDir, time);
        if (!baseDir.exists() && !baseDir.mkdirs()) {
            L.e("Can't create streams directory %s", baseDir.getAbsolutePath());
            baseDir = null;
        }
        return baseDir;
    }

    /**
     * The copy overloads return the number of bytes copied, or -1 when opening, reading or writing
     * failed.
     */
    private static long copyStreamToStream(File in, File out) {
        L.d("Copy stream %s => %s", in.getAbsolutePath(), out.getAbsolutePath());
        long ret;
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(in);
            ret = copyStreamToStream(new BufferedInputStream(inStream), out);
        } catch (Exception e) {
            L.e("Error reading from stream", e);
            ret = -1;
        }
        if (inStream != null) try {
            inStream.close();
        } catch (IOException ignore) {
        }
        return ret;
    }

    /**
     * Opens the file and writes it as one zip entry named fn, closing only the file afterwards.
     */
    private static long copyStreamToStream(File in, ZipOutputStream zip, String fn) {
        L.d("Copy stream %s => zip(%s)", in.getAbsolutePath(), fn);
        long ret;
        FileInputStream inStream = null;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            inStream = new FileInputStream(in);
            ret = copyStreamToStream(new BufferedInputStream(inStream), zip, fn);
        } catch (Exception e) {
            L.e("Error reading from stream", e);
            ret = -1;
        }
        if (inStream != null) try {
            inStream.close();
        } catch (IOException ignore) {
        }
        return ret;
    }

    /**
     * Writes one entry into a zip that stays open for more entries. The BufferedOutputStream
     * wrapper is flushed by the core copy but not closed, because closing it would close the zip.
     */
    private static long copyStreamToStream(InputStream in, ZipOutputStream zip, String fn) {
        L.d("Copy stream XX => zip(%s)", fn);
        long ret;
        try {
            zip.putNextEntry(new ZipEntry(fn));
            ret = copyStreamToStream(in, new BufferedOutputStream(zip));
            zip.closeEntry();
        } catch (Exception e) {
            L.e("Error writing to stream", e);
            ret = -1;
        }
        return ret;
    }

    /**
     * A target name ending in ".zip" produces an archive with one entry named without that suffix,
     * so logint.txt.zip holds logint.txt; any other name gets a plain copy.
     */
    private static long copyStreamToStream(InputStream in, File out) {
        L.d("Copy stream XX => %s", out.getAbsolutePath());
        long ret;
        final boolean needZip = out.getName().endsWith(".zip");
        FileOutputStream outStream = null;
        ZipOutputStream zip = null;
        try {
            outStream = new FileOutputStream(out);
            if (needZip) {
                zip = new ZipOutputStream(outStream);
                zip.putNextEntry(new ZipEntry(Pattern.compile("\\.zip$").matcher(out.getName()).replaceAll("")));
                ret = copyStreamToStream(in, new BufferedOutputStream(zip));
                zip.closeEntry();
            } else {
                ret = copyStreamToStream(in, new BufferedOutputStream(outStream));
            }
        } catch (Exception e) {
            L.e("Error writing to stream", e);
            ret = -1;
        }
        // The zip is closed before the file stream so the archive's trailing directory is written
        // first.
        if (zip != null) try {
            zip.close();
        } catch (IOException ignore) {
        }
        if (outStream != null) try {
            outStream.close();
        } catch (IOException ignore) {
        }
        return ret;
    }

    /**
     * Core loop with a 1024-byte buffer that stops on the first read returning zero or less. The
     * final flush pushes buffered bytes into the wrapped target before callers close the zip
     * entry, and an exception discards the partial count as -1.
     */
    private static long copyStreamToStream(InputStream in, OutputStream out) {
        long ret = 0;
        try {
            final byte buf[] = new byte[1024];
            while (true) {
                int readBytes = in.read(buf);
                if (readBytes > 0) {
                    out.write(buf, 0, readBytes);
                    ret += readBytes;
                } else {
                    break;
                }
            }
            out.flush();
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Makes a directory world-traversable or a file world-readable; it does nothing below
     * GINGERBREAD (API 9), where these File methods are unavailable.
     */
    private static void setReadable(File path) {
        if (path != null && path.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (path.isDirectory()) {
                path.setExecutable(true, false);
            } else {
                path.setReadable(true, false);
            }
        }
    }

    /**
     * Walks from path up through its parents, applying the same permissions, and stops after the
     * component whose name equals stopName case-insensitively, or at the root. For
     * .../com.x/cache/crash_log/ff with stopName "com.x" it marks ff, crash_log, cache and com.x.
     */
    private static void setReadable(File path, String stopName) {
        if (path != null && path.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (stopName != null) {
                stopName = stopName.toLowerCase();
            }
            while (path != null && path.exists()) {
                if (path.isDirectory()) {
                    path.setExecutable(true, false);
                } else {
                    path.setReadable(true, false);
                }
                if (stopName != null && stopName.equals(path.getName().toLowerCase())) {
                    break;
                }
                path = path.getParentFile();
            }
        }
    }

    /**
     * Splits the crash file into three parts. Header lines up to and including "======Internal
     * log:" are copied as is, following lines up to "======Logcat log:" form the internal log, and
     * the remainder is streamed to logcat.txt. It returns the report text, or null on any failure,
     * which makes buildCrashData return false.
     */
    private String getCrashFileContents() {
        String ret = null;
        if (mCrashFile != null) {

            FileInputStream fileInputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(mCrashFile);
                inputStreamReader = new InputStreamReader(fileInputStream);
                bufferedReader = new BufferedReader(inputStreamReader);

                final ArrayList<String> internalLog = new ArrayList<>();
                final StringBuilder sb = new StringBuilder();
                while (true) {
                    String cLine = bufferedReader.readLine();
                    // The Logcat marker line is consumed here, so the rest of the reader starts
                    // with the first logcat line.
                    if (cLine == null || cLine.equals("======Logcat log:")) {
                        break;
                    } else if (internalLog.isEmpty()) {
                        sb.append(cLine).append("\n");
                        // The "" entry acts both as a flag that the internal section began and as
                        // its first element, so from here on lines go to the list.
                        if (cLine.equals("======Internal log:")) {
                            internalLog.add("");
                        }
                    } else {
                        internalLog.add(cLine + "\n");
                    }
                }
                // More than 20 entries keep the first 10 and last 10 with "..." between. For size
                // 25 the intervals are [0,10) and [15,25), and entry 0 is the "" placeholder. The
                // full list still goes into logint.txt.
                if (!internalLog.isEmpty()) {
                    sb.append(internalLog.get(0)).append("\n");
                    final int size = internalLog.size();
                    int copyIntervals[];
                    if (size > 20) {
                        copyIntervals = new int[]{0, 10, size - 10, size};
                    } else {
                        copyIntervals = new int[]{0, size};
                    }
                    for (int i = 0; i < copyIntervals.length; i += 2) {
                        if (i > 0) {
                            sb.append("...\n");
                        }
                        for (int j = copyIntervals[i]; j < copyIntervals[i + 1]; j++) {
                            sb.append(internalLog.get(j));
                        }
                    }
                }
                // logcat
                File logcatFile = new File(mStreamsBaseDir, "logcat.txt");

                // A logcat copy under 5 bytes, including -1 on error, is treated as empty and
                // removed.
                if (copyStreamToStream(new ReaderAsInputStream(bufferedReader), logcatFile) < 5) {
                    logcatFile.delete();
                    logcatFile = null;
                }

                // pack to dump.zip
                final ArrayList<SourceStream> processStreams = new ArrayList<>();
                // Sources in order: the untruncated internal log as logint.txt, logcat.txt, then
                // each extra stream URI read as a local file path.
                if (!internalLog.isEmpty())
                    processStreams.add(new SourceStream("logint.txt", internalLog));
                if (logcatFile != null) processStreams.add(new SourceStream(logcatFile));
                if (mCrashStreams != null) {
                    for (final Uri u : mCrashStreams) {
                        // hack: 'file:' -> ''
                        processStreams.add(new SourceStream(new File(u.getSchemeSpecificPart())));
                    }
                }

                // Everything is first packed into a single dump.zip, which is attached only when
                // at least one entry received more than 4 bytes.
                final ArrayList<Uri> attachStreams = new ArrayList<>();
                boolean zipFailed = false;
                int filesInZip = 0;
                File dumpFile = null;
                ZipOutputStream zip = null;
                try {
                    dumpFile = new File(mStreamsBaseDir, "dump.zip");
                    zip = new ZipOutputStream(new FileOutputStream(dumpFile));
                    for (final SourceStream src : processStreams) {
                        if (src.addToStream(zip))
                            filesInZip++;
                    }
                    if (filesInZip > 0)
                        attachStreams.add(Uri.fromFile(dumpFile));
                } catch (IOException ignore) {
                    zipFailed = true;
                } finally {
                    if (zip != null) try {
                        zip.close();
                    } catch (Exception ignore) {
                    }
                }
                // If creating or writing dump.zip threw, each source is instead compressed into
                // its own <name>.zip in the run directory.
                if (zipFailed) {
                    dumpFile.delete();
                    for (final SourceStream src : processStreams) {
                        final File dst = src.compress(mStreamsBaseDir);
                        if (dst != null) {
                            attachStreams.add(Uri.fromFile(dst));
                        }
                    }
                }

                // logcat.txt is deleted because its content now lives inside a zip.
                if (logcatFile != null) logcatFile.delete();

                // The zips are made world-readable so the chosen mail app can open them.
                for (final Uri u : attachStreams) {
                    setReadable(new File(u.getPath()));
                }
                // The original stream URIs are replaced; only the generated zips are sent.
                mCrashStreams = attachStreams;

                // Lists attachment names in the report body, e.g. " - dump.zip".
                if (!attachStreams.isEmpty()) {
                    sb.append("\n").append("Attaches:").append("\n");
                    for (final Uri uri : attachStreams) {
                        final String name = new File(uri.getPath()).getName();
                        sb.append(" - ").append(name).append("\n");
                    }
                }

                ret = sb.toString();
            } catch (Exception e) {
                //noinspection UnusedAssignment
                ret = null;
            } finally {
                try {
                    if (bufferedReader != null)
                        bufferedReader.close();
                    if (bufferedReader != null)
                        inputStreamReader.close();
                    if (bufferedReader != null)
                        fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }


    /**
     * Formats the title and message with the application label, e.g. "MyApp crashed" or "MyApp
     * debug log". The dialog is not cancelable, and the description row is shown only for
     * non-fatal reports without no_desc.
     */
    private void createCrashDialog(Activity activity) {
        final String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        final String resId = mIsFatal ? "lib_log_crashdialog_title_appcrash" : "lib_log_crashdialog_title_appcrash_non_fatal";
        final String title = String.format(gs(resId), appName);
        crashDialog = new CrashDialog(activity);
        crashDialog.setTitle(title);
        crashDialog.setButtonsListener(this);
        crashDialog.setButton(DialogInterface.BUTTON_NEGATIVE, gs("lib_log_crashdialog_button_close"));
        crashDialog.setButton(DialogInterface.BUTTON_NEUTRAL, gs("lib_log_crashdialog_button_view_report"));
        crashDialog.setButton(DialogInterface.BUTTON_POSITIVE, gs("lib_log_crashdialog_button_send_report"));
        crashDialog.setCancelable(false);
        final String msgId = mIsFatal ? "lib_log_crashdialog_message_appcrash" : "lib_log_crashdialog_message_appcrash_non_fatal";
        final String msgText = String.format(gs(msgId), appName);
        // An empty formatted message hides the message view instead of showing a blank area.
        if (msgText != null && msgText.trim().length() > 0) {
            crashDialog.tvMessage.setText(msgText);
            crashDialog.tvMessage.setVisibility(View.VISIBLE);
        } else {
            crashDialog.tvMessage.setVisibility(View.GONE);
        }
        if (!mIsFatal && !mNoDesc) {
            crashDialog.descriptionGroup.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Alert dialog with its own content: a scrolling message, a hidden description row and its own
     * neutral Button in the content view. onStart routes all buttons through clickListener,
     * replacing the buttons' previous listeners.
     */
    class CrashDialog extends ExDialogs.ExAlertDialog {

        private static final int THEME_DEVICE_DEFAULT_DARK = 4;
        private DialogInterface.OnClickListener mButtonsListener;

        /**
         * Passes the BUTTON_* constant stored in the view's tag to mButtonsListener, or simply
         * dismisses when no listener was set.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonsListener == null) {
                    dismiss();
                } else {
                    final int which = ((Integer) v.getTag());
                    mButtonsListener.onClick(CrashDialog.this, which);
                }
            }
        };


        /**
         * Package-visible so the activity can fill the message, read the description and hide the
         * neutral button.
         */
        LinearLayout root;
        TextView tvMessage;
        LinearLayout descriptionGroup;
        EditText etDescription;
        Button btnNeutral;

        /**
         * Builds the layout in code. At density 2.0, dp6 is 12px and dp8 is 16px. The ScrollView
         * gets weight 1 so the message takes the space left above the description and the button.
         */
        public CrashDialog(Context context) {
            super(context, true);

            final Context dialogContext = getContext();
            root = new LinearLayout(dialogContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(LPH.linearFP().get());

            ScrollView scrollView = new ScrollView(dialogContext);
            final DisplayMetrics dm = dialogContext.getResources().getDisplayMetrics();
            int dp6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
            int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
            root.addView(scrollView, ((LPH.LPHLinear) LPH.linear(LPH.FP, LPH.FP).setWeight(1).setMargins(0, dp6, 0, dp6)).get());

            tvMessage = new TextView(dialogContext);
            //noinspection deprecation
            tvMessage.setTextAppearance(dialogContext, android.R.style.TextAppearance_Medium);
            tvMessage.setPadding(dp8, dp6, dp8, dp6);
            scrollView.addView(tvMessage, LPH.linear(LPH.FP, LPH.WC).get());

            descriptionGroup = new LinearLayout(dialogContext);
            descriptionGroup.setVisibility(View.GONE);
            root.addView(descriptionGroup, LPH.linear(LPH.FP, LPH.WC).get());

            etDescription = new EditText(dialogContext);
            etDescription.setMaxLines(5);
            etDescription.setMinLines(3);
            etDescription.setGravity(Gravity.TOP);
            etDescription.setHint(gs("lib_log_crashdialog_description_hint"));
            descriptionGroup.addView(etDescription, ((LPH.LPHLinear) LPH.linear(LPH.FP, LPH.WC).setMargins(dp6, 0, dp6, 0)).get());

            btnNeutral = new Button(dialogContext);
            btnNeutral.setSingleLine();
            root.addView(btnNeutral, ((LPH.LPHLinear) LPH.linear(LPH.FP, LPH.WC).setMargins(dp6, 0, dp6, 0)).get());

            setView(root);
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keyboard stays hidden at first, and the window resizes when it opens so the
            // description field stays reachable.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        /**
         * Returning the custom neutral button lets onStart's loop tag and wire it like the others.
         */
        @Override
        public Button getButton(int whichButton) {
            if (whichButton == BUTTON_NEUTRAL) {
                return btnNeutral;
            } else {
                return super.getButton(whichButton);
            }
        }


        public void setButtonsListener(OnClickListener listener) {
            this.mButtonsListener = listener;
        }


        /**
         * The neutral button only gets its text here, and the other two are created with a null
         * listener; every click handler is attached in onStart.
         */
        @Override
        public void setButton(int whichButton, CharSequence text) {
            if (whichButton == BUTTON_NEUTRAL) {
                btnNeutral.setText(text);
            } else {
                super.setButton(whichButton, text, (OnClickListener) null);
            }
        }


        /**
         * Runs after the base class has created its buttons. Each existing button is tagged with
         * its BUTTON_* constant and given clickListener, and missing buttons are skipped.
         */
        @Override
        protected void onStart() {
            super.onStart();
            final int[] buttons = new int[]{BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE};
            for (int id : buttons) {
                final Button btn = getButton(id);
                if (btn != null) {
                    btn.setTag(id);
                    btn.setOnClickListener(clickListener);
                }
            }
        }

        /**
         * Stopping the dialog, for example through dismiss, always finishes the activity, so the
         * two end together.
         */
        @Override
        protected void onStop() {
            super.onStop();
            CrashReportActivity.this.finish();
        }

    }

    /**
     * Shows a non-cancelable progress dialog while buildCrashData runs off the UI thread, then
     * either shows the crash dialog or finishes the activity.
     */
    class CrashDataCollectorAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgress = new ProgressDialog(CrashReportActivity.this, ExDialogs.ExAlertDialog.defaultThemeDark);
            mProgress.setMessage(gs("lib_log_crashdialog_collecting_message"));
            mProgress.setCancelable(false);
            mProgress.show();
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // A 500 ms pause before and after collection keeps the progress dialog visible for at
            // least about one second.
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
            final boolean ret = buildCrashData();
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // Exceptions while showing the dialog or finishing are ignored, and the progress
            // dialog is closed in either case.
            if (res != null && res) {
                try {
                    createCrashDialog(CrashReportActivity.this);
                    crashDialog.show();
                } catch (Exception ignore) {
                }
            } else {
                try {
                    CrashReportActivity.this.finish();
                } catch (Exception ignore) {
                }
            }
            try {
                if (mProgress.isShowing())
                    mProgress.cancel();
            } catch (Exception ignore) {
            }
        }

        /**
         * Only the progress dialog is closed here; the activity is left as it is.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mProgress.isShowing())
                    mProgress.cancel();
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * A report source that holds either a file or in-memory lines. hasData is fixed at
     * construction: a file needs to be a regular file longer than 4 bytes, and lines need at least
     * one element.
     */
    private static class SourceStream {
        public final boolean hasData;
        public final String name;
        public final File file;
        public final List<String> lines;

        public SourceStream(File fn) {
            file = fn;
            lines = null;
            name = fn.getName();
            hasData = fn.isFile() && fn.length() > 4;
        }

        public SourceStream(String name, List<String> lines) {
            file = null;
            this.lines = lines;
            this.name = name;
            hasData = !lines.isEmpty();
        }

        /**
         * Counts as added only if more than 4 bytes were written; -1 from a failed copy does not
         * count.
         */
        public boolean addToStream(ZipOutputStream zip) {
            boolean added = false;
            if (hasData) {
                long chars;
                if (file != null) {
                    chars = copyStreamToStream(file, zip, name);
                } else {
                    chars = copyStreamToStream(new ReaderAsInputStream(new IteratorReader(lines.iterator())), zip, name);
                }
                if (chars > 4) {
                    added = true;
                }
            }
            return added;
        }

        /**
         * Writes <name>.zip into outBaseDir and deletes it again when fewer than 5 bytes were
         * copied, which is the same cutoff as addToStream. It returns null for sources without
         * data.
         */
        public File compress(File outBaseDir) {
            File outZip;
            if (!hasData) {
                outZip = null;
            } else {
                outZip = new File(outBaseDir, name + ".zip");
                long chars;
                if (file != null) {
                    chars = copyStreamToStream(file, outZip);
                } else {
                    chars = copyStreamToStream(new ReaderAsInputStream(new IteratorReader(lines.iterator())), outZip);
                }
                if (chars < 5) {
                    outZip.delete();
                    outZip = null;
                }
            }
            return outZip;
        }
    }


    /**
     * Adapts a Reader to an InputStream by encoding 512-char chunks into bytes. pos and len index
     * the unread part of byteBuf, and the encoder keeps its state across chunks.
     */
    private static class ReaderAsInputStream extends InputStream {
        private Reader src;
        private char[] charBuf;
        private byte[] byteBuf;
        private int pos;
        private int len;
        private CharsetEncoder encoder;

        private ReaderAsInputStream(Reader src) {
            this.src = src;
        }

        /**
         * Refills byteBuf from the next non-empty read, skipping reads of zero chars. It returns
         * false at end of input and leaves pos and len at 0.
         */
        private boolean readNext() throws IOException {
            boolean found = false;
            if (charBuf == null) {
                charBuf = new char[512];
            }
            pos = 0;
            len = 0;
            int count;
            while ((count = src.read(charBuf)) == 0) {
                // skip empty reads
            }
            if (count > 0) {
                if (encoder == null) {
                    try {
                        // UTF-8 is preferred, with the platform default if it cannot be loaded;
                        // malformed or unmappable chars become replacement output instead of
                        // failing.
                        encoder = Charset.forName("utf8").newEncoder();
                    } catch (Exception e) {
                        encoder = Charset.defaultCharset().newEncoder();
                    }
                    encoder.onMalformedInput(CodingErrorAction.REPLACE);
                    encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                }
                if (byteBuf == null) {
                    // Sized for the worst case of one chunk: with maxBytesPerChar 3.0 this is 512
                    // * 3 = 1536 bytes.
                    byteBuf = new byte[charBuf.length * (int) (encoder.maxBytesPerChar() + 0.5f)];
                }
                final ByteBuffer out = ByteBuffer.wrap(byteBuf);
                // endOfInput is false because more chunks may follow from the reader.
                encoder.encode(CharBuffer.wrap(charBuf, 0, count), out, false);

                len = out.position();
                found = true;
            }
            return found;
        }

        /**
         * Masking with 0xff maps bytes to 0..255, so a 0xFF byte is not mistaken for end of stream
         * (-1).
         */
        @Override
        public int read() throws IOException {
            int result;
            while (true) {
                if (pos < len) {
                    result = byteBuf[pos++] & 0xff;
                    break;
                } else if (!readNext()) {
                    result = -1;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns 0 for a zero count, -1 at end of input, and otherwise at most what remains of
         * the current chunk. With 1536 bytes pending and count 1024, 1024 are copied and 512 wait
         * for the next call.
         */
        @Override
        public int read(@NotNull byte[] buf, int offset, int count) throws IOException {
            if (count > 0) {
                while (pos >= len) {
                    if (!readNext()) {
                        count = -1;
                        break;
                    }
                }
                if (count > 0) {
                    final int chunk = Math.min(len - pos, count);
                    System.arraycopy(byteBuf, pos, buf, offset, chunk);
                    pos += chunk;
                    count = chunk;
                }
            }
            return count;
        }

        /**
         * Clears src before closing it, so a second close finds null and leaves the reader alone.
         */
        @Override
        public void close() throws IOException {
            super.close();
            final Reader r = src;
            src = null;
            byteBuf = null;
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Empty override so Back never closes the screen; only the dialog buttons end it.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }


}
