/*
 * A static logging facade over Android Log. Each level method compares its level with mLogLevel,
 * formats the message (optionally joined with or shaped by a per-call tag), and writes it to
 * logcat under the single TAG. Depending on the overload, it also appends a timestamped ErrorLine
 * to the bounded in-memory mErrorsList, either always or only when storeInternal is set.
 * setContext keeps the application context and applies resource overrides for the tag and level.
 * setExceptionHandler also registers collectors and starts ExceptionHandler's catch-all. The
 * assertion and trigger helpers wrap formatted text in exceptions that go to ExceptionHandler.
 */
package tiny.lib.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.utils.ResourceUtils;

public final class L {

    /*package*/ static LinkedList<ErrorLine> mErrorsList = new LinkedList<ErrorLine>();
    /**
     * Guards additions to mErrorsList and the replacement of mContext together with the override
     * lookup.
     */
    private static final Object mLock = new Object();
    /**
     * Resource names that can override defaults; updateProjectOverrides reads the tag and level
     * entries.
     */
    public static final String RES_TAG = "log_override_tag";
    public static final String RES_CRASH_NOTIFY_ICON = "log_override_notify_icon";
    public static final String RES_LOG_LEVEL = "log_override_level";

    public static final String EXTRA_CRASH_NOTIFY_ID = "crash_notify_id";
    public static final String EXTRA_CRASH_FILE = "crash_file";
    public static final String EXTRA_CRASH_DIR = "crash_dir";
    public static final String EXTRA_CRASH_STREAMS = "crash_streams";
    public static final String EXTRA_CRASH_FATAL = "crash_fatal";
    public static final String EXTRA_CRASH_NO_DESC = "no_desc";

    /**
     * A higher value is more verbose, and a call at level X prints only when mLogLevel >= X. For
     * example, mLogLevel 30 lets error, warn and info through but drops verbose and debug. At 0
     * every level method is silent.
     */
    public static final int LEVEL_ASSERT = 0;
    public static final int LEVEL_ERROR = 10;
    public static final int LEVEL_WARN = 20;
    public static final int LEVEL_INFO = 30;
    public static final int LEVEL_VERB = 40;
    public static final int LEVEL_DEBUG = 50;
    public static final String SIGNATURE_LOGCAT_BEGIN = "======Logcat log:";
    public static final String SIGNATURE_LOGINT_BEGIN = "======Internal log:";
    /**
     * Every logcat write uses this one tag; a per-call tag only becomes part of the message text.
     * updateProjectOverrides replaces it whenever a context is set.
     */
    public static String TAG = "TinyLogDefault";
    private static int mLogLevel;
    private static Throwable mExceptionSubject;
    private static boolean mExceptionSubjectFatal;
    /**
     * These mirror mLogLevel and are recomputed only by setLogLevel. Because they are public and
     * non-final, assigning them directly does not change what the level methods filter.
     */
    @SuppressWarnings("unused")
    public static boolean isLogD, isLogV, isLogI, isLogW, isLogE;
    private static Context mContext;
    /**
     * Gates internal storage only for the plain d/i/v/w overloads and e(tag, message). The
     * Throwable overloads, e(message, args) and e(tag, message, args) store regardless.
     */
    private static boolean storeInternal = false;
    private static String tagSeparator = ": ";

    public static final String DEFAULT_TAG_SEPARATOR = ": ";

    static {
        // Starts at the most verbose level, so everything is logged until setLogLevel or a
        // resource override lowers it.
        setLogLevel(LEVEL_DEBUG);
    }

    /*package*/ static void setExceptionSubject(Throwable subject, boolean fatal) {
        // Set from package code to record the uncaught exception and whether it was fatal; the
        // getters below only read it back.
        mExceptionSubject = subject;
        mExceptionSubjectFatal = fatal;
    }

    public static Throwable getUncatchedException() {
        return mExceptionSubject;
    }

    public static boolean isUncatchedExceptionFatal() {
        return mExceptionSubjectFatal;
    }

    public static boolean isUncatchedExceptionOOM() {
        // Returns false while no subject has been recorded, because instanceof on null is false.
        return mExceptionSubject instanceof OutOfMemoryError;
    }

    public static void addLogCollector(@NotNull Class<?> collector) {
        ExceptionHandler.addLogCollector(collector);
    }

    public static void removeLogCollector(@NotNull Class<?> collector) {
        ExceptionHandler.removeLogCollector(collector);
    }

    /**
     * Formats the message and logs it at error level, then hands an AssertionError to
     * ExceptionHandler. A formatting failure is caught and its message becomes the text, and a
     * null message becomes "emptyMessage", so the assertion itself never fails. mContext stays
     * null until setContext has run.
     */
    public static void assertError(String message, Object... args) {
        String txt = null;
        if (message != null) {
            try {
                txt = String.format(message, args);
            } catch (Throwable th) {
                txt = "exception during formatting message: " + th.getMessage();
            }
        } else {
            txt = "emptyMessage";
        }
        Log.e(TAG, txt);
        final AssertionError err = new AssertionError(txt);
        ExceptionHandler.catchException(mContext, err, true);
    }

    /**
     * Same flow, but the cause goes to logcat and is wrapped as the cause of a RuntimeException
     * instead of an AssertionError.
     */
    public static void assertError(String message, Throwable cause, Object... args) {
        String txt = null;
        if (message != null) {
            try {
                txt = String.format(message, args);
            } catch (Throwable th) {
                txt = "exception during formatting message: " + th.getMessage();
            }
        } else {
            txt = "emptyMessage";
        }

        Log.e(TAG, txt, cause);
        ExceptionHandler.catchException(mContext, new RuntimeException(txt, cause), true);
    }

    /**
     * Fires when the condition is true; assertTrue is its inverse.
     */
    public static void assertFalse(boolean condition, String message, Object... args) {
        if (condition) {
            assertError(message, args);
        }
    }

    public static void assertTrue(boolean condition, String message, Object... args) {
        if (!condition) {
            assertError(message, args);
        }
    }

    /**
     * When the tag contains '%', the tag is the format string: message is its first argument and
     * args follow, and message is not itself formatted. For example, tag "[%s] n=%d", message
     * "load" and args {3} build {"load", 3} and give "[load] n=3". Otherwise the result is tag +
     * tagSeparator + format(message, args), so "Net", "got %d", {5} gives "Net: got 5". Only
     * IllegalFormatConversionException becomes a descriptive string; other format exceptions
     * propagate.
     */
    private static String formatWithTag(String tag, final String message, final Object... args) {
        final String dst;
        try {
            if (tag != null && tag.contains("%")) {
                if (args != null && args.length > 0) {
                    final Object[] array = new Object[args.length + 1];
                    System.arraycopy(args, 0, array, 1, args.length);
                    array[0] = message;
                    dst = String.format(tag, array);
                } else {
                    dst = String.format(tag, message);
                }
            } else {
                dst = tag + tagSeparator + String.format(message, args);
            }
        } catch (IllegalFormatConversionException ex) {
            return "Format exception with message '" + ex.getMessage() + "' while formating ('" + tag + "', '" + message + "', " + (args != null ? Arrays.toString(args) : "null") + ")";
        }
        return dst;
    }

    /**
     * Ignores mLogLevel and storeInternal and never reaches logcat. It always stores the line at
     * level -1, which ErrorLine prints as "U".
     */
    public static void b(String message, Object... args) {
        final String str = String.format(message, args);
        addInternalLogLine(-1, str);
    }

    public static void b(String tag, String message, Object... args) {
        String str = formatWithTag(tag, message, args);
        addInternalLogLine(-1, str);
    }

    public static void d(String message, Object... args) {
        if (mLogLevel >= L.LEVEL_DEBUG) {
            final String str = String.format(message, args);
            Log.d(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_DEBUG, str);
            }
        }
    }

    /**
     * A null argument array still runs message through String.format in the non-'%' branch, so any
     * '%' in message is parsed as a specifier.
     */
    public static void d(String tag, String message) {
        if (mLogLevel >= L.LEVEL_DEBUG) {
            final String str = formatWithTag(tag, message, (Object[]) null);
            Log.d(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_DEBUG, str);
            }
        }
    }

    public static void d(String tag, String message, Object... args) {
        if (mLogLevel >= L.LEVEL_DEBUG) {
            final String str = formatWithTag(tag, message, args);
            Log.d(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_DEBUG, str);
            }
        }
    }

    /**
     * Stores the message and the formatted throwable chain even when storeInternal is off.
     */
    public static void d(String message, Throwable e, Object... args) {
        if (mLogLevel >= L.LEVEL_DEBUG) {
            final String str = String.format(message, args);
            Log.d(TAG, str, e);
            addInternalLogLine(L.LEVEL_DEBUG, str);
            addInternalLogLine(L.LEVEL_DEBUG, formatThrowable(e));
        }
    }

    /**
     * The tag is joined before formatting, so a '%' in the tag is consumed as a specifier together
     * with the args.
     */
    public static void d(String tag, String message, Throwable e, Object... args) {
        if (mLogLevel >= L.LEVEL_DEBUG) {
            final String str = String.format(tag + tagSeparator + message, args);
            Log.d(TAG, str, e);
            addInternalLogLine(L.LEVEL_DEBUG, str);
            addInternalLogLine(L.LEVEL_DEBUG, formatThrowable(e));
        }
    }

    public static void de(String message, Object... args) {
        // The cast picks the (message, Throwable, args) overload instead of resolving back to this
        // method.
        de(message, (Throwable) null, args);
    }

    public static void de(String tag, String message, Object... args) {
        // Passing args as the fourth argument selects the four-parameter overload with a null
        // cause.
        de(tag, message, null, args);
    }

    /**
     * Wraps the formatted text in a RuntimeException prefixed "Debug error " and logs it through
     * e, which formats message again with the same args. At debug level it then throws that
     * exception to the caller; at lower levels it only logs.
     */
    public static void de(String message, @Nullable Throwable cause, Object... args) {
        final String txt = String.format(message, args);
        final RuntimeException err = new RuntimeException("Debug error " + txt, cause);
        e(message, err, args);
        if (mLogLevel >= LEVEL_DEBUG) {
            throw err;
        }
    }

    public static void de(String tag, String message, @Nullable Throwable cause, Object... args) {
        final String txt = tag + tagSeparator + String.format(message, args);
        final RuntimeException err = new RuntimeException("Debug error " + txt, cause);
        // Resolves to e(tag, message, Throwable, args), which logs at error level only when
        // mLogLevel allows it.
        e(tag, message, err, args);
        if (mLogLevel >= LEVEL_DEBUG) {
            throw err;
        }
    }

    public static void e(String tag, String message) {
        if (mLogLevel >= L.LEVEL_ERROR) {
            final String str = formatWithTag(tag, message, (Object[]) null);
            Log.e(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_ERROR, str);
            }
        }
    }

    public static void e(String message, Object... args) {
        if (mLogLevel >= L.LEVEL_ERROR) {
            final String str = String.format(message, args);
            Log.e(TAG, str);
            addInternalLogLine(L.LEVEL_ERROR, str);
        }
    }

    /**
     * The message is written as is, without formatting, and the throwable chain follows through
     * logThrowable in logcat-sized chunks.
     */
    public static void e(String message, Throwable e) {
        if (mLogLevel >= L.LEVEL_ERROR) {
            Log.e(TAG, message);
            logThrowable(Log.ERROR, TAG, e);
            addInternalLogLine(L.LEVEL_ERROR, message);
            addInternalLogLine(L.LEVEL_ERROR, formatThrowable(e));
        }
    }

    public static void e(String tag, String message, Object... args) {
        if (mLogLevel >= L.LEVEL_ERROR) {
            final String str = formatWithTag(tag, message, args);
            Log.e(TAG, str);
            addInternalLogLine(L.LEVEL_ERROR, str);
        }
    }

    /**
     * Logcat gets the tagged text, but the internal log stores the message without the tag.
     */
    public static void e(String tag, String message, Throwable e) {
        if (mLogLevel >= L.LEVEL_ERROR) {
            Log.e(TAG, tag + tagSeparator + message);
            logThrowable(Log.ERROR, TAG, e);
            addInternalLogLine(L.LEVEL_ERROR, message);
            addInternalLogLine(L.LEVEL_ERROR, formatThrowable(e));
        }
    }

    public static void e(String message, Throwable e, Object... args) {
        if (mLogLevel >= L.LEVEL_ERROR) {
            final String str = String.format(message, args);
            Log.e(TAG, str);
            logThrowable(Log.ERROR, TAG, e);
            addInternalLogLine(L.LEVEL_ERROR, str);
            addInternalLogLine(L.LEVEL_ERROR, formatThrowable(e));
        }
    }

    public static void e(String tag, String message, Throwable e, Object... args) {
        if (mLogLevel >= L.LEVEL_ERROR) {
            final String str = tag + tagSeparator + String.format(message, args);
            Log.e(TAG, str);
            logThrowable(Log.ERROR, TAG, e);
            addInternalLogLine(L.LEVEL_ERROR, str);
            addInternalLogLine(L.LEVEL_ERROR, formatThrowable(e));
        }
    }

    /**
     * Produces the whole cause chain as one string. Each nested cause starts with "in case of" and
     * is indented one more space.
     */
    public static String formatThrowable(Throwable e) {
        StringBuilder sb = new StringBuilder();
        formatThrowable(sb, "", e);
        return sb.toString();
    }

    /**
     * Groups the cause chain into Log.println calls that stay under about 4000 characters where
     * possible, since logcat truncates long entries. Each throwable's text is built in txt. If
     * adding it would pass 4000, the pending out is flushed first; for example, 3500 pending plus
     * 800 new flushes 3500 and keeps 800. A single throwable longer than 4000 is still emitted
     * whole.
     */
    private static void logThrowable(int level, String tag, Throwable e) {
        final StringBuilder out = new StringBuilder();
        final StringBuilder txt = new StringBuilder();
        final StringBuilder prefix = new StringBuilder();

        while (e != null) {
            writeThrowable(txt, prefix.toString(), e);
            if (out.length() + txt.length() > 4000) {
                if (out.length() > 0) {
                    Log.println(level, tag, out.toString());
                }
                out.setLength(0);
            }
            out.append(txt.toString());
            txt.setLength(0);
            e = e.getCause();
            if (e != null) {
                // The "in case of" header is written into the cleared txt, so it travels with the
                // next cause's text and lands in the same chunk. The prefix grows by one space per
                // level.
                txt.append(prefix).append("in case of: \n");
                prefix.append(" ");
            }
        }
        if (out.length() > 0) {
            Log.println(level, tag, out.toString());
        }
    }

    private static void writeThrowable(StringBuilder sb, String prefix,
                                       Throwable e) {
        sb.append(prefix).append("Exception ")
                .append(e.getClass().getName()).append(" with message '")
                .append(e.getMessage()).append("'\n");
        writeStackTrace(sb, prefix, e.getStackTrace());
    }

    /**
     * Writes one "prefix at Class.method(File:line)" line per frame. A missing file name appears
     * as "null", and an unavailable line number appears as a negative value.
     */
    private static void writeStackTrace(StringBuilder w, String prefix,
                                        final StackTraceElement[] stack) {
        for (final StackTraceElement e : stack) {
            w.append(prefix);
            w.append(" ");
            w.append("at ");
            w.append(e.getClassName());
            w.append(".");
            w.append(e.getMethodName());
            w.append("(");
            w.append(e.getFileName());
            w.append(":");
            w.append(Integer.toString(e.getLineNumber()));
            w.append(")\n");
        }
    }

    /**
     * Unlike writeThrowable, the header line is not prefixed, because it follows "in case of " on
     * the caller's line. The recursion goes one level deeper per cause.
     */
    private static void formatThrowable(final StringBuilder w, final String prefix,
                                        final Throwable e) {
        w.append("Exception ");
        w.append(e.getClass().getName());
        w.append(" with message '");
        w.append(e.getMessage());
        w.append("'\n");
        writeStackTrace(w, prefix, e.getStackTrace());

        final Throwable cause = e.getCause();
        if (cause != null) {
            w.append(prefix);
            w.append(" ");
            w.append("in case of ");
            formatThrowable(w, prefix + " ", cause);
        }
    }


    public static void i(String tag, String message) {
        if (mLogLevel >= L.LEVEL_INFO) {
            final String str = formatWithTag(tag, message, (Object[]) null);
            Log.i(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_INFO, str);
            }
        }
    }

    public static void i(String message, Object... args) {
        if (mLogLevel >= L.LEVEL_INFO) {
            final String str = String.format(message, args);
            Log.i(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_INFO, str);
            }
        }
    }

    public static void i(String tag, String message, Object... args) {
        if (mLogLevel >= L.LEVEL_INFO) {
            final String str = formatWithTag(tag, message, args);
            Log.i(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_INFO, str);
            }
        }
    }

    /**
     * With a null context, doCatchAll receives whatever mContext an earlier setContext stored,
     * possibly null.
     */
    public static void setExceptionHandler(Context context, @Nullable Class<?> collector) {
        if (context != null) {
            L.setContext(context);
        }
        if (collector != null) {
            ExceptionHandler.addLogCollector(collector);
        }
        ExceptionHandler.doCatchAll(mContext);
    }

    public static void tc() {
        tc(1, null);
    }

    public static void tc(int maxStackTraceElements) {
        tc(maxStackTraceElements, null);
    }

    public static void tc(@Nullable String message, Object... args) {
        tc(1, message, args);
    }

    public static void tc(String tag, @Nullable String message, Object... args) {
        tc(1, tag + tagSeparator + message, args);
    }

    /**
     * Runs only at debug level. The first loop skips frames before L, such as
     * Thread.getStackTrace; the second skips L's own frames, such as the tc overloads, to reach
     * the caller. Up to maxStackTraceElements frames are then logged. The message rides only on
     * the first frame and deeper frames get growing dot prefixes: a max of 3 gives the prefixes
     * "", "." and "..". A max of 0 or less logs nothing.
     */
    public static void tc(int maxStackTraceElements, @Nullable String message,
                          Object... args) {
        if (L.getLogLevel() >= L.LEVEL_DEBUG) {
            final Thread currThread = Thread.currentThread();
            final StackTraceElement[] stack = currThread.getStackTrace();

            int idx;

            String msg = "";
            if (message != null) {
                msg = String.format(message, args);
            }

            String prfx = "";

            // skip frames until the first one belonging to this class
            for (idx = 0; idx < stack.length; idx++) {
                String myClz = L.class.getName();
                String clz = stack[idx].getClassName();
                if (myClz.equals(clz)) {
                    break;
                }
            }

            // then skip this class's own frames to reach the caller
            for (; idx < stack.length; idx++) {
                String clz = stack[idx].getClassName();
                if (!L.class.getName().equals(clz)) {
                    break;
                }
            }

            for (; idx < stack.length && maxStackTraceElements > 0; idx++) {
                dumpStackElement(prfx, stack[idx], msg);
                maxStackTraceElements--;
                prfx += ".";
                msg = "";
            }
        }
    }

    /**
     * Uses the given context rather than mContext; a null message becomes the text "null". The
     * exception's UI flag defaults to true.
     */
    public static void triggerError(Context context, String message, Object... args) {
        String msg = "null";
        if (message != null) {
            msg = String.format(message, args);
        }
        final TriggeredException err = new TriggeredException(msg);
        ExceptionHandler.catchException(context, err);
    }

    public static void triggerErrorNoDesc(Context context, String message, Object... args) {
        String msg = "null";
        if (message != null) {
            msg = String.format(message, args);
        }
        final TriggeredException err = new TriggeredException(msg);
        ExceptionHandler.catchExceptionNoDesc(context, err, false);
    }

    /**
     * Differs from triggerErrorNoDesc only in building the exception with the UI flag set to
     * false.
     */
    public static void notifyError(Context context, String message, Object... args) {
        String msg = "null";
        if (message != null) {
            msg = String.format(message, args);
        }
        final TriggeredException err = new TriggeredException(msg, false);
        ExceptionHandler.catchExceptionNoDesc(context, err, false);
    }

    public static void v(String tag, String message) {
        if (mLogLevel >= L.LEVEL_VERB) {
            final String str = formatWithTag(tag, message, (Object[]) null);
            Log.v(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_VERB, str);
            }
        }
    }

    public static void v(String message, Object... args) {
        if (mLogLevel >= L.LEVEL_VERB) {
            final String str = String.format(message, args);
            Log.v(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_VERB, str);
            }
        }
    }

    public static void v(String tag, String message, Object... args) {
        if (mLogLevel >= L.LEVEL_VERB) {
            final String str = formatWithTag(tag, message, args);
            Log.v(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_VERB, str);
            }
        }
    }

    public static void w(String tag, String message) {
        if (mLogLevel >= L.LEVEL_WARN) {
            final String str = formatWithTag(tag, message, (Object[]) null);
            Log.w(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_WARN, str);
            }
        }
    }

    public static void w(String message, Object... args) {
        if (mLogLevel >= L.LEVEL_WARN) {
            final String str = String.format(message, args);
            Log.w(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_WARN, str);
            }
        }
    }

    public static void w(String tag, String message, Object... args) {
        if (mLogLevel >= L.LEVEL_WARN) {
            final String str = formatWithTag(tag, message, args);
            Log.w(TAG, str);
            if (storeInternal) {
                addInternalLogLine(L.LEVEL_WARN, str);
            }
        }
    }

    public static void w(String message, Throwable e, Object... args) {
        if (mLogLevel >= L.LEVEL_WARN) {
            final String str = String.format(message, args);
            Log.w(TAG, str, e);
            addInternalLogLine(L.LEVEL_WARN, str);
            addInternalLogLine(L.LEVEL_WARN, formatThrowable(e));
        }
    }

    public static void w(String tag, String message, Throwable e, Object... args) {
        if (mLogLevel >= L.LEVEL_WARN) {
            final String str = String.format(tag + tagSeparator + message, args);
            Log.w(TAG, str, e);
            addInternalLogLine(L.LEVEL_WARN, str);
            addInternalLogLine(L.LEVEL_WARN, formatThrowable(e));
        }
    }

    /**
     * Trims after adding, and with a loop, so a limit lowered by setInternalLogSize is enforced on
     * the next call. For example, at a limit of 500 with 500 lines, adding makes 501 and one
     * oldest line is dropped.
     */
    private static void addInternalLogLine(int level, String message) {
        synchronized (mLock) {
            mErrorsList.add(new ErrorLine(level, message));
            while (mErrorsList.size() > ExceptionHandler.INTERNAL_LOG_MAX_LINES) {
                mErrorsList.removeFirst();
            }
        }
    }

    /**
     * Goes through L.d with the "Trace" tag, so it obeys the debug level and storeInternal; since
     * the tag has no '%', the text reads "Trace: at ...".
     */
    private static void dumpStackElement(String prfx, StackTraceElement el, String msg) {
        Thread currThread = Thread.currentThread();
        L.d("Trace", "%sat %s.%s(%s:%d) [%s-%s] %s", prfx,
            el.getClassName(), el.getMethodName(), el.getFileName(), el.getLineNumber(),
            currThread.getName(), currThread.getId(), msg);
    }

    /**
     * One stored log line. The time and the calling thread are captured at construction, that is,
     * on the thread that logged. Thread details are kept in fields but are not part of toString.
     */
    static class ErrorLine {
        /**
         * The pattern has no year and uses the default locale and time zone.
         */
        private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
                "MM-dd HH:mm:ss.SSS");
        private final String text;
        private final int level;
        private final long time;
        public final String threadName;
        public final long threadId;
        /**
         * Lazily built on the first toString call and reused afterwards.
         */
        private String line;

        ErrorLine(String text) {
            this(L.LEVEL_ERROR, text);
        }

        ErrorLine(int level, String text) {
            this.text = text;
            this.time = System.currentTimeMillis();
            this.level = level;

            final Thread th = Thread.currentThread();
            this.threadName = th.getName();
            this.threadId = th.getId();

        }

        @Override
        public String toString() {
            if (line == null) {
                // Any value that is not a defined level, such as -1 from b(), is shown as "U".
                String levelStr = "U";
                switch (level) {
                    case L.LEVEL_ASSERT:
                        levelStr = "A";
                        break;
                    case L.LEVEL_DEBUG:
                        levelStr = "D";
                        break;
                    case L.LEVEL_ERROR:
                        levelStr = "E";
                        break;
                    case L.LEVEL_INFO:
                        levelStr = "I";
                        break;
                    case L.LEVEL_VERB:
                        levelStr = "V";
                        break;
                    case L.LEVEL_WARN:
                        levelStr = "W";
                        break;
                }
                line = new StringBuilder().append(levelStr).append("/ ")
                        .append(timeFormat.format(new Date(time))).append(": ")
                        .append(text)
                        .toString();
            }
            return line;
        }
    }

    /**
     * Called from setContext with mLock held. A non-empty tag resource wins. Otherwise the last
     * package segment is used if it has at least 5 characters, else the full name:
     * "com.example.app" stays whole because "app" is 3 characters, while "org.sample.notes"
     * becomes "notes".
     */
    private static void updateProjectOverrides() {
        if (mContext != null) {
            String tagOvr = ResourceUtils.getNamedResourceString(mContext, RES_TAG, null);
            if (tagOvr != null && tagOvr.length() != 0) {
                TAG = tagOvr;
            } else {
                String packageName = mContext.getPackageName();
                int idx = packageName.lastIndexOf(".");
                if (idx < 0) {
                    TAG = packageName;
                } else {
                    TAG = packageName.substring(idx + 1, packageName.length());
                    if (TAG.length() < 5) {
                        TAG = packageName;
                    }
                }
            }

            // -1 stands for a missing resource; any non-negative value replaces the level.
            int levelOvr = ResourceUtils.getNamedResourceInt(mContext, RES_LOG_LEVEL, -1);
            if (levelOvr >= 0) {
                L.setLogLevel(levelOvr);
            }
        }
    }

    public static int getLogLevel() {
        return mLogLevel;
    }

    /**
     * The level is not validated; each flag is a simple threshold. For example, 25 sets isLogW and
     * isLogE and clears the rest.
     */
    public static void setLogLevel(int level) {
        mLogLevel = level;
        isLogD = level >= LEVEL_DEBUG;
        isLogV = level >= LEVEL_VERB;
        isLogI = level >= LEVEL_INFO;
        isLogW = level >= LEVEL_WARN;
        isLogE = level >= LEVEL_ERROR;
    }

    /**
     * A null context is ignored. Each call keeps the application context and reruns the overrides,
     * which reassigns TAG.
     */
    public static void setContext(Context context) {
        if (context != null) {
            synchronized (mLock) {
                mContext = context.getApplicationContext();
                updateProjectOverrides();
            }
        }
    }

    public static File getCrashLogDir() {
        return ExceptionHandler.getCrashLogDir();
    }

    /**
     * Carries a show-UI flag; the single-argument constructor sets it to true.
     */
    static class TriggeredException extends Exception {
        public final boolean isShowUi;

        public TriggeredException(String message, boolean showUi) {
            super(message);
            isShowUi = showUi;
        }

        public TriggeredException(String message) {
            this(message, true);
        }
    }

    /**
     * Supplies extra files for a crash report: buildLog receives the target zip file and a summary
     * writer and returns files.
     */
    public interface LogCollector {
        public File[] buildLog(File targetZipFile, BufferedWriter summaryWriter);

        public boolean isEnabled();
    }

    public interface LogWriter {
        public void log(int priority, String message);
    }

    public static void setExceptionHandler(Context context) {
        setExceptionHandler(context, null);
    }

    public static void setStoreInternal(boolean storeInternal) {
        L.storeInternal = storeInternal;
    }

    public static void setTagSeparator(String tagSeparator) {
        // Null becomes empty, so the tag and message are joined with nothing between them.
        L.tagSeparator = tagSeparator != null ? tagSeparator : "";
    }

    public static void setInternalLogSize(int logSize) {
        // Never goes below 500; for example, 100 becomes 500 and 2000 stays 2000. A smaller value
        // trims the list only on the next stored line.
        ExceptionHandler.INTERNAL_LOG_MAX_LINES = Math.max(500, logSize);
    }

}
