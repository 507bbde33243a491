/*
 * Checks that a button set in onStart appears on the progress dialog that wrapWithProgress shows,
 * and that a click on it reaches onClick. A latch ties the two: run waits on it for up to five
 * seconds, and onClick counts it down for the negative button.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.pelmetix.PelmetixHost;

import tiny.lib.misc.TestProcess;

@RunWith(RobolectricTestRunner.class)
public class ExDialogsTest {
    @Test
    public void aButtonSetAsTheProgressStartsIsShownAndReportsItsClick() throws Exception {
        // Clears static state left by earlier tests and points ExFactory at this test's
        // application.
        TestProcess.restart();
        Robolectric.buildActivity(ExActivity.class).setup();
        final CountDownLatch clicked = new CountDownLatch(1);
        ExDialogs.wrapWithProgress("Dealing", "Please wait", true, new ExDialogs.ProgressRunnable() {
            @Override
            public void run(ExDialogs.IProgressWrapper wrapper) throws Exception {
                clicked.await(5, TimeUnit.SECONDS);
            }

            @Override
            public void onStart(ExDialogs.IProgressWrapper wrapper) {
                wrapper.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop");
            }

            @Override
            public void onClick(ExDialogs.IProgressWrapper wrapper, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) clicked.countDown();
            }
        }, 0, false);
        // The dialog appears asynchronously, so the test waits until a ProgressDialog is the
        // latest dialog.
        PelmetixHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Button stop = ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals("Stop", stop.getText().toString());
        stop.performClick();
        PelmetixHost.idle();
        // A zero count proves that onClick got BUTTON_NEGATIVE.
        assertTrue(clicked.await(1, TimeUnit.SECONDS));
    }
}
