/*
 * Runs as a foreground service that starts another service on a caller's behalf, and later leaves
 * the foreground and stops. start packs a notification id and a destination intent into a start_fg
 * intent sent to this service. handleCommand unpacks them, calls startForeground with an empty
 * Notification under that id, and then starts the destination. stopMe sends stop_fg, which removes
 * the notification and stops the service.
 */
package com.pelmetix.lib.runtime;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.pelmetix.lib.utils.AndVer;

import tiny.lib.misc.ExFactory;
import tiny.lib.misc.app.ExService;
import tiny.lib.misc.utils.IntentUtils;

public class FgServiceEmulator extends ExService {

	private static final String EXTRA_NOTIFY_ID = "notify_id";
	private static final String EXTRA_DST_INTENT = "dst_intent";

	private static final String ACTION_START_FG = "start_fg";
	private static final String ACTION_STOP_FG = "stop_fg";

	public static void start(Service context, int notification_id, Intent dst_intent) {
		Intent intent = IntentUtils.getIntent(FgServiceEmulator.class);
		intent.setAction(ACTION_START_FG);
		intent.putExtra(EXTRA_DST_INTENT, dst_intent);
		intent.putExtra(EXTRA_NOTIFY_ID, notification_id);
		context.startService(intent);
	}

	/**
	 * True from API level 18 upward.
	 */
	public static boolean isRequired() {
		return AndVer.API >= 18;
	}

	public static void stopMe() {
		Intent intent = IntentUtils.getIntent(FgServiceEmulator.class);
		intent.setAction(ACTION_STOP_FG);
		ExFactory.startService(intent);
	}

	@Override
	public int handleCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, so neither branch runs.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_STOP_FG.equals(action)) {
			stopForeground(true);
			stopSelf();
		} else if (ACTION_START_FG.equals(action)) {
			// Falls back to id 0 when the extra is missing.
			int nid = intent.getIntExtra(EXTRA_NOTIFY_ID, 0);
			Intent dst_intent = intent.getParcelableExtra(EXTRA_DST_INTENT);
			startForeground(nid, new Notification());
			startService(dst_intent);
		}
		return 0;
	}
}
