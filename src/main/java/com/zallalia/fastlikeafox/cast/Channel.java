/*
 * Serializes values into 4096-byte buffers and sends them to the backend as text messages, whose
 * first character is a flush mode and whose rest is the Base64 of the buffer's bytes. Incoming
 * messages are decoded into receive buffers and moved to a read queue; readers block until data is
 * queued, and the final mode wakes them. Emptied write and read buffers go back to a shared pool
 * for reuse. Ints are written big-endian, and strings, arrays and nio buffers carry a length
 * prefix; reads expect the same layout.
 */
package com.zallalia.fastlikeafox.cast;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class Channel {
    /**
     * Size of every pooled buffer, so one message carries at most this many bytes before encoding.
     */
    static final int BUFFER_SIZE = 4096;

    /**
     * Sent on messages that are followed by more of the same batch; the receiver queues the data
     * but does not wake readers.
     */
    public static final int FLUSH_MODE_STAY_TUNED = 65;
    /**
     * Marks the last message of a batch; receiving it wakes a waiting reader.
     */
    public static final int FLUSH_MODE_THATS_ALL_FOLKS = 66;

    private CastBackend mBackend;
    private ArrayList<Buffer> mReceiveBuffers = new ArrayList<Buffer>();
    /**
     * Shared between onMessage and the reading thread under its own lock; the head entry is the
     * buffer being read.
     */
    private ArrayList<Buffer> mReadBuffers = new ArrayList<Buffer>();
    /**
     * Each flush empties this list, so it never holds more than one buffer.
     */
    private ArrayList<Buffer> mWriteBuffers = new ArrayList<Buffer>();
    /**
     * Guarded by its own lock because both the send and receive paths take and return buffers.
     */
    private ArrayList<Buffer> mRecycledBuffers = new ArrayList<Buffer>();

    /**
     * Data lies between readPos and writePos; a buffer is full when writePos equals its length.
     */
    class Buffer {
        public byte[] bytes;
        public int readPos;
        public int writePos;

        public Buffer(int size) {
            bytes = new byte[size];
        }

        public void reset() {
            writePos = 0;
            readPos = 0;
        }
    }

    public Channel(CastBackend backend) {
        mBackend = backend;
    }

    private Buffer getOrCreateBuffer() {
        synchronized (mRecycledBuffers) {
            if (!mRecycledBuffers.isEmpty()) {
                return mRecycledBuffers.remove(0);
            } else {
                return new Buffer(BUFFER_SIZE);
            }
        }
    }

    /**
     * When the current buffer is full, everything queued is sent with the non-final mode before a
     * new buffer is started.
     */
    private Buffer getBufferForWriting() {
        if (mWriteBuffers.isEmpty()) {
            mWriteBuffers.add(getOrCreateBuffer());
        }

        Buffer buffer = mWriteBuffers.get(mWriteBuffers.size() - 1);
        if (buffer.writePos == buffer.bytes.length) {
            flushOutgoingData(FLUSH_MODE_STAY_TUNED);
            mWriteBuffers.add(getOrCreateBuffer());
            buffer = mWriteBuffers.get(mWriteBuffers.size() - 1);
        }

        return buffer;
    }

    private Buffer mCurrentReadBuffer;
    /**
     * Pending output is sent first with the final mode, so nothing written before a read is left
     * unsent while this thread blocks. A used-up buffer is recycled and removed from the queue
     * head, then the call waits, releasing the lock so onMessage can queue data. Returns null if
     * interrupted.
     */
    private Buffer getBufferForReading() {
        if (!mWriteBuffers.isEmpty()) {
            flushOutgoingData(FLUSH_MODE_THATS_ALL_FOLKS);
        }

        Buffer buffer = mCurrentReadBuffer;
        if(buffer == null || buffer.readPos == buffer.writePos) {
            synchronized (mReadBuffers) {
                if (buffer != null) {
                    recycleBuffer(buffer);
                    mReadBuffers.remove(0);
                }

                buffer = mCurrentReadBuffer = null;

                // A loop rather than an if, so a wakeup with the queue still empty waits again.
                while (mReadBuffers.isEmpty()) {
                    try {
                        mReadBuffers.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                        // we'll see if the callers cope with this nulls
                        return null;
                    }
                }

                if (mReadBuffers.size() > 0) {
                    buffer = mReadBuffers.get(0);
                    mCurrentReadBuffer = buffer;
                }
            }
        }

        return buffer;
    }

    private void recycleBuffer(Buffer buffer) {
        buffer.reset();
        synchronized (mRecycledBuffers) {
            mRecycledBuffers.add(buffer);
        }
    }

    /**
     * Sends each queued buffer as its own message; only the last carries the caller's mode.
     * Dropping padding shortens the text: 3 bytes encode to 4 characters, 4 bytes to 6 instead of
     * 8.
     */
    public void flushOutgoingData(int flushMode) {
        while(!mWriteBuffers.isEmpty()) {
            Buffer writeBuffer = mWriteBuffers.remove(0);
            int mode = mWriteBuffers.isEmpty() ? flushMode : FLUSH_MODE_STAY_TUNED;
            String message = ((char) mode) + Base64.encodeToString(writeBuffer.bytes, 0, writeBuffer.writePos, Base64.NO_WRAP | Base64.NO_PADDING);
            mBackend.sendMessage(message);
            recycleBuffer(writeBuffer);
        }
    }

    /**
     * Moves every received buffer to the read queue; notify wakes only one waiting reader, and
     * only for the final mode.
     */
    private void flushIncomingData(int flushMode) {
        synchronized (mReadBuffers) {
            while(!mReceiveBuffers.isEmpty()) {
                mReadBuffers.add(mReceiveBuffers.remove(0));
            }

            if(flushMode == FLUSH_MODE_THATS_ALL_FOLKS) {
                mReadBuffers.notify();
            }
        }
    }

    /**
     * Appends the decoded bytes to the last receive buffer; a full buffer is first handed to the
     * read queue with the non-final mode, then a new one is started.
     */
    public void onMessage(String message) {
        char flushMode = message.charAt(0);

        byte[] bytes = Base64.decode(message.substring(1), Base64.DEFAULT);

        if(mReceiveBuffers.isEmpty()) {
            mReceiveBuffers.add(getOrCreateBuffer());
        }

        for(int i = 0; i < bytes.length; i++) {
            Buffer buffer = mReceiveBuffers.get(mReceiveBuffers.size() - 1);

            if(buffer.writePos == buffer.bytes.length) {
                flushIncomingData(FLUSH_MODE_STAY_TUNED);
                mReceiveBuffers.add(getOrCreateBuffer());
                buffer = mReceiveBuffers.get(mReceiveBuffers.size() - 1);
            }

            buffer.bytes[buffer.writePos++] = bytes[i];
        }

        // Runs for every message, so the receive list is empty afterwards and the next message
        // starts in a fresh buffer; the mode only decides whether a reader wakes.
        flushIncomingData(flushMode);
    }

    public void write(byte val) {
        Buffer buffer = getBufferForWriting();
        buffer.bytes[buffer.writePos++] = val;
    }

    /**
     * Big-endian: 0x01020304 goes out as bytes 1, 2, 3, 4.
     */
    public void write(int val) {
        write((byte) (val >> 24));
        write((byte) (val >> 16));
        write((byte) (val >> 8));
        write((byte) (val));
    }

    public void write(float val) {
        write(Float.floatToRawIntBits(val));
    }

    public void write(boolean val) {
        write(val ? (byte) 1 : (byte) 0);
    }

    /**
     * Null writes a zero length, the same as an empty buffer. Float and int buffers are read by
     * index from 0 to limit, leaving their position alone; other buffer types write nothing, not
     * even a length.
     */
    public void write(java.nio.Buffer val) {
        if(val == null) {
            write(0);
        } else if(val instanceof ByteBuffer) {
            // Like the other buffer types, the bytes from 0 to the limit are sent; a duplicate is
            // read, so the caller's position stays where it was.
            ByteBuffer buffer = ((ByteBuffer) val).duplicate();
            buffer.position(0);
            int length = buffer.limit();
            write(length);

            // Copies in chunks sized to the free space. With 5000 bytes and a fresh buffer, the
            // 4-byte length leaves 4092 free, so 4092 bytes go first, a non-final flush follows,
            // then the last 908 go in a new buffer.
            while(length > 0) {
                Buffer writeBuffer = getBufferForWriting();
                int writeCount = Math.min(length, writeBuffer.bytes.length - writeBuffer.writePos);

                buffer.get(writeBuffer.bytes, writeBuffer.writePos, writeCount);
                writeBuffer.writePos += writeCount;
                length -= writeCount;

                if(length > 0) {
                    flushOutgoingData(FLUSH_MODE_STAY_TUNED);
                }
            }
        } else if(val instanceof FloatBuffer) {
            FloatBuffer buffer = (FloatBuffer) val;

            write(buffer.limit());
            for(int i = 0; i < buffer.limit(); i++) {
                write(buffer.get(i));
            }
        } else if(val instanceof IntBuffer) {
            IntBuffer buffer = (IntBuffer) val;

            write(buffer.limit());
            for(int i = 0; i < buffer.limit(); i++) {
                write(buffer.get(i));
            }
        }
    }

    public void write(String val) {
        // String.getBytes uses the platform default charset, as does the decode in readString.
        write(val.getBytes());
    }

    /**
     * The length prefix is the byte count, not the character count.
     */
    public void write(byte[] bytes) {
        write(bytes.length);
        for(int i = 0; i < bytes.length; i++) {
            write(bytes[i]);
        }
    }

    public void write(float[] floats) {
        write(floats.length);
        for(int i = 0; i < floats.length; i++) {
            write(floats[i]);
        }
    }

    public void write(int[] ints) {
        write(ints.length);
        for(int i = 0; i < ints.length; i++) {
            write(ints[i]);
        }
    }

    /**
     * Fills indices 0 to limit with absolute puts, leaving position unchanged; no length is read,
     * so the caller supplies the size through the limit.
     */
    public void read(java.nio.Buffer val) {
        if(val instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) val;

            for(int i = 0; i < buffer.limit(); i++) {
                buffer.put(i, readByte());
            }
        }
    }

    public void read(IntBuffer val) {
        for(int i = 0; i < val.limit(); i++) {
            val.put(i, readInt());
        }
    }

    /**
     * May block until data arrives; see getBufferForReading.
     */
    public byte readByte() {
        Buffer buffer = getBufferForReading();
        return buffer.bytes[buffer.readPos++];
    }

    /**
     * Java evaluates the operands left to right, so the four bytes are read in the order they were
     * sent: bytes 0x00, 0x00, 0x01, 0xFF give 511.
     */
    public int readInt() {
        // mask each byte so sign extension doesn't overwrite the higher bytes
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
    }

    public String readString() {
        // Reads the length prefix that write(byte[]) sends ahead of the bytes.
        int length = readInt();
        if(length < 0) {
            throw new IllegalStateException("Invalid string length: " + length);
        }

        // grow with the data actually received instead of trusting the length up front
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, BUFFER_SIZE));
        for(int i = 0; i < length; i++) {
            bytes.write(readByte());
        }

        return new String(bytes.toByteArray());
    }

    /**
     * Only 1 reads as true, matching write(boolean); any other byte is false.
     */
    public boolean readBoolean() {
        return readByte() == 1;
    }
}
