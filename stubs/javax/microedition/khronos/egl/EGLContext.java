// Stand-in for android-all's javax.microedition.khronos.egl.EGLContext: on a device it hands out the
// native EGL (com.google.android.gles_jni.EGLImpl), which cannot load off-device. This one hands out an
// EGL10 that says yes to everything and reports one config with RGBA8888 and a 16-bit depth buffer,
// so libGDX's AndroidGraphics runs unmodified under Robolectric (see device.Device).
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("equals")) return proxy == args[0];
                    if (name.equals("toString")) return "EGL10 stand-in";
                    if (name.equals("eglChooseConfig")) {
                        if (args.length > 4 && args[4] instanceof int[] && ((int[]) args[4]).length > 0) {
                            ((int[]) args[4])[0] = 1;
                        }
                        return true;
                    }
                    if (name.equals("eglGetConfigAttrib")) {
                        int attribute = (Integer) args[2];
                        int[] value = (int[]) args[3];
                        if (attribute >= EGL10.EGL_ALPHA_SIZE && attribute <= EGL10.EGL_RED_SIZE) {
                            value[0] = 8;
                        } else if (attribute == EGL10.EGL_DEPTH_SIZE) {
                            value[0] = 16;
                        } else {
                            value[0] = 0;
                        }
                        return true;
                    }
                    if (name.equals("eglGetError")) return EGL10.EGL_SUCCESS;
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    if (type == String.class) return "";
                    return null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
