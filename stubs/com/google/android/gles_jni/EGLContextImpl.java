// Stand-in for android-all's com.google.android.gles_jni.EGLContextImpl: EGL10's constants
// (EGL_NO_CONTEXT) build one, and the device's version builds the native GLImpl, which cannot load
// off-device. This one holds the context handle only; nothing on the host's path asks it for a GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
