// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.vertex;

/** The vertices of a rectangle on the GPU: none here. */
public class RectangleVertexBuffer {
}
