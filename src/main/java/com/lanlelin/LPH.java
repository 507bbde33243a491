/*
 * Fluent builders that wrap one Android layout-params object and change it in place, returning the
 * concrete builder type so calls can be chained. Static factories create frame, linear or relative
 * builders from a given or preset width and height. Margin setters are shared through an
 * intermediate class for margin-capable params, and each concrete builder adds the fields of its
 * own layout type. Call get() to obtain the params to hand to a view or window.
 */
package com.lanlelin;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class LPH<C extends LPH, T extends ViewGroup.LayoutParams > {
	
	// FILL_PARENT and MATCH_PARENT hold the same value, so the FP and MP factories build identical
	// params; the preset factories read these fields on every call.
	public static int FP = ViewGroup.LayoutParams.FILL_PARENT, MP = ViewGroup.LayoutParams.MATCH_PARENT, WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	public static LPHFrame frame(int width, int height) { return new LPHFrame( width, height); }
	public static LPHFrame frameFP() { return new LPHFrame( FP, FP); }
	public static LPHFrame frameMP() { return new LPHFrame( MP, MP); }
	public static LPHFrame frameWC() { return new LPHFrame( WC, WC); }
	
	public static LPHLinear linear(int width, int height) { return new LPHLinear( width, height); }
	public static LPHLinear linearFP() { return new LPHLinear( FP, FP); }
	public static LPHLinear linearMP() { return new LPHLinear( MP, MP); }
	public static LPHLinear linearWC() { return new LPHLinear( WC, WC); }
	
	public static LPHRelative relative(int width, int height) { return new LPHRelative( width, height); }
	public static LPHRelative relativeFP() { return new LPHRelative( FP, FP); }
	public static LPHRelative relativeMP() { return new LPHRelative( MP, MP); }
	public static LPHRelative relativeWC() { return new LPHRelative( WC, WC); }
	

	// This is the single instance that every setter writes to; the constructor stores the
	// reference, so changes made after get() still show in the returned object.
	private T mParams;
	
	public LPH( T lParam) {
		mParams = lParam;
	}
	
	public T get () {
		return mParams;
	}
	
	public C setHeight( int height) {
		mParams.height = height;
		// The unchecked cast is only correct because each subclass names itself as C, for example
		// LPHFrame extends LPHMargin<LPHFrame, ...>.
		return (C) this;
	}
	public C setWidth( int width) {
		mParams.width = width;
		return (C) this;
	}
	
	public abstract static class LPHMargin<C extends LPH, T extends ViewGroup.MarginLayoutParams > extends LPH< C, T>{

		/**
		 * Any MarginLayoutParams is accepted and cast to T unchecked; each concrete subclass
		 * passes a new params object of its own matching type.
		 */
		public LPHMargin( ViewGroup.MarginLayoutParams params) {
			super( (T) params);}
		
		public C setMargins( int left, int top, int right, int bottom) {
			get().leftMargin = left;
			get().topMargin = top;
			get().rightMargin = right;
			get().bottomMargin = bottom;
			return (C)this;
		}
		
		public C setBottomMargin( int margin) {
			get().bottomMargin = margin;
			return (C)this;
		}
		
		public C setLeftMargin( int margin) {
			get().leftMargin = margin;
			return (C)this;
		}
		
		public C setRightMargin( int margin) {
			get().rightMargin = margin;
			return (C)this;
		}
		
		public C setTopMargin( int margin) {
			get().topMargin = margin;
			return (C)this;
		}
	}
	

	public static class LPHFrame extends LPHMargin<LPHFrame, FrameLayout.LayoutParams > {
		public LPHFrame(int width, int height) {
			super( new FrameLayout.LayoutParams( width, height)); 
		}
		
		public LPHFrame setGravity(int gravity) {
			get().gravity = gravity;
			return this;
		}
	}
	
	public static class LPHLinear extends LPHMargin<LPHLinear, LinearLayout.LayoutParams > {
		public LPHLinear(int width, int height) {
			super( new LinearLayout.LayoutParams( width, height)); 
		}
		
		public LPHLinear setGravity(int gravity) {
			get().gravity = gravity;
			return this;
		}
		
		public LPHLinear setWeight(float weight) {
			get().weight = weight;
			return this;
		}
	}
	
	public static class LPHRelative extends LPHMargin<LPHRelative, RelativeLayout.LayoutParams > {
		public LPHRelative(int width, int height) {
			super( new RelativeLayout.LayoutParams( width, height)); 
		}
		
		public LPHRelative addRule(int verb) {
			get().addRule(verb);
			return this;
		}
		
		public LPHRelative addRule(int verb, int anchor) {
			get().addRule(verb, anchor);
			return this;
		}
		
		/**
		 * The verb is added first. Then each entry of anchors is passed to the one-argument
		 * addRule, so it is applied as a rule of its own rather than as an anchor for the verb. A
		 * null or empty array adds only the verb.
		 */
		public LPHRelative addRules(int verb, int[] anchors) {
			get().addRule(verb);
			if (anchors!=null && anchors.length>0) {
				for (int o : anchors) get().addRule(o);
			}
			return this;
		}
		
		public LPHRelative alignWithParent(boolean value) {
			get().alignWithParent = value;
			return this;
		}
	}
	
	// This wraps caller-supplied window params and extends LPH directly, so it offers only the
	// width and height setters.
	public static class LPHWManager extends LPH<LPHWManager, WindowManager.LayoutParams > {
		public LPHWManager(WindowManager.LayoutParams params) {
			super( params); 
		}
	}
	
}
