/*
 * Handler that can be paused. While it is paused, messages reaching dispatch are copied into a
 * side queue instead of being handled, and resume puts them back at the front of the looper queue
 * in arrival order. A delayed resume is a posted runnable that is let through even while paused.
 * After release, every message is dropped.
 */
package tiny.lib.misc.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;

public class ExHandler extends Handler {
    @NotNull
    private Queue<Message> mPausedMessages = new ConcurrentLinkedQueue<Message>();
    private volatile boolean mIsPause;
    private boolean mReleased;
    @NotNull
    private Runnable resumeDelayedTask = new Runnable() {
        @Override
        public void run() {
            resume();
        }
    };


    public ExHandler() {
        super();
    }


    public ExHandler(Callback cb) {
        super(cb);
    }


    public ExHandler(@NotNull Looper looper) {
        super(looper);
    }


    public ExHandler(@NotNull Looper looper, Callback cb) {
        super(looper, cb);
    }


    @Override
    public void dispatchMessage(@NotNull Message msg) {
        if (!mReleased) {
            // The looper recycles msg once dispatch returns, so a copy is held; the resume
            // runnable always passes, so resume(delay) can end a pause.
            if (msg.getCallback() == resumeDelayedTask || !mIsPause)
                super.dispatchMessage(msg);
            else
                mPausedMessages.add(Message.obtain(msg));
        }
    }


    public boolean isPaused() {
        return mIsPause;
    }


    public boolean isReleased() {
        return mReleased;
    }


    public void pause() {
        removeCallbacks(resumeDelayedTask);
        mIsPause = true;
    }


    public void resume() {
        removeCallbacks(resumeDelayedTask);
        mIsPause = false;
        // Held messages go onto a stack and each is sent to the front of the queue, which restores
        // arrival order: A, B, C are pushed, popped as C, B, A, and end up queued A, B, C.
        ArrayDeque<Message> held = new ArrayDeque<Message>();
        Message m;
        while ((m = mPausedMessages.poll()) != null)
            held.push(m);
        while (!held.isEmpty()) {
            sendMessageAtFrontOfQueue(held.pop());
        }
    }


    public void resume(long delayMillis) {
        // Delays under 1 ms resume at once; a pending delayed resume is cancelled by pause or by a
        // later resume.
        if (delayMillis < 1L)
            resume();
        else
            postDelayed(resumeDelayedTask, delayMillis);
    }


    /**
     * Clears msgId both from the looper queue and from the messages held during a pause.
     */
    public void removePauseAndQueuedMessages(int msgId) {
        removeMessages(msgId);
        Iterator<Message> iter = mPausedMessages.iterator();
        Message msg;
        while (iter.hasNext()) {
            msg = iter.next();
            if (msg.what == msgId)
                iter.remove();
        }

    }


    public void release() {
        mReleased = true;
        mIsPause = false;
        mPausedMessages.clear();
    }

    public boolean post(final Runnable r, Object token) {
        return postAtTime(r, token, SystemClock.uptimeMillis());
    }


    public boolean isInvokeRequired() {
        // True when the calling thread is not this handler's looper thread.
        return this.getLooper().getThread().getId() != Thread.currentThread().getId();
    }
}
