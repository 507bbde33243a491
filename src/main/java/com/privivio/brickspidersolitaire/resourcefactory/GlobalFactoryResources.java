/*
 * Supplies app-wide settings to the engine: landscape orientation, a 720 by 480 camera, and
 * several strings read from the app's resources through the stored Context. The class extends
 * `AppInfo` and returns itself from `getAppInfo`, so one object fills both roles.
 */
package com.privivio.brickspidersolitaire.resourcefactory;

import android.content.Context;

import com.lanlelin.cardgames.engine.itf.GlobalFactoryResourcesInterface;
import com.lanlelin.cardgames.engine.utils.AppInfo;
import com.privivio.brickspidersolitaire.R;

import org.anddev.andengine.engine.options.EngineOptions;

public class GlobalFactoryResources extends AppInfo  implements GlobalFactoryResourcesInterface{

	private final Context ctx;
	/**
	 * Camera size in engine units, paired with landscape orientation below.
	 */
	private static final int CAMERA_WIDTH = 720;
	private static final int CAMERA_HEIGHT = 480;

	public GlobalFactoryResources(Context ctx){
		this.ctx = ctx;
	}

	@Override
	public String getAppName() {
		return ctx.getResources().getString(R.string.app_fullname);
	}

	@Override
	public EngineOptions.ScreenOrientation getOrientation() {
		return EngineOptions.ScreenOrientation.LANDSCAPE;
	}

	@Override
	public int getCameraWidth() {
		return CAMERA_WIDTH;
	}

	@Override
	public int getCameraHeight() {
		return CAMERA_HEIGHT;
	}

	@Override
	public AppInfo getAppInfo() {
		// The class is itself an `AppInfo`, so no separate object is needed.
		return this;
	}

	@Override
	public String getUid() {
		// Each getter reads its string resource on every call instead of caching it.
		return ctx.getResources().getString(R.string.uid);
	}

	@Override
	public String getPolicyUrl() {
		return ctx.getResources().getString(R.string.policy_url);
	}

	@Override
	public String getInterstialUid() {
		return ctx.getResources().getString(R.string.interstial_uid);
	}
	
}
