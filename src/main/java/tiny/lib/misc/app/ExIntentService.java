/*
 * Runs each start request on one background HandlerThread, in arrival order. onStart wraps the
 * intent and start id in a message, and the handler calls the subclass's onHandleIntent and then
 * stopSelf with that id. Per instance, callers can set the start mode returned, intent redelivery,
 * and whether handler exceptions are logged or rethrown. A partial wake lock tagged from the
 * service name is created on first use and left to subclasses to acquire and release.
 */
package tiny.lib.misc.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;

public abstract class ExIntentService extends Service
{
    private PowerManager.WakeLock mLock;
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    private String mName;
    private int mStartResultMode;
    private boolean mExceptionCatch;
    private boolean mRedelivery;

    /**
     * The name labels the worker thread, the wake-lock tag and log messages. Defaults return
     * START_NOT_STICKY, catch handler exceptions and do not redeliver.
     */
    public ExIntentService(String name)
    {
        mName = name;
        mStartResultMode = START_NOT_STICKY;
        mExceptionCatch = true;
        mRedelivery = false;
    }

    public ExIntentService()
    {
        // Without an explicit name, the runtime class's simple name is used, so each subclass gets
        // its own label.
        mName = getClass().getSimpleName();
        mStartResultMode = START_NOT_STICKY;
        mExceptionCatch = true;
        mRedelivery = false;
    }

    protected void acquirePartialLock()
    {
        getPartialLock().acquire();
    }

    protected void acquirePartialLock(long timeout)
    {
        getPartialLock().acquire(timeout);
    }

    protected void releasePartialLock()
    {
        L.d("S", "releasePartialLock()");
        // Releasing a wake lock that is not held throws, so the release is skipped in that case.
        if(getPartialLock().isHeld())
            getPartialLock().release();
    }

    protected PowerManager.WakeLock getPartialLock()
    {
        // Checked again inside the lock so that concurrent first callers create only one wake
        // lock.
        if(mLock == null)
        {
            synchronized(this)
            {
                if(mLock == null)
                    mLock = ((PowerManager)ExFactory.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName + "Lock");
            }
        }
        return mLock;
    }

    public void setIntentRedelivery(boolean enabled)
    {
        mRedelivery = enabled;
    }

    public void setExceptionCatch(boolean isCatch)
    {
        mExceptionCatch = isCatch;
    }

    public void setStartMode(int mode)
    {
        mStartResultMode = mode;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        HandlerThread thread = new HandlerThread("ExIntentService[" + mName + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Called on the main thread. The message carries the start id in arg1 and the intent in
        // obj, and the worker handles messages one at a time.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        onStart(intent, startId);
        // Redelivery takes precedence: when it is on, START_REDELIVER_INTENT is returned whatever
        // setStartMode chose.
        return mRedelivery ? START_REDELIVER_INTENT : mStartResultMode;
    }

    @Override
    public void onDestroy()
    {
        // Quitting ends the worker thread, and messages still queued are dropped without
        // onHandleIntent running.
        mServiceLooper.quit();
    }

    @Override
    public @Nullable IBinder onBind(Intent intent)
    {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);

    private final class ServiceHandler extends Handler
    {

        public ServiceHandler(@NotNull Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(@NotNull Message msg)
        {
            try
            {
                onHandleIntent((Intent)msg.obj);
                // Stops only if this is the latest start id. When onHandleIntent throws, the catch
                // below makes this call for that id if exceptions are caught.
                stopSelf(msg.arg1);
            }
            catch(Throwable e)
            {
                String info = "Uncaught exception in " + mName + "!";
                // With catching on, the failure is logged and the start is still stopped. With
                // catching off, the wrapped exception leaves handleMessage on the worker thread.
                if(mExceptionCatch)
                {
                    L.e(mName, info, e);
                    stopSelf(msg.arg1);
                }
                else
                {
                    throw new RuntimeException(info, e);
                }
            }
        }
    }
}
