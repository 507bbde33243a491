/*
 * Catches uncaught and reported exceptions and turns each into a crash report: a main log file in
 * a fresh timestamped dump directory, plus extra files, which are then offered to the user. The
 * main log holds, in order, app and thread details, build fields, the exception, all thread stacks
 * (fatal only), output of registered collectors, the internal log and the tail of logcat. A
 * build-info file is written beside it. The files go either to a low-priority notification or
 * straight to a report activity. All state is static: a single handler instance, the application
 * context, a fired flag and the collector set. The process is killed after any fatal report.
 */
package tiny.lib.log;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;
import tiny.lib.misc.io.OutputFileWriter;
import tiny.lib.misc.utils.ResourceUtils;

final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Only this many trailing lines of logcat output are copied into the report.
	 */
	static final int LOGCAT_MAX_LINES = 5000;
	static int INTERNAL_LOG_MAX_LINES = 500;
	static final String CRASH_LOG_DIR = "crash_dump";
	/**
	 * Fixed id, so a new crash notification replaces the previous one; it is also passed to the
	 * report activity as "crash_notify_id".
	 */
	private static final int NOTIFICATION_ID = 196607;
	static final String INDENT_STR = " ";
	/**
	 * Set by the constructor, so doCatchAll installs at most one default handler.
	 */
	private static boolean isHandlerSet = false;
	private static ExceptionHandler mSelf = null;
	/**
	 * Once true, later uncaught exceptions are ignored; the first one already ends with the
	 * process being killed.
	 */
	private static boolean isFired = false;
	private static Context mContext = null;
	private static NotificationManager mNotificationManager = null;

	/**
	 * Set of classes extending {@code L.LogCollector} (probably implementing
	 * <code>File[] buildLog(File, BufferedWriter)</code> method)
	 */
	private static HashSet<Class<?>> logCollectors = new HashSet<Class<?>>();

	static {
		// Installs the default handler when the class loads, before any context is known; a
		// context can be supplied later through doCatchAll.
		doCatchAll(null);
	}

	/**
	 * Creating the crash log directory here means it exists before the first crash.
	 */
	private ExceptionHandler() {
		super();

		isHandlerSet = true;
		mSelf = this;
		getCrashLogDir();
	}

	/**
	 * Only the first uncaught exception is reported; handleException is called with isFatal true,
	 * so the process is killed afterwards.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (!isFired) {
			isFired = true;
			L.e("uncaughtException on [%s-%d]!!!", e, t.getName(), t.getId());

			handleException(t, e, true);
		}
	}

	/**
	 * Fatal errors always use a notification. A non-fatal TriggeredException uses one only when
	 * its isShowUi is false; any other non-fatal exception opens the report activity directly.
	 */
	private static boolean isShowAsNotification(Throwable e, boolean isFatal) {
		boolean isShowTerse = true;
		if (!isFatal) {
			if (e instanceof L.TriggeredException) {
				isShowTerse = !((L.TriggeredException) e).isShowUi;
			} else {
				isShowTerse = false;
			}
		}

		return isShowTerse;
	}

	/**
	 * Files are shown only when a log was built and a context is known; any failure while
	 * reporting is swallowed so that a fatal crash still reaches the kill step.
	 */
	private void handleException(Thread t, Throwable e, boolean isFatal) {
		try {
			File[] log = collectDebugLog(t, e, isFatal);
			if (log != null && mContext != null) {
				if (isShowAsNotification(e, isFatal)) {
					addNotification(log, isFatal, false);
				} else {
					startCrashReport(log, isFatal);
				}
			}
		} catch (Exception e1) {
			// do nothing
		}

		// Killing the process ends it after a fatal report.
		if (isFatal) {
			L.e("killing self");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Same flow as handleException, but the report is marked no_desc, both in the notification
	 * intent and in the activity intent.
	 */
	private void handleExceptionNoDesc(Thread t, Throwable e, boolean isFatal) {
		try {
			File[] log = collectDebugLog(t, e, isFatal);
			if (log != null && mContext != null) {
				if (isShowAsNotification(e, isFatal)) {
					addNotification(log, isFatal, true);
				} else {
					startCrashReport(log, isFatal, true);
				}
			}
		} catch (Exception e1) {
			// do nothing
		}

		if (isFatal) {
			L.e("killing self");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Add class extended {@code L.LogCollector} abstract class and implemented
	 * {@code File[] buildLog(File, BufferedWriter)} method. If
	 * {@code logCollector} is not a class that extends
	 * {@code L.LogCollector} abstract class, than static method
	 * {@code File[] buildLog(File, BufferedWriter)} should exists in class
	 * 
	 * @param logCollector
	 * @return If class added successfully
	 */
	static boolean addLogCollector(Class<?> logCollector) {

		// Returns false for null or for a class that is already registered, as the set holds no
		// duplicates.
		return logCollector == null ? false : logCollectors.add(logCollector);
	}

	/**
	 * Remove class extended {@code L.LogCollector} abstract class and
	 * implemented {@code File[] buildLog(File, BufferedWriter)} method. If
	 * {@code logCollector} is not a class that extends
	 * {@code L.LogCollector} abstract class, than static method
	 * {@code File[] buildLog(File, BufferedWriter)} should exists in class
	 * 
	 * @param logCollector
	 * @return If class removed successfully
	 */
	static boolean removeLogCollector(Class<?> logCollector) {

		return logCollector == null ? false : logCollectors.remove(logCollector);
	}

	/**
	 * A context is stored only if none is stored yet, so the first non-null context wins.
	 */
	static void doCatchAll(@Nullable Context context) {
		if (mContext == null && context != null) {
			setContext(context);
		}

		if (!isHandlerSet) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		}
	}

	static void catchException(Context context, Throwable th) {
		catchException(context, th, false);
	}

	/**
	 * The context argument is used only when no handler instance exists yet; otherwise handling
	 * needs a context already stored by an earlier doCatchAll, and without one the exception is
	 * silently dropped.
	 */
	static void catchException(Context context, Throwable th, boolean isFatal) {
		if (mSelf == null) {
			doCatchAll(context);
		}

		if (mContext != null && mSelf != null) {
			mSelf.handleException(Thread.currentThread(), th, isFatal);
		}
	}

	static void catchExceptionNoDesc(Context context, Throwable th, boolean isFatal) {
		if (mSelf == null) {
			doCatchAll(context);
		}

		if (mContext != null && mSelf != null) {
			mSelf.handleExceptionNoDesc(Thread.currentThread(), th, isFatal);
		}
	}

	/**
	 * Stores the application context rather than the one passed in, and fetches the notification
	 * manager once.
	 */
	private static void setContext(Context context) {
		mContext = context.getApplicationContext();
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	private static Intent createCrashLogIntent(File[] log, boolean isFatal) {
		return createCrashLogIntent(log, isFatal, false);
	}

	/**
	 * Builds the intent for the report activity, or for whatever ExFactory.getImplClass returns
	 * for it. If that class cannot be loaded, a bare Intent with no extras is returned. log[0]
	 * must be the main crash file; the other entries become file URIs in "crash_streams", e.g.
	 * three files give two URIs.
	 */
	private static Intent createCrashLogIntent(File[] log, boolean isFatal, boolean noDesc) {
		Class<?> cls = null;
		try {
			cls = Class.forName("tiny.lib.log.ui.CrashReportActivity");
		} catch (ClassNotFoundException e) {
		}

		if (cls != null) {
			cls = ExFactory.getImplClass(cls);
		}

		Intent newIntent = null;
		if (cls == null) {
			newIntent = new Intent();
		} else {
			newIntent = new Intent(mContext, cls);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			newIntent.putExtra("crash_file", log[0].getAbsolutePath());
			newIntent.putExtra("crash_dir", log[0].getParent());
			newIntent.putExtra("crash_fatal", isFatal);
			newIntent.putExtra("no_desc", noDesc);

			if (log.length > 1) {
				ArrayList<Uri> uris = new ArrayList<Uri>(log.length - 1);
				for (int i = 1; i < log.length; ++i) {
					uris.add(Uri.fromFile(log[i]));
				}
				newIntent.putParcelableArrayListExtra("crash_streams", uris);
			}

			newIntent.putExtra("crash_notify_id", NOTIFICATION_ID);
		}
		return newIntent;
	}

	/**
	 * Looks up a string resource by name so the app can override the text; falls back to the
	 * default when there is no context or the lookup returns 0.
	 */
	private static String getString(String resName, String defaultString) {
		String ret = defaultString;
		if (mContext != null) {
			int resId = ResourceUtils.getNamedResourceId(mContext, "string", resName);
			if (resId != 0) {
				ret = mContext.getString(resId);
			}
		}

		return ret;
	}

	/**
	 * An app can override the icon with a drawable named log_override_notify_icon; otherwise the
	 * system error icon is used. The ticker fills the app label into the format string, e.g. "%s
	 * crashed" gives "MyApp crashed".
	 */
	private static void addNotification(File[] log, boolean isFatal, boolean noDesc) {
		L.e("adding crash notification");
		int iconId = ResourceUtils.getNamedResourceId(mContext, "drawable", "log_override_notify_icon");
		if (iconId == 0) {
			iconId = android.R.drawable.stat_notify_error;
		}

		CharSequence appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
		if (appName == null) {
			appName = "TinyApp";
		}

		String ticker = String.format(getString("lib_log_notify_ticker_message", "%s crashed"), appName);

		Intent intent = createCrashLogIntent(log, isFatal, noDesc);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
		// notification carries this crash's files.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

		Notification n = builder.setSmallIcon(iconId).setTicker(ticker).setContentTitle(appName)
				.setContentText(getString("lib_log_notify_content_message", "I have crashed, select to send report"))
				.setContentIntent(pi).setPriority(android.support.v4.app.NotificationCompat.PRIORITY_LOW).build();

		mNotificationManager.notify(NOTIFICATION_ID, n);
	}

	/**
	 * Starts the report activity directly; nothing is done if there is no context or no log.
	 */
	private static void startCrashReport(File[] log, boolean isFatal) {
		if (mContext != null && log != null) {
			Intent intent = createCrashLogIntent(log, isFatal);
			mContext.startActivity(intent);
		}
	}

	private static void startCrashReport(File[] log, boolean isFatal, boolean noDesc) {
		if (mContext != null && log != null) {
			Intent intent = createCrashLogIntent(log, isFatal, noDesc);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Creates a dump directory and a crash-*.log file in it, writes the main report through an
	 * ExHandlerWriter, then returns that file first, followed by any extra files. The exception
	 * subject is set on L while writing and is cleared in finally, even on failure. An Exception
	 * is printed and an Error is swallowed; in both cases null is returned.
	 */
	private File[] collectDebugLog(Thread t, Throwable e, boolean isFatal) {
		File[] outVal = null;
		File loggscatFile;

		File baseDir = getCrashLogDir();
		File logBaseDir = ExceptionHandler.getCrashTempDir(baseDir);
		if (logBaseDir == null) {
			return null;
		}

		loggscatFile = ExceptionHandler.getTempFile(logBaseDir);
		if (loggscatFile == null) {
			return null;
		}

		OutputStream os = null;
		try {
			try {
				L.setExceptionSubject(e, isFatal);
				os = new FileOutputStream(loggscatFile);
				OutputStreamWriter osw = new OutputStreamWriter(os);
				ExHandlerWriter w = new ExHandlerWriter(osw);
				File[] addLogs = collectDebugLog(logBaseDir, w, t, e, isFatal);
				// Closing flushes the 8192-char buffer into the file before the file is handed
				// out.
				w.close();
				outVal = new File[1 + (addLogs != null ? addLogs.length : 0)];
				int i = 0;
				outVal[i++] = loggscatFile;
				if (addLogs != null) {
					for (File file : addLogs) {
						outVal[i++] = file;
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} catch (Throwable th) {
				// errors are swallowed silently, no log is returned
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Throwable th) {
					// do nothing
				}
			}

			L.setExceptionSubject(null, false);
		}

		return outVal;
	}

	/**
	 * A LogCollector subclass is built through its public no-arg constructor; if it is disabled,
	 * null is returned without the fallback. If construction or buildLog throws, the static-method
	 * search below is tried. That search invokes the first static File[] method taking (File,
	 * BufferedWriter); if invoking it throws, the search continues with the next such method.
	 */
	private File[] invokeLogCollector(Class<?> cls, File tmpDir, BufferedWriter w) {
		if (cls == null) {
			return null;
		}

		if (L.LogCollector.class.isAssignableFrom(cls)) {
			try {
				Constructor<?> constr = cls.getConstructor();
				constr.setAccessible(true);
				L.LogCollector inst = (L.LogCollector) constr.newInstance();

				return inst.isEnabled() ? inst.buildLog(tmpDir, w) : null;
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		// fall back to a static File[] method taking (File, BufferedWriter)
		for (Method method : cls.getDeclaredMethods()) {
			if (!Modifier.isStatic(method.getModifiers())) {
				continue;
			}

			if (method.getReturnType() == File[].class) {
				Class<?>[] prms = method.getParameterTypes();
				if (prms == null || prms.length != 2) {
					continue;
				}

				if (prms[0] != File.class || prms[1] != BufferedWriter.class) {
					continue;
				}

				try {
					Object retObj = method.invoke(null, tmpDir, w);
					return (retObj != null && retObj instanceof File[]) ? (File[]) retObj : null;
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Writes the main report into w and returns the extra files: collector outputs and
	 * build-info.txt. Returns null when there are none. Collectors write into the same w, so their
	 * text lands between the thread stacks and the internal log.
	 */
	private File[] collectDebugLog(File logBaseDir, ExHandlerWriter w, Thread t, Throwable e, boolean isFatal)
			throws IOException, IllegalAccessException {

		PackageInfo pi = null;
		if (mContext != null) {
			PackageManager pm = mContext.getPackageManager();
			try {
				pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		String versionDecr = null;
		if (pi != null) {
			// For example, versionCode 42 and versionName "1.3" give "42-1.3".
			versionDecr = pi.versionCode + "-" + pi.versionName;
		}

		if (e instanceof L.TriggeredException) {
			L.TriggeredException trEx = (L.TriggeredException) e;
			String msg = trEx.getMessage();
			if (msg != null) {
				w.write("TRIGERR");
				if (versionDecr != null) {
					w.write("-");
					w.write(versionDecr);
				}
				w.write(":");
				w.write(" ");
				w.write(msg);
				w.newLine();
				w.newLine();
				// For a triggered exception with a message, this becomes "TRIGERR-42-1.3: msg" and
				// is later written as the first line of build-info.txt.
				versionDecr = String.format("TRIGERR-%s:", versionDecr);
				versionDecr += " " + msg;
			}
		}

		// Application infos
		if (pi != null) {
			writePackageInfo(w, "", pi);
		}

		// Thread info
		w.write(String.format("subject thread [%s-%s]", t.getName(), t.getId()));
		w.newLine();
		writeBuild(w);
		w.newLine();
		writeThreadId(w, t);
		w.newLine();
		// write exception
		if (e != null && e instanceof L.TriggeredException) {
			w.write("UserEvent with message " + e.getMessage());
		} else {
			writeThrowable(w, "", e);
		}

		w.newLine();

		// stack traces
		if (isFatal) {
			// Dumping every thread's stack is best effort; a failure here leaves the rest of the
			// report intact.
			try {
				w.write("===== Threads stacks =====\n");
				Map<Thread, StackTraceElement[]> st = Thread.getAllStackTraces();
				for (Thread th : st.keySet()) {
					writeThreadId(w, th);
					w.newLine();
					writeStackTrace(w, INDENT_STR + INDENT_STR, st.get(th));
					w.newLine();
					w.newLine();
				}

				w.write("===== end of threads =====\n");

			} catch (Throwable th) {
				// do nothing
			}
		}

		ArrayList<File> extraStreams = new ArrayList<File>();

		// Registered log collectors
		if (logCollectors.size() > 0) {
			// HashSet iteration order is unspecified, so collector output appears in no fixed
			// order.
			for (Iterator<Class<?>> it = logCollectors.iterator(); it.hasNext();) {
				Class<?> cls = it.next();
				File[] addFs = invokeLogCollector(cls, logBaseDir, w);
				if (addFs != null && addFs.length > 0) {
					for (File f : addFs) {
						extraStreams.add(f);
					}
				}
			}
		}

		// build file
		try {
			// build-info.txt holds the version line and the Build fields; a failure here just
			// leaves it out of the returned files.
			File f = new File(logBaseDir, "build-info.txt");
			ExHandlerWriter ow = new ExHandlerWriter(OutputFileWriter.create(f.getAbsolutePath()));
			// build version in string format
			ow.write(versionDecr);
			ow.newLine();
			writeBuild(ow);
			ow.close();

			extraStreams.add(f);
		} catch (Throwable th) {
			// do nothing
		}

		// The array is taken here because later steps add no further files.
		File[] ret = extraStreams.toArray(new File[extraStreams.size()]);

		w.newLine();
		w.write("======Internal log:");
		w.newLine();

		LongSparseArray<String> threadNames = new LongSparseArray<String>();
		LongSparseArray<String> threadIds = new LongSparseArray<String>();
		int idMaxLen = 0;
		// Each thread id is recorded once, under its first-seen name, as uppercase hex; idMaxLen
		// tracks the longest hex string.
		for (L.ErrorLine v : L.mErrorsList) {
			if (threadNames.indexOfKey(v.threadId) < 0) {
				threadNames.put(v.threadId, v.threadName);
				String s = String.format("%X", v.threadId);
				threadIds.put(v.threadId, s);
				idMaxLen = Math.max(idMaxLen, s.length());
			}
		}

		// pad thread ids with leading zeros to the same width
		StringBuilder builder = new StringBuilder(idMaxLen + 1);
		// LongSparseArray keeps keys sorted, and both arrays hold the same keys, so index i refers
		// to the same thread in threadIds and threadNames. For example, ids 0x1 and 0x1A3 give
		// idMaxLen 3, and "1" becomes "001".
		for (int i = 0; i < threadIds.size(); ++i) {
			String s = threadIds.valueAt(i);
			if (s.length() < idMaxLen) {
				builder.setLength(0);
				for (int nulCnt = idMaxLen - s.length(); builder.length() < nulCnt; builder.append('0'))
					;
				builder.append(s);
				threadIds.setValueAt(i, builder.toString());
			}
		}

		w.write("Thread names:");
		w.newLine();

		for (int i = 0; i < threadNames.size(); ++i) {
			w.write(threadIds.valueAt(i));
			w.write(": ");
			w.write(threadNames.valueAt(i));
			w.newLine();
		}

		// Iterates over a toArray snapshot; every line's thread id has a padded entry from the
		// loop above.
		for (Object obj : L.mErrorsList.toArray()) {
			L.ErrorLine l = (L.ErrorLine) obj;
			w.write(threadIds.get(l.threadId));
			w.write(" ");
			w.write(l.toString());
			w.newLine();
		}

		w.newLine();

		writeLogcat(w);
		// An empty array is turned into null, which the caller treats as no extra files.
		if (ret.length == 0) {
			ret = null;
		}

		return ret;
	}

	/**
	 * When obj is null, only static fields of cls are written; with cls null, obj's own class is
	 * used. Fields that throw IllegalAccessException are skipped. Primitive arrays need a cast to
	 * the matching Arrays.toString overload. A field named SERIAL is written as "xxx" instead of
	 * its value.
	 */
	private void writeObjFields(ExHandlerWriter w, Class<?> cls, Object obj) throws IOException {
		if (cls == null) {
			if (obj == null) {
				return;
			} else {
				cls = obj.getClass();
			}
		}

		Class<?> comp;
		for (Field fl : cls.getDeclaredFields()) {
			if (obj == null && !Modifier.isStatic(fl.getModifiers())) continue;
			try {
				Object val = fl.get(obj);
				w.write(INDENT_STR);
				w.write(fl.getName());
				w.write("=");
				if (val == null) {
					w.write("null");
				} else if (val.getClass().isArray()) {
					comp = val.getClass().getComponentType();
					if (comp.isPrimitive()) {
						if (comp == byte.class) {
							w.write(Arrays.toString((byte[]) val));
						} else if (comp == boolean.class) {
							w.write(Arrays.toString((boolean[]) val));
						} else if (comp == char.class) {
							w.write(Arrays.toString((char[]) val));
						} else if (comp == short.class) {
							w.write(Arrays.toString((short[]) val));
						} else if (comp == int.class) {
							w.write(Arrays.toString((int[]) val));
						} else if (comp == long.class) {
							w.write(Arrays.toString((long[]) val));
						} else if (comp == float.class) {
							w.write(Arrays.toString((float[]) val));
						} else if (comp == double.class) {
							w.write(Arrays.toString((double[]) val));
						}
					} else {
						w.write(Arrays.toString((Object[]) val));
					}
				} else {
					if ("SERIAL".equals(fl.getName())) {
						val = "xxx";
					}
					w.write(val.toString());
				}

				w.newLine();
			} catch (IllegalAccessException e) {
				// do nothing
			}
		}
	}

	/**
	 * Dumps the static fields of Build and Build.VERSION.
	 */
	private void writeBuild(ExHandlerWriter w) throws IOException {
		w.write("Build info:");
		w.newLine();
		writeObjFields(w, Build.class, null);
		w.write("Version:");
		w.newLine();
		writeObjFields(w, Build.VERSION.class, null);

	}

	/**
	 * Writes one line such as "package: com.x [42, 1.3]".
	 */
	private void writePackageInfo(ExHandlerWriter w, String prefix, PackageInfo pi) throws IOException {
		w.write(prefix);
		w.write("package: ");
		w.write(pi.packageName);
		w.write(" [");
		w.write(Integer.toString(pi.versionCode));
		w.write(", ");
		w.write(pi.versionName);
		w.write("]");

		w.newLine();
	}

	/**
	 * Writes name, id, group and upper-case state with no trailing newline; callers add it.
	 */
	private void writeThreadId(ExHandlerWriter w, Thread t) throws IOException {
		w.write("Thread \"");
		w.write(t.getName());
		w.write("\", id=");
		w.write(Long.toString(t.getId()));
		w.write(", group=");
		ThreadGroup tg = t.getThreadGroup();
		w.write(tg != null ? tg.getName() : "null");

		w.write(" ");
		String s = t.getState() != null ? t.getState().toString() : "unknown";
		w.write(s.toUpperCase());
	}

	/**
	 * Each frame becomes "prefix at Class.method(File:line)"; a null file name is written as
	 * "null" by ExHandlerWriter.
	 */
	private void writeStackTrace(ExHandlerWriter w, String prefix, StackTraceElement[] stack) throws IOException {
		w.write(prefix);
		w.write("Stack trace:");
		w.newLine();
		for (StackTraceElement elem : stack) {
			w.write(prefix);
			w.write(" ");
			w.write("at ");
			w.write(elem.getClassName());
			w.write(".");
			w.write(elem.getMethodName());
			w.write("(");
			w.write(elem.getFileName());
			w.write(":");
			String s = Integer.toString(elem.getLineNumber());
			w.write(s);
			w.write(")");
			w.newLine();
		}
	}

	/**
	 * Recurses through the cause chain, and each level adds one space to the prefix, so nested
	 * causes are indented further.
	 */
	private void writeThrowable(ExHandlerWriter w, String prefix, Throwable e) throws IOException {
		w.write("Exception ");
		w.write(e.getClass().getName());
		w.write(" with message '");
		w.write(e.getMessage());
		w.write("'");
		w.newLine();
		writeStackTrace(w, prefix, e.getStackTrace());

		Throwable cause = e.getCause();
		if (cause != null) {
			w.write(prefix);
			w.write(" ");
			w.write("in case of ");
			writeThrowable(w, prefix + " ", cause);
		}
	}

	/**
	 * Runs logcat in dump mode (-d) on the main buffer and copies its last lines. Any failure only
	 * truncates this section; the reader is closed and the process destroyed in finally.
	 */
	private void writeLogcat(ExHandlerWriter w) throws IOException {
		w.write("======Logcat log:");
		w.newLine();

		BufferedReader r = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time", "-b", "main", "*:V" });
			char[] buf = new char[1024];
			r = new BufferedReader(new InputStreamReader(p.getInputStream()), buf.length);

			// keep only the last lines of the logcat output
			LinkedList<String> lastLines = new LinkedList<String>();
			String line;
			while ((line = r.readLine()) != null) {
				lastLines.add(line);
				// For example, 7000 lines of output leave the last 5000 after the first 2000 are
				// dropped one by one.
				while (lastLines.size() > LOGCAT_MAX_LINES) {
					lastLines.removeFirst();
				}
			}

			for (String l : lastLines) {
				w.write(l);
				w.newLine();
			}
		} catch (Exception e) {
			// do nothing
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (Exception e) {
					// do nothing
				}
			}

			if (p != null) {
				try {
					p.destroy();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Resolves to cache/crash_dump under the home directory. Returns null if there is no home
	 * directory, if the path exists but is not a directory, or on a SecurityException; the result
	 * of mkdirs is not checked.
	 */
	static File getCrashLogDir() {
		File ret = null;
		File homeDir = Utils.getHomeDirectory(mContext);
		if (homeDir == null) {
			return ret;
		}

		ret = new File(homeDir, "cache/" + CRASH_LOG_DIR);
		try {
			boolean exists = ret.exists();
			if (exists && !ret.isDirectory()) {
				ret = null;
			} else if (!exists) {
				ret.mkdirs();
			}
		} catch (SecurityException e) {
			ret = null;
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Create directory for log collecting. Directory name is like "dump-hex"
	 * with timestamp
	 * 
	 * @param root
	 *            Folder for crush dumps
	 * @return Directory to place logs. May be null
	 */
	private static File getCrashTempDir(File root) {
		// The directory name uses the time in hex milliseconds, e.g. dump-18c3a2b1f00. Null is
		// returned if that path is a file or cannot be created.
		File ret = null;
		if (root != null && (!root.exists() || root.isDirectory())) {
			String subDirName = "dump-" + Long.toHexString(System.currentTimeMillis());
			ret = new File(root, subDirName);
			if (ret.exists() && !ret.isDirectory()) {
				ret = null;
			} else if (!ret.exists() && !ret.mkdirs()) {
				ret = null;
			}
		}

		return ret;
	}

	/**
	 * The name uses the time in seconds, and createTempFile adds a unique part, so two crashes in
	 * the same second still get separate files; returns null on IOException.
	 */
	private static File getTempFile(File root) {
		File ret = null;
		if (root != null) {
			String fileTemplate = "crash-" + Long.toString(System.currentTimeMillis() / 1000);
			String ext = ".log";
			try {
				ret = File.createTempFile(fileTemplate, ext, root);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * A buffered writer with an 8192-char buffer that writes the text "null" in place of null
	 * strings, so null messages, names or values never throw.
	 */
	final class ExHandlerWriter extends BufferedWriter {
		public ExHandlerWriter(Writer out) {
			super(out, 8192);
		}

		@Override
		public void write(String str) throws IOException {
			str = str == null ? "null" : str;
			super.write(str);
		}

		@Override
		public void write(String str, int offset, int count) throws IOException {
			str = str == null ? "null" : str;
			super.write(str, offset, count);
		}
	}
}
