// Stand-in for the device's GPU (OpenGL ES 2.0/3.0 through libGDX's AndroidGL20/AndroidGL30, and the GL10
// that GLSurfaceView hands its Renderer). It accepts every call, hands out object ids, reports shaders
// compiled and linked and framebuffers complete, and draws nothing: read-backs stay zero.
package device;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;

/**
 * gl30 and gl10 each build a dynamic proxy whose handler answers by method name and otherwise
 * returns a zero, false, empty string or null of the return type; gl30's handler also counts each
 * GL call under its own lock, in a counter that calls() reads through the Counted interface.
 */
public final class StandInGpu {
    private StandInGpu() {
    }

    /** A GL30 (so also a GL20) for libGDX; calls() counts the calls it has taken. */
    public static GL30 gl30(final String version) {
        final long[] counter = new long[1];
        return (GL30) Proxy.newProxyInstance(StandInGpu.class.getClassLoader(), new Class<?>[] {GL30.class, Counted.class},
                new InvocationHandler() {
                    private int nextId = 1;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("hashCode")) return System.identityHashCode(proxy);
                        if (name.equals("equals")) return proxy == args[0];
                        if (name.equals("toString")) return "GPU stand-in (" + version + ")";
                        if (name.equals("calls")) return counter[0];
                        synchronized (this) {
                            counter[0]++;
                            switch (name) {
                            case "glGetString":
                                int what = (Integer) args[0];
                                if (what == GL20.GL_VERSION) return version;
                                // Gives an empty extension list, unlike a real driver, which lists
                                // the extensions it supports.
                                if (what == GL20.GL_EXTENSIONS) return "";
                                return "stand-in";
                            case "glCreateShader":
                            case "glCreateProgram":
                            case "glGenTexture":
                            case "glGenBuffer":
                            case "glGenFramebuffer":
                            case "glGenRenderbuffer":
                                return nextId++;
                            case "glGenTextures":
                            case "glGenBuffers":
                            case "glGenFramebuffers":
                            case "glGenRenderbuffers":
                            case "glGenVertexArrays":
                            case "glGenQueries":
                            case "glGenSamplers":
                            case "glGenTransformFeedbacks":
                                int n = (Integer) args[0];
                                if (args[1] instanceof IntBuffer) {
                                    IntBuffer buffer = (IntBuffer) args[1];
                                    for (int i = 0; i < n; i++) buffer.put(buffer.position() + i, nextId++);
                                } else {
                                    int[] ids = (int[]) args[1];
                                    int offset = (Integer) args[2];
                                    for (int i = 0; i < n; i++) ids[offset + i] = nextId++;
                                }
                                return null;
                            case "glCheckFramebufferStatus":
                                // Always reports a complete framebuffer whatever is attached,
                                // unlike a real driver, which checks the attachments.
                                return GL20.GL_FRAMEBUFFER_COMPLETE;
                            case "glGetShaderiv":
                            case "glGetProgramiv": {
                                int pname = (Integer) args[1];
                                // Compile, link and validate status are always 1 here, so a shader
                                // with errors still passes, unlike OpenGL ES, where a failed step
                                // reports GL_FALSE and leaves an info log.
                                int value = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS
                                        || pname == GL20.GL_VALIDATE_STATUS ? 1 : 0;
                                put(args[2], value);
                                return null;
                            }
                            case "glGetIntegerv": {
                                int pname = (Integer) args[0];
                                int value = 0;
                                // These limits are fixed here, where a real device reports its
                                // own.
                                if (pname == GL20.GL_MAX_TEXTURE_SIZE) value = 4096;
                                else if (pname == GL20.GL_MAX_TEXTURE_IMAGE_UNITS || pname == GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS
                                        || pname == GL20.GL_MAX_VERTEX_ATTRIBS) value = 16;
                                put(args[1], value);
                                return null;
                            }
                            default:
                                return zero(method.getReturnType());
                            }
                        }
                    }
                });
    }

    /** The GL10 that GLSurfaceView passes to the Renderer callbacks: AndroidGraphics only reads its strings. */
    public static javax.microedition.khronos.opengles.GL10 gl10(final String version) {
        return (javax.microedition.khronos.opengles.GL10) Proxy.newProxyInstance(StandInGpu.class.getClassLoader(),
                new Class<?>[] {javax.microedition.khronos.opengles.GL10.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("hashCode")) return System.identityHashCode(proxy);
                        if (name.equals("equals")) return proxy == args[0];
                        if (name.equals("toString")) return "GL10 stand-in (" + version + ")";
                        if (name.equals("glGetString")) {
                            return (Integer) args[0] == javax.microedition.khronos.opengles.GL10.GL_VERSION ? version : "stand-in";
                        }
                        return zero(method.getReturnType());
                    }
                });
    }

    /** The number of GL calls a stand-in from gl30() has taken. */
    public static long calls(GL20 gl) {
        return gl instanceof Counted ? ((Counted) gl).calls() : 0;
    }

    private static void put(Object target, int value) {
        if (target instanceof IntBuffer) {
            IntBuffer buffer = (IntBuffer) target;
            buffer.put(buffer.position(), value);
        } else if (target instanceof int[]) {
            ((int[]) target)[0] = value;
        }
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == String.class) return "";
        return null;
    }

    /** Implemented by the stand-ins from gl30(). */
    public interface Counted {
        long calls();
    }
}
