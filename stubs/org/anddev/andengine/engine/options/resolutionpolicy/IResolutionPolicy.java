// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.engine.options.resolutionpolicy;

/** How the camera is laid on the surface view. */
public interface IResolutionPolicy {
}
