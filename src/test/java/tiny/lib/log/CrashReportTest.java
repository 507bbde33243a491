/*
 * Checks the crash path. The default uncaught exception handler writes the exception to a file and
 * posts a notification whose intent names that file in crash_file. CrashReportActivity, started
 * with that intent, gathers the report off the main thread and then shows a dialog whose neutral
 * button swaps in the log. A rotation while the report is gathered must not lose the dialog.
 */
package tiny.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tiny.lib.log.ui.CrashReportActivity;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anUncaughtExceptionIsWrittenAndOfferedAndTheCrashScreenShowsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Calling the default handler directly imitates a crash without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("dealt a sixth ace"));

        Notification offer = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // getSavedIntent gives the intent behind the notification's pending intent, which is used
        // below to start the crash screen.
        Intent report = shadowOf(offer.contentIntent).getSavedIntent();
        File file = new File(report.getStringExtra("crash_file"));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("dealt a sixth ace"));

        ActivityController<CrashReportActivity> controller = Robolectric.buildActivity(CrashReportActivity.class, report).setup();
        // the screen turns while the report is gathered
        Configuration upright = controller.get().getResources().getConfiguration();
        Configuration turned = new Configuration(upright);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swapping width and height along with the orientation describes a turned screen: 320x480
        // dp becomes 480x320.
        turned.screenWidthDp = upright.screenHeightDp;
        turned.screenHeightDp = upright.screenWidthDp;
        // The controller recreates the activity for the change unless the activity handles it
        // itself, and get() then gives the current instance.
        CrashReportActivity screen = controller.configurationChange(turned).get();
        // the report is gathered on a background thread, then shown
        AlertDialog dialog = null;
        // Polls up to 500 rounds of 10 ms, draining the main looper so the background result can
        // post its dialog; the progress dialog shown meanwhile is skipped.
        for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertEquals("Send report", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // View report shows the gathered log in the message's place
        Button view = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        view.performClick();
        // The message view is found by its place in the dialog's view tree, so a change in that
        // layout would break this lookup.
        TextView message = (TextView) ((ViewGroup) ((ViewGroup) view.getParent()).getChildAt(0)).getChildAt(0);
        assertTrue(message.getText().toString().contains("dealt a sixth ace"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(screen.isFinishing());
    }
}
