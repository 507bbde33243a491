// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.engine.options.resolutionpolicy;

public abstract class BaseResolutionPolicy implements IResolutionPolicy {
}
