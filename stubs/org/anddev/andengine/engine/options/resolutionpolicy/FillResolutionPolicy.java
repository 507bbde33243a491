// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.engine.options.resolutionpolicy;

/** The camera fills the whole surface view, each axis scaled on its own. */
public class FillResolutionPolicy extends BaseResolutionPolicy {
}
