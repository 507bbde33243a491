/*
 * A singleton that decodes images on one low-priority background HandlerThread and reports each
 * result on the UI thread. Each request becomes a MSG_LOAD message, and messages run one at a time
 * in the order sent. A request loads either a preview no larger than previewSize or the full
 * image, and its listener is called even on failure, with a null bitmap.
 */
package com.pelmetix.lib.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;

public class ImageAsyncLoader implements Handler.Callback {
	public interface LoadListener {
		void onImageLoaded(String uri, Bitmap bmp, Object userData);
	}
	
	private static class LoadTask {
		public final String uri;
		public final boolean loadAsIs;
		public final LoadListener listener;
		public final Object userData;

		private LoadTask(String uri, boolean loadAsIs,
				LoadListener listener, Object userData) {
			this.uri = uri;
			this.loadAsIs = loadAsIs;
			this.listener = listener;
			this.userData = userData;
		}
		
		@Override
		public String toString() {
			return "LoadTask(" + loadAsIs + "; " + uri + ")";
		}
	}
	
	private static final int MSG_LOAD = 0x200;
	
	/**
	 * Created when the class loads, so the worker thread starts once and is shared by all callers.
	 */
	private static ImageAsyncLoader inst = new ImageAsyncLoader();
	
	public static ImageAsyncLoader get() {
		return inst;
	}
	
	private final int previewSize = StyledUtils.fromDp(90);
	private final Handler handler;
	
	private ImageAsyncLoader() {
		HandlerThread handlerThread = new HandlerThread("imgPreviewLoader");
		handlerThread.setPriority(Thread.MIN_PRIORITY);
		handlerThread.start();
		
		handler = new Handler(handlerThread.getLooper(), this);
	}
	
	public int getPreviewSize() {
		return previewSize;
	}
	
	/**
	 * The listener must be non-null, because it is called without a check once loading ends.
	 */
	public void loadImagePreview(String uri, LoadListener listener, Object userData) {
		handler.sendMessage(handler.obtainMessage(MSG_LOAD,
				new LoadTask(uri, false, listener, userData)));
	}
	
	public void loadFullImage(String uri, LoadListener listener, Object userData) {
		handler.sendMessage(handler.obtainMessage(MSG_LOAD,
				new LoadTask(uri, true, listener, userData)));
	}
	
	/**
	 * Reposts itself to the UI thread when needed, so listeners always run there.
	 */
	private void invokeObservers(final LoadTask task, final Bitmap bmp) {
		if (!ExFactory.isOnUiThread()) {
			ExFactory.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invokeObservers(task, bmp);
				}
			});
		}
		else {
			task.listener.onImageLoaded(task.uri, bmp, task.userData);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		switch (msg.what) {
			case MSG_LOAD:
				doLoadImageAsync((LoadTask) msg.obj);
				break;
			
			default:
				// Returning false lets the Handler pass unknown message codes on to its own
				// handling.
				result = false;
				break;
		}
		
		return result;
	}
	
	private void doLoadImageAsync(LoadTask task) {
		Bitmap bmp = null;
		
		try {
			if (task.loadAsIs)
				bmp = ImageUtils.loadFullSize(task.uri);
			else
				bmp = ImageUtils.loadPreview(task.uri, previewSize);
			if (bmp == null) {
				L.e("Error generating preview for %s", task);
			}
		}
		catch (Throwable ignored) {
			L.e("Error loading image: %s", ignored, task);
		}
		
		invokeObservers(task, bmp);
	}
}
