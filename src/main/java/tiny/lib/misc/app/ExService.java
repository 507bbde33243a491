/*
 * A base class for started services. Both start callbacks lead into the abstract handleCommand,
 * with the legacy onStart passing flags as 0, and onBind returns null.
 */
package tiny.lib.misc.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.jetbrains.annotations.Nullable;

public abstract class ExService extends Service {

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        handleCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The result of handleCommand goes back to the framework as the start mode.
        return handleCommand(intent, flags, startId);
    }

    /**
     * to be implemented by subclasses similar to {@link Service#onStartCommand(Intent, int, int)}
     */
    public abstract int handleCommand(Intent intent, int flags, int startId);
}
