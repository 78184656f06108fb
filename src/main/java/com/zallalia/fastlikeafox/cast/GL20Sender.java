/*
 * Turns each GL20 call made on this object into a record on a Channel instead of running it on a
 * local graphics context. Every method first writes a one-byte opcode that identifies the call,
 * then writes its arguments in parameter order. Calls that return a value or fill a caller's
 * buffer then read the reply from the same channel before returning. All methods share the one
 * channel field, so records appear in the exact order the calls are made. Whatever decodes the
 * stream must read opcodes and argument types in this same sequence.
 */
package com.zallalia.fastlikeafox.cast;

import com.badlogic.gdx.graphics.GL20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Being a concrete class that implements GL20, it must define every interface method, so any code
 * written against GL20 can be handed this object. Each method is a fixed sequence of channel
 * writes, optionally followed by one or two reads, with no local GL state kept.
 */
public class GL20Sender implements GL20 {
    /**
     * The single channel every record is written to and every reply is read from. Because all
     * methods share it, the order of calls on this object is the order of records on the channel.
     */
    private Channel mChannel;

    /**
     * Stores the channel without checking it. A null channel is accepted here, and the first GL
     * call would then throw NullPointerException at its first write.
     */
    public GL20Sender(Channel channel) {
        mChannel = channel;
    }

    /**
     * Shows the simplest record shape: opcode 0 followed by one int. The opcode numbers are
     * positional, so renumbering or reordering any method changes how every later stream is
     * decoded.
     */
    @Override
    public void glActiveTexture(int texture) {
        // Opcodes count up from 0 in method order. The cast keeps each one a single signed byte,
        // which is why codes past 127 appear further down as negative literals.
        mChannel.write((byte) 0);
        mChannel.write(texture);
    }

    @Override
    public void glBindTexture(int target, int texture) {
        mChannel.write((byte) 1);
        mChannel.write(target);
        mChannel.write(texture);
    }

    @Override
    public void glBlendFunc(int sfactor, int dfactor) {
        mChannel.write((byte) 2);
        mChannel.write(sfactor);
        mChannel.write(dfactor);
    }

    @Override
    public void glClear(int mask) {
        mChannel.write((byte) 3);
        mChannel.write(mask);
    }

    /**
     * The four colour components are written as separate floats in red, green, blue, alpha order,
     * so the reader must take four float-sized fields after opcode 4.
     */
    @Override
    public void glClearColor(float red, float green, float blue, float alpha) {
        mChannel.write((byte) 4);
        mChannel.write(red);
        mChannel.write(green);
        mChannel.write(blue);
        mChannel.write(alpha);
    }

    @Override
    public void glClearDepthf(float depth) {
        mChannel.write((byte) 5);
        mChannel.write(depth);
    }

    @Override
    public void glClearStencil(int s) {
        mChannel.write((byte) 6);
        mChannel.write(s);
    }

    /**
     * Booleans are written one by one, in the same parameter order as the interface, after opcode
     * 7.
     */
    @Override
    public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        mChannel.write((byte) 7);
        mChannel.write(red);
        mChannel.write(green);
        mChannel.write(blue);
        mChannel.write(alpha);
    }

    /**
     * The seven int parameters go first and the data buffer goes last. imageSize is sent as given
     * and is not compared here against the buffer's remaining length.
     */
    @Override
    public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border,
            int imageSize, java.nio.Buffer data) {
        mChannel.write((byte) 8);
        mChannel.write(target);
        mChannel.write(level);
        mChannel.write(internalformat);
        mChannel.write(width);
        mChannel.write(height);
        mChannel.write(border);
        mChannel.write(imageSize);
        // The buffer goes through the channel's Buffer-typed write. How many bytes of it are sent
        // is decided by that write, not here.
        mChannel.write(data);
    }

    @Override
    public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
            int format, int imageSize, java.nio.Buffer data) {
        mChannel.write((byte) 9);
        mChannel.write(target);
        mChannel.write(level);
        mChannel.write(xoffset);
        mChannel.write(yoffset);
        mChannel.write(width);
        mChannel.write(height);
        mChannel.write(format);
        mChannel.write(imageSize);
        mChannel.write(data);
    }

    @Override
    public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height,
            int border) {
        mChannel.write((byte) 10);
        mChannel.write(target);
        mChannel.write(level);
        mChannel.write(internalformat);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(width);
        mChannel.write(height);
        mChannel.write(border);
    }

    @Override
    public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width,
            int height) {
        mChannel.write((byte) 11);
        mChannel.write(target);
        mChannel.write(level);
        mChannel.write(xoffset);
        mChannel.write(yoffset);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(width);
        mChannel.write(height);
    }

    @Override
    public void glCullFace(int mode) {
        mChannel.write((byte) 12);
        mChannel.write(mode);
    }

    /**
     * Both the count n and the buffer of texture names are written. Nothing here checks that the
     * buffer holds at least n entries.
     */
    @Override
    public void glDeleteTextures(int n, java.nio.IntBuffer textures) {
        mChannel.write((byte) 13);
        mChannel.write(n);
        mChannel.write(textures);
    }

    /**
     * The single-name form has its own opcode, 14, distinct from the buffer form's 13, so the
     * reader can tell which argument layout follows.
     */
    @Override
    public void glDeleteTexture(int texture) {
        mChannel.write((byte) 14);
        mChannel.write(texture);
    }

    @Override
    public void glDepthFunc(int func) {
        mChannel.write((byte) 15);
        mChannel.write(func);
    }

    @Override
    public void glDepthMask(boolean flag) {
        mChannel.write((byte) 16);
        mChannel.write(flag);
    }

    @Override
    public void glDepthRangef(float zNear, float zFar) {
        mChannel.write((byte) 17);
        mChannel.write(zNear);
        mChannel.write(zFar);
    }

    @Override
    public void glDisable(int cap) {
        mChannel.write((byte) 18);
        mChannel.write(cap);
    }

    @Override
    public void glDrawArrays(int mode, int first, int count) {
        mChannel.write((byte) 19);
        mChannel.write(mode);
        mChannel.write(first);
        mChannel.write(count);
    }

    /**
     * This Buffer overload uses opcode 20. The int-offset overload further down uses opcode 68, so
     * the two argument layouts never share a code.
     */
    @Override
    public void glDrawElements(int mode, int count, int type, java.nio.Buffer indices) {
        mChannel.write((byte) 20);
        mChannel.write(mode);
        mChannel.write(count);
        mChannel.write(type);
        mChannel.write(indices);
    }

    @Override
    public void glEnable(int cap) {
        mChannel.write((byte) 21);
        mChannel.write(cap);
    }

    /**
     * glFinish and glFlush send only their opcode. Neither method reads anything back, so they
     * return as soon as the opcode is written.
     */
    @Override
    public void glFinish() {
        mChannel.write((byte) 22);
    }

    @Override
    public void glFlush() {
        mChannel.write((byte) 23);
    }

    @Override
    public void glFrontFace(int mode) {
        mChannel.write((byte) 24);
        mChannel.write(mode);
    }

    /**
     * This is the first method that reads a reply. It writes n and the caller's buffer, then
     * passes the same buffer to read so the reply lands where the caller expects the generated
     * names. The read has to come after the request, or it would consume bytes meant for a
     * different call.
     */
    @Override
    public void glGenTextures(int n, IntBuffer textures) {
        mChannel.write((byte) 25);
        mChannel.write(n);
        mChannel.write(textures);
        mChannel.read(textures);
    }

    /**
     * There are no arguments, just opcode 26. The returned name is simply the next int read from
     * the channel, so an earlier call whose reply went unread would shift this result.
     */
    @Override
    public int glGenTexture() {
        mChannel.write((byte) 26);
        return mChannel.readInt();
    }

    /**
     * Every call makes a full round trip: it writes opcode 27 and then returns whatever int the
     * channel yields next.
     */
    @Override
    public int glGetError() {
        mChannel.write((byte) 27);
        return mChannel.readInt();
    }

    /**
     * The params buffer is written as part of the request and then refilled by read. For example,
     * a query for one value sends the buffer's current contents and overwrites them with the
     * reply.
     */
    @Override
    public void glGetIntegerv(int pname, IntBuffer params) {
        mChannel.write((byte) 28);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    /**
     * The reply is read as a string instead of an int. The reader of the request must therefore
     * answer opcode 29 with data in the form readString expects.
     */
    @Override
    public String glGetString(int name) {
        mChannel.write((byte) 29);
        mChannel.write(name);
        return mChannel.readString();
    }

    @Override
    public void glHint(int target, int mode) {
        mChannel.write((byte) 30);
        mChannel.write(target);
        mChannel.write(mode);
    }

    @Override
    public void glLineWidth(float width) {
        mChannel.write((byte) 31);
        mChannel.write(width);
    }

    @Override
    public void glPixelStorei(int pname, int param) {
        mChannel.write((byte) 32);
        mChannel.write(pname);
        mChannel.write(param);
    }

    @Override
    public void glPolygonOffset(float factor, float units) {
        mChannel.write((byte) 33);
        mChannel.write(factor);
        mChannel.write(units);
    }

    /**
     * The pixels buffer is sent with the request and then refilled from the reply. The request
     * therefore carries the buffer's current contents, even though the call only uses it for
     * output.
     */
    @Override
    public void glReadPixels(int x, int y, int width, int height, int format, int type, java.nio.Buffer pixels) {
        mChannel.write((byte) 34);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(width);
        mChannel.write(height);
        mChannel.write(format);
        mChannel.write(type);
        mChannel.write(pixels);
        mChannel.read(pixels);
    }

    @Override
    public void glScissor(int x, int y, int width, int height) {
        mChannel.write((byte) 35);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(width);
        mChannel.write(height);
    }

    @Override
    public void glStencilFunc(int func, int ref, int mask) {
        mChannel.write((byte) 36);
        mChannel.write(func);
        mChannel.write(ref);
        mChannel.write(mask);
    }

    @Override
    public void glStencilMask(int mask) {
        mChannel.write((byte) 37);
        mChannel.write(mask);
    }

    @Override
    public void glStencilOp(int fail, int zfail, int zpass) {
        mChannel.write((byte) 38);
        mChannel.write(fail);
        mChannel.write(zfail);
        mChannel.write(zpass);
    }

    /**
     * The format and type ints sit between border and pixels here, which differs from
     * glCompressedTexImage2D's layout. Each opcode has its own field order, taken directly from
     * the method's parameter order.
     */
    @Override
    public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format,
            int type, java.nio.Buffer pixels) {
        mChannel.write((byte) 39);
        mChannel.write(target);
        mChannel.write(level);
        mChannel.write(internalformat);
        mChannel.write(width);
        mChannel.write(height);
        mChannel.write(border);
        mChannel.write(format);
        mChannel.write(type);
        mChannel.write(pixels);
    }

    @Override
    public void glTexParameterf(int target, int pname, float param) {
        mChannel.write((byte) 40);
        mChannel.write(target);
        mChannel.write(pname);
        mChannel.write(param);
    }

    /**
     * The sub-image record has two more ints than the full upload (xoffset and yoffset), written
     * right after level.
     */
    @Override
    public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format,
            int type, java.nio.Buffer pixels) {
        mChannel.write((byte) 41);
        mChannel.write(target);
        mChannel.write(level);
        mChannel.write(xoffset);
        mChannel.write(yoffset);
        mChannel.write(width);
        mChannel.write(height);
        mChannel.write(format);
        mChannel.write(type);
        mChannel.write(pixels);
    }

    @Override
    public void glViewport(int x, int y, int width, int height) {
        mChannel.write((byte) 42);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(width);
        mChannel.write(height);
    }

    /**
     * From here on the methods cover shader, buffer and framebuffer calls. They use the same
     * pattern: an opcode, then the arguments in declaration order.
     */
    @Override
    public void glAttachShader(int program, int shader) {
        mChannel.write((byte) 43);
        mChannel.write(program);
        mChannel.write(shader);
    }

    /**
     * The attribute name goes through the channel's String write as the last field, after the
     * program and index ints.
     */
    @Override
    public void glBindAttribLocation(int program, int index, String name) {
        mChannel.write((byte) 44);
        mChannel.write(program);
        mChannel.write(index);
        mChannel.write(name);
    }

    @Override
    public void glBindBuffer(int target, int buffer) {
        mChannel.write((byte) 45);
        mChannel.write(target);
        mChannel.write(buffer);
    }

    @Override
    public void glBindFramebuffer(int target, int framebuffer) {
        mChannel.write((byte) 46);
        mChannel.write(target);
        mChannel.write(framebuffer);
    }

    @Override
    public void glBindRenderbuffer(int target, int renderbuffer) {
        mChannel.write((byte) 47);
        mChannel.write(target);
        mChannel.write(renderbuffer);
    }

    @Override
    public void glBlendColor(float red, float green, float blue, float alpha) {
        mChannel.write((byte) 48);
        mChannel.write(red);
        mChannel.write(green);
        mChannel.write(blue);
        mChannel.write(alpha);
    }

    @Override
    public void glBlendEquation(int mode) {
        mChannel.write((byte) 49);
        mChannel.write(mode);
    }

    @Override
    public void glBlendEquationSeparate(int modeRGB, int modeAlpha) {
        mChannel.write((byte) 50);
        mChannel.write(modeRGB);
        mChannel.write(modeAlpha);
    }

    @Override
    public void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
        mChannel.write((byte) 51);
        mChannel.write(srcRGB);
        mChannel.write(dstRGB);
        mChannel.write(srcAlpha);
        mChannel.write(dstAlpha);
    }

    /**
     * Unlike most methods, the data buffer is not the last field. Usage follows it because the
     * fields track the parameter order exactly, so a reader must decode the buffer before it
     * reaches the usage int.
     */
    @Override
    public void glBufferData(int target, int size, java.nio.Buffer data, int usage) {
        mChannel.write((byte) 52);
        mChannel.write(target);
        mChannel.write(size);
        mChannel.write(data);
        mChannel.write(usage);
    }

    @Override
    public void glBufferSubData(int target, int offset, int size, java.nio.Buffer data) {
        mChannel.write((byte) 53);
        mChannel.write(target);
        mChannel.write(offset);
        mChannel.write(size);
        mChannel.write(data);
    }

    /**
     * It writes the target and returns the next int read, which is the status value supplied by
     * whatever answers opcode 54.
     */
    @Override
    public int glCheckFramebufferStatus(int target) {
        mChannel.write((byte) 54);
        mChannel.write(target);
        return mChannel.readInt();
    }

    @Override
    public void glCompileShader(int shader) {
        mChannel.write((byte) 55);
        mChannel.write(shader);
    }

    /**
     * Object creation is a round trip. The program handle is known only once readInt returns, so
     * any later call that uses this handle depends on this reply having been read first.
     */
    @Override
    public int glCreateProgram() {
        mChannel.write((byte) 56);
        return mChannel.readInt();
    }

    /**
     * Opcode 57 carries the shader type, and the new shader handle is read back as an int.
     */
    @Override
    public int glCreateShader(int type) {
        mChannel.write((byte) 57);
        mChannel.write(type);
        return mChannel.readInt();
    }

    /**
     * The delete calls come in single and buffer pairs with adjacent opcodes: 58 and 59 for
     * buffers, 60 and 61 for framebuffers, 63 and 64 for renderbuffers. Each layout is therefore
     * distinct on the wire.
     */
    @Override
    public void glDeleteBuffer(int buffer) {
        mChannel.write((byte) 58);
        mChannel.write(buffer);
    }

    @Override
    public void glDeleteBuffers(int n, java.nio.IntBuffer buffers) {
        mChannel.write((byte) 59);
        mChannel.write(n);
        mChannel.write(buffers);
    }

    @Override
    public void glDeleteFramebuffer(int framebuffer) {
        mChannel.write((byte) 60);
        mChannel.write(framebuffer);
    }

    @Override
    public void glDeleteFramebuffers(int n, java.nio.IntBuffer framebuffers) {
        mChannel.write((byte) 61);
        mChannel.write(n);
        mChannel.write(framebuffers);
    }

    @Override
    public void glDeleteProgram(int program) {
        mChannel.write((byte) 62);
        mChannel.write(program);
    }

    @Override
    public void glDeleteRenderbuffer(int renderbuffer) {
        mChannel.write((byte) 63);
        mChannel.write(renderbuffer);
    }

    @Override
    public void glDeleteRenderbuffers(int n, java.nio.IntBuffer renderbuffers) {
        mChannel.write((byte) 64);
        mChannel.write(n);
        mChannel.write(renderbuffers);
    }

    @Override
    public void glDeleteShader(int shader) {
        mChannel.write((byte) 65);
        mChannel.write(shader);
    }

    @Override
    public void glDetachShader(int program, int shader) {
        mChannel.write((byte) 66);
        mChannel.write(program);
        mChannel.write(shader);
    }

    @Override
    public void glDisableVertexAttribArray(int index) {
        mChannel.write((byte) 67);
        mChannel.write(index);
    }

    /**
     * Here indices is an int offset and not a buffer, so it is written as a plain int under opcode
     * 68. Compare opcode 20, where the same position holds buffer data.
     */
    @Override
    public void glDrawElements(int mode, int count, int type, int indices) {
        mChannel.write((byte) 68);
        mChannel.write(mode);
        mChannel.write(count);
        mChannel.write(type);
        mChannel.write(indices);
    }

    @Override
    public void glEnableVertexAttribArray(int index) {
        mChannel.write((byte) 69);
        mChannel.write(index);
    }

    @Override
    public void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
        mChannel.write((byte) 70);
        mChannel.write(target);
        mChannel.write(attachment);
        mChannel.write(renderbuffertarget);
        mChannel.write(renderbuffer);
    }

    @Override
    public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        mChannel.write((byte) 71);
        mChannel.write(target);
        mChannel.write(attachment);
        mChannel.write(textarget);
        mChannel.write(texture);
        mChannel.write(level);
    }

    /**
     * Generates a single buffer name with no arguments. The name is read back as an int, in the
     * same way as glGenFramebuffer (75) and glGenRenderbuffer (77).
     */
    @Override
    public int glGenBuffer() {
        mChannel.write((byte) 72);
        return mChannel.readInt();
    }

    /**
     * Mirrors glGenTextures: n and the buffer are written, then the same buffer is handed to read
     * for the reply.
     */
    @Override
    public void glGenBuffers(int n, IntBuffer buffers) {
        mChannel.write((byte) 73);
        mChannel.write(n);
        mChannel.write(buffers);
        mChannel.read(buffers);
    }

    @Override
    public void glGenerateMipmap(int target) {
        mChannel.write((byte) 74);
        mChannel.write(target);
    }

    @Override
    public int glGenFramebuffer() {
        mChannel.write((byte) 75);
        return mChannel.readInt();
    }

    @Override
    public void glGenFramebuffers(int n, IntBuffer framebuffers) {
        mChannel.write((byte) 76);
        mChannel.write(n);
        mChannel.write(framebuffers);
        mChannel.read(framebuffers);
    }

    @Override
    public int glGenRenderbuffer() {
        mChannel.write((byte) 77);
        return mChannel.readInt();
    }

    @Override
    public void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
        mChannel.write((byte) 78);
        mChannel.write(n);
        mChannel.write(renderbuffers);
        mChannel.read(renderbuffers);
    }

    /**
     * Four fields are written: program, index and both buffers. The reply is read as a string
     * first and then into type, so the reply has to present the name before the type data. The
     * size buffer is not passed to any read.
     */
    @Override
    public String glGetActiveAttrib(int program, int index, IntBuffer size, IntBuffer type) {
        mChannel.write((byte) 79);
        mChannel.write(program);
        mChannel.write(index);
        mChannel.write(size);
        mChannel.write(type);
        String returnString = mChannel.readString();
        mChannel.read(type);
        return returnString;
    }

    /**
     * Uses the same request and reply layout as glGetActiveAttrib under opcode 80. The name string
     * is read before the type buffer.
     */
    @Override
    public String glGetActiveUniform(int program, int index, IntBuffer size, IntBuffer type) {
        mChannel.write((byte) 80);
        mChannel.write(program);
        mChannel.write(index);
        mChannel.write(size);
        mChannel.write(type);
        String returnString = mChannel.readString();
        mChannel.read(type);
        return returnString;
    }

    /**
     * Both count and shaders are written, but only shaders is passed to read. Count is declared as
     * a plain Buffer, so it goes through the Buffer-typed write.
     */
    @Override
    public void glGetAttachedShaders(int program, int maxcount, Buffer count, IntBuffer shaders) {
        mChannel.write((byte) 81);
        mChannel.write(program);
        mChannel.write(maxcount);
        mChannel.write(count);
        mChannel.write(shaders);
        mChannel.read(shaders);
    }

    /**
     * The name string is sent and the location comes back as the next int. The reply must be an
     * int even when the attribute is absent.
     */
    @Override
    public int glGetAttribLocation(int program, String name) {
        mChannel.write((byte) 82);
        mChannel.write(program);
        mChannel.write(name);
        return mChannel.readInt();
    }

    /**
     * Like the other get-vector calls, this writes params and then refills it. It differs only in
     * that params is declared as a plain Buffer.
     */
    @Override
    public void glGetBooleanv(int pname, Buffer params) {
        mChannel.write((byte) 83);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public void glGetBufferParameteriv(int target, int pname, IntBuffer params) {
        mChannel.write((byte) 84);
        mChannel.write(target);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    /**
     * Float results use a FloatBuffer, so the read overload chosen at compile time is the
     * FloatBuffer one. Changing the parameter type would change which read runs.
     */
    @Override
    public void glGetFloatv(int pname, FloatBuffer params) {
        mChannel.write((byte) 85);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public void glGetFramebufferAttachmentParameteriv(int target, int attachment, int pname, IntBuffer params) {
        mChannel.write((byte) 86);
        mChannel.write(target);
        mChannel.write(attachment);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public void glGetProgramiv(int program, int pname, IntBuffer params) {
        mChannel.write((byte) 87);
        mChannel.write(program);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    /**
     * Info logs come back through readString, just like glGetShaderInfoLog under opcode 91.
     */
    @Override
    public String glGetProgramInfoLog(int program) {
        mChannel.write((byte) 88);
        mChannel.write(program);
        return mChannel.readString();
    }

    @Override
    public void glGetRenderbufferParameteriv(int target, int pname, IntBuffer params) {
        mChannel.write((byte) 89);
        mChannel.write(target);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public void glGetShaderiv(int shader, int pname, IntBuffer params) {
        mChannel.write((byte) 90);
        mChannel.write(shader);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public String glGetShaderInfoLog(int shader) {
        mChannel.write((byte) 91);
        mChannel.write(shader);
        return mChannel.readString();
    }

    /**
     * Both range and precision are written, but only precision is passed to read afterwards.
     */
    @Override
    public void glGetShaderPrecisionFormat(int shadertype, int precisiontype, IntBuffer range, IntBuffer precision) {
        mChannel.write((byte) 92);
        mChannel.write(shadertype);
        mChannel.write(precisiontype);
        mChannel.write(range);
        mChannel.write(precision);
        mChannel.read(precision);
    }

    @Override
    public void glGetTexParameterfv(int target, int pname, FloatBuffer params) {
        mChannel.write((byte) 93);
        mChannel.write(target);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public void glGetTexParameteriv(int target, int pname, IntBuffer params) {
        mChannel.write((byte) 94);
        mChannel.write(target);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public void glGetUniformfv(int program, int location, FloatBuffer params) {
        mChannel.write((byte) 95);
        mChannel.write(program);
        mChannel.write(location);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public void glGetUniformiv(int program, int location, IntBuffer params) {
        mChannel.write((byte) 96);
        mChannel.write(program);
        mChannel.write(location);
        mChannel.write(params);
        mChannel.read(params);
    }

    /**
     * The uniform location is read back as an int after the name string is sent. Later glUniform
     * calls pass that int back unchanged as their location field.
     */
    @Override
    public int glGetUniformLocation(int program, String name) {
        mChannel.write((byte) 97);
        mChannel.write(program);
        mChannel.write(name);
        return mChannel.readInt();
    }

    @Override
    public void glGetVertexAttribfv(int index, int pname, FloatBuffer params) {
        mChannel.write((byte) 98);
        mChannel.write(index);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    @Override
    public void glGetVertexAttribiv(int index, int pname, IntBuffer params) {
        mChannel.write((byte) 99);
        mChannel.write(index);
        mChannel.write(pname);
        mChannel.write(params);
        mChannel.read(params);
    }

    /**
     * The pointer buffer is written and then refilled, using the same write-then-read pair as the
     * other query methods.
     */
    @Override
    public void glGetVertexAttribPointerv(int index, int pname, Buffer pointer) {
        mChannel.write((byte) 100);
        mChannel.write(index);
        mChannel.write(pname);
        mChannel.write(pointer);
        mChannel.read(pointer);
    }

    /**
     * Boolean queries end with readBoolean rather than readInt. The reply for opcodes 101 to 107
     * must therefore be in the form that readBoolean expects.
     */
    @Override
    public boolean glIsBuffer(int buffer) {
        mChannel.write((byte) 101);
        mChannel.write(buffer);
        return mChannel.readBoolean();
    }

    @Override
    public boolean glIsEnabled(int cap) {
        mChannel.write((byte) 102);
        mChannel.write(cap);
        return mChannel.readBoolean();
    }

    @Override
    public boolean glIsFramebuffer(int framebuffer) {
        mChannel.write((byte) 103);
        mChannel.write(framebuffer);
        return mChannel.readBoolean();
    }

    @Override
    public boolean glIsProgram(int program) {
        mChannel.write((byte) 104);
        mChannel.write(program);
        return mChannel.readBoolean();
    }

    @Override
    public boolean glIsRenderbuffer(int renderbuffer) {
        mChannel.write((byte) 105);
        mChannel.write(renderbuffer);
        return mChannel.readBoolean();
    }

    @Override
    public boolean glIsShader(int shader) {
        mChannel.write((byte) 106);
        mChannel.write(shader);
        return mChannel.readBoolean();
    }

    @Override
    public boolean glIsTexture(int texture) {
        mChannel.write((byte) 107);
        mChannel.write(texture);
        return mChannel.readBoolean();
    }

    /**
     * Linking sends only the program handle and reads nothing back. Its result is available only
     * through later calls such as glGetProgramiv or glGetProgramInfoLog.
     */
    @Override
    public void glLinkProgram(int program) {
        mChannel.write((byte) 108);
        mChannel.write(program);
    }

    @Override
    public void glReleaseShaderCompiler() {
        mChannel.write((byte) 109);
    }

    @Override
    public void glRenderbufferStorage(int target, int internalformat, int width, int height) {
        mChannel.write((byte) 110);
        mChannel.write(target);
        mChannel.write(internalformat);
        mChannel.write(width);
        mChannel.write(height);
    }

    /**
     * A float and a boolean are written in parameter order: value first, then invert.
     */
    @Override
    public void glSampleCoverage(float value, boolean invert) {
        mChannel.write((byte) 111);
        mChannel.write(value);
        mChannel.write(invert);
    }

    /**
     * Five fields alternate between ints and buffers: n, shaders, binaryformat, binary and length.
     * Length is written as given and is not checked against the binary buffer.
     */
    @Override
    public void glShaderBinary(int n, IntBuffer shaders, int binaryformat, Buffer binary, int length) {
        mChannel.write((byte) 112);
        mChannel.write(n);
        mChannel.write(shaders);
        mChannel.write(binaryformat);
        mChannel.write(binary);
        mChannel.write(length);
    }

    /**
     * The shader source goes through the String write as one field after the shader handle.
     */
    @Override
    public void glShaderSource(int shader, String string) {
        mChannel.write((byte) 113);
        mChannel.write(shader);
        mChannel.write(string);
    }

    @Override
    public void glStencilFuncSeparate(int face, int func, int ref, int mask) {
        mChannel.write((byte) 114);
        mChannel.write(face);
        mChannel.write(func);
        mChannel.write(ref);
        mChannel.write(mask);
    }

    @Override
    public void glStencilMaskSeparate(int face, int mask) {
        mChannel.write((byte) 115);
        mChannel.write(face);
        mChannel.write(mask);
    }

    @Override
    public void glStencilOpSeparate(int face, int fail, int zfail, int zpass) {
        mChannel.write((byte) 116);
        mChannel.write(face);
        mChannel.write(fail);
        mChannel.write(zfail);
        mChannel.write(zpass);
    }

    /**
     * The vector forms of glTexParameter only send params and never read it back, unlike the get
     * calls, which refill their buffer.
     */
    @Override
    public void glTexParameterfv(int target, int pname, FloatBuffer params) {
        mChannel.write((byte) 117);
        mChannel.write(target);
        mChannel.write(pname);
        mChannel.write(params);
    }

    @Override
    public void glTexParameteri(int target, int pname, int param) {
        mChannel.write((byte) 118);
        mChannel.write(target);
        mChannel.write(pname);
        mChannel.write(param);
    }

    @Override
    public void glTexParameteriv(int target, int pname, IntBuffer params) {
        mChannel.write((byte) 119);
        mChannel.write(target);
        mChannel.write(pname);
        mChannel.write(params);
    }

    @Override
    public void glUniform1f(int location, float x) {
        mChannel.write((byte) 120);
        mChannel.write(location);
        mChannel.write(x);
    }

    @Override
    public void glUniform1fv(int location, int count, FloatBuffer v) {
        mChannel.write((byte) 121);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
    }

    /**
     * The array and offset are passed on as separate fields, with the offset last. Nothing here
     * slices the array by offset or count, so any slicing is left to the code that writes or
     * decodes the array.
     */
    @Override
    public void glUniform1fv(int location, int count, float[] v, int offset) {
        mChannel.write((byte) 122);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
        mChannel.write(offset);
    }

    @Override
    public void glUniform1i(int location, int x) {
        mChannel.write((byte) 123);
        mChannel.write(location);
        mChannel.write(x);
    }

    @Override
    public void glUniform1iv(int location, int count, IntBuffer v) {
        mChannel.write((byte) 124);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
    }

    @Override
    public void glUniform1iv(int location, int count, int[] v, int offset) {
        mChannel.write((byte) 125);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
        mChannel.write(offset);
    }

    @Override
    public void glUniform2f(int location, float x, float y) {
        mChannel.write((byte) 126);
        mChannel.write(location);
        mChannel.write(x);
        mChannel.write(y);
    }

    @Override
    public void glUniform2fv(int location, int count, FloatBuffer v) {
        mChannel.write((byte) 127);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
    }

    /**
     * Opcode 128 does not fit in a signed byte, so it is written as -128. A reader that masks the
     * byte with 0xFF gets -128 + 256 = 128, continuing the sequence after 127.
     */
    @Override
    public void glUniform2fv(int location, int count, float[] v, int offset) {
        mChannel.write((byte) -128);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
        mChannel.write(offset);
    }

    /**
     * The sequence continues upward: -127 stands for 129, -126 for 130, and so on. Each step still
     * adds one to the unsigned value.
     */
    @Override
    public void glUniform2i(int location, int x, int y) {
        mChannel.write((byte) -127);
        mChannel.write(location);
        mChannel.write(x);
        mChannel.write(y);
    }

    @Override
    public void glUniform2iv(int location, int count, IntBuffer v) {
        mChannel.write((byte) -126);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
    }

    @Override
    public void glUniform2iv(int location, int count, int[] v, int offset) {
        mChannel.write((byte) -125);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
        mChannel.write(offset);
    }

    /**
     * The uniform setters with scalar values write the location and then each component as its own
     * field, here three floats for x, y and z.
     */
    @Override
    public void glUniform3f(int location, float x, float y, float z) {
        mChannel.write((byte) -124);
        mChannel.write(location);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(z);
    }

    @Override
    public void glUniform3fv(int location, int count, FloatBuffer v) {
        mChannel.write((byte) -123);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
    }

    @Override
    public void glUniform3fv(int location, int count, float[] v, int offset) {
        mChannel.write((byte) -122);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
        mChannel.write(offset);
    }

    @Override
    public void glUniform3i(int location, int x, int y, int z) {
        mChannel.write((byte) -121);
        mChannel.write(location);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(z);
    }

    /**
     * Under opcode -120 (unsigned 136), the IntBuffer form writes location, count and the buffer.
     * The int[] form that follows adds a trailing offset.
     */
    @Override
    public void glUniform3iv(int location, int count, IntBuffer v) {
        mChannel.write((byte) -120);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
    }

    @Override
    public void glUniform3iv(int location, int count, int[] v, int offset) {
        mChannel.write((byte) -119);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
        mChannel.write(offset);
    }

    @Override
    public void glUniform4f(int location, float x, float y, float z, float w) {
        mChannel.write((byte) -118);
        mChannel.write(location);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(z);
        mChannel.write(w);
    }

    @Override
    public void glUniform4fv(int location, int count, FloatBuffer v) {
        mChannel.write((byte) -117);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
    }

    @Override
    public void glUniform4fv(int location, int count, float[] v, int offset) {
        mChannel.write((byte) -116);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
        mChannel.write(offset);
    }

    @Override
    public void glUniform4i(int location, int x, int y, int z, int w) {
        mChannel.write((byte) -115);
        mChannel.write(location);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(z);
        mChannel.write(w);
    }

    @Override
    public void glUniform4iv(int location, int count, IntBuffer v) {
        mChannel.write((byte) -114);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
    }

    @Override
    public void glUniform4iv(int location, int count, int[] v, int offset) {
        mChannel.write((byte) -113);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(v);
        mChannel.write(offset);
    }

    /**
     * Matrix uniforms place the transpose boolean between count and the values. The reader must
     * expect a boolean at that position after opcode -112 (unsigned 144).
     */
    @Override
    public void glUniformMatrix2fv(int location, int count, boolean transpose, FloatBuffer value) {
        mChannel.write((byte) -112);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(transpose);
        mChannel.write(value);
    }

    /**
     * The array overload adds the offset after the float array, as the vector array overloads do.
     */
    @Override
    public void glUniformMatrix2fv(int location, int count, boolean transpose, float[] value, int offset) {
        mChannel.write((byte) -111);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(transpose);
        mChannel.write(value);
        mChannel.write(offset);
    }

    @Override
    public void glUniformMatrix3fv(int location, int count, boolean transpose, FloatBuffer value) {
        mChannel.write((byte) -110);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(transpose);
        mChannel.write(value);
    }

    @Override
    public void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
        mChannel.write((byte) -109);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(transpose);
        mChannel.write(value);
        mChannel.write(offset);
    }

    @Override
    public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
        mChannel.write((byte) -108);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(transpose);
        mChannel.write(value);
    }

    @Override
    public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        mChannel.write((byte) -107);
        mChannel.write(location);
        mChannel.write(count);
        mChannel.write(transpose);
        mChannel.write(value);
        mChannel.write(offset);
    }

    /**
     * Switches the active program on the receiving side using only opcode -106 (unsigned 150) and
     * the handle. Nothing is read back.
     */
    @Override
    public void glUseProgram(int program) {
        mChannel.write((byte) -106);
        mChannel.write(program);
    }

    @Override
    public void glValidateProgram(int program) {
        mChannel.write((byte) -105);
        mChannel.write(program);
    }

    /**
     * Constant vertex attributes write the index followed by one to four floats. Each arity has
     * its own opcode, so the reader knows how many floats follow.
     */
    @Override
    public void glVertexAttrib1f(int indx, float x) {
        mChannel.write((byte) -104);
        mChannel.write(indx);
        mChannel.write(x);
    }

    /**
     * The vector form sends the index and the whole FloatBuffer under opcode -103 (unsigned 153).
     * How many floats the buffer contributes is up to the channel's write.
     */
    @Override
    public void glVertexAttrib1fv(int indx, FloatBuffer values) {
        mChannel.write((byte) -103);
        mChannel.write(indx);
        mChannel.write(values);
    }

    @Override
    public void glVertexAttrib2f(int indx, float x, float y) {
        mChannel.write((byte) -102);
        mChannel.write(indx);
        mChannel.write(x);
        mChannel.write(y);
    }

    @Override
    public void glVertexAttrib2fv(int indx, FloatBuffer values) {
        mChannel.write((byte) -101);
        mChannel.write(indx);
        mChannel.write(values);
    }

    @Override
    public void glVertexAttrib3f(int indx, float x, float y, float z) {
        mChannel.write((byte) -100);
        mChannel.write(indx);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(z);
    }

    @Override
    public void glVertexAttrib3fv(int indx, FloatBuffer values) {
        mChannel.write((byte) -99);
        mChannel.write(indx);
        mChannel.write(values);
    }

    @Override
    public void glVertexAttrib4f(int indx, float x, float y, float z, float w) {
        mChannel.write((byte) -98);
        mChannel.write(indx);
        mChannel.write(x);
        mChannel.write(y);
        mChannel.write(z);
        mChannel.write(w);
    }

    @Override
    public void glVertexAttrib4fv(int indx, FloatBuffer values) {
        mChannel.write((byte) -97);
        mChannel.write(indx);
        mChannel.write(values);
    }

    /**
     * This pointer form sends the vertex data buffer itself as the last field, under opcode -96
     * (unsigned 160).
     */
    @Override
    public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer buffer) {
        mChannel.write((byte) -96);
        mChannel.write(indx);
        mChannel.write(size);
        mChannel.write(type);
        mChannel.write(normalized);
        mChannel.write(stride);
        mChannel.write(buffer);
    }

    /**
     * The offset form has the same leading fields but ends with an int instead of a buffer. Its
     * code, -95, is the highest in the sequence: -95 + 256 = 161.
     */
    @Override
    public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
        mChannel.write((byte) -95);
        mChannel.write(indx);
        mChannel.write(size);
        mChannel.write(type);
        mChannel.write(normalized);
        mChannel.write(stride);
        mChannel.write(offset);
    }

}
