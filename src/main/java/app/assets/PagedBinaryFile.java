/*
 * Reads a set of equal-sized pages from a forward-only stream into memory and serves little-endian
 * floats from them by absolute float index. The constructor moves forward to each offset in turn,
 * tracking the stream position in skipped, and wraps each page in a FloatBuffer view. readFloats
 * turns a float index into a byte offset, finds the page holding it with the binary search in
 * findPage, and continues into the next page when one runs out.
 */
package app.assets;

import platform.PlatformServices;
import platform.Profiler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class PagedBinaryFile {
    private int pageSize;
    private Page[] pages;
    Profiler profiler;

    class Page {
        public long offset;
        public byte[] data;
        public FloatBuffer floats;
    }

    /**
     * offsets must be ascending and at least pageSize apart, since the stream only moves forward
     * and findPage searches the pages in order.
     */
    public PagedBinaryFile(InputStream inputStream, int pageSize, long[] offsets) throws IOException {
        this.pageSize = pageSize;
        pages = new Page[offsets.length];
        profiler = PlatformServices.get().getProfiler();
        long skipped = 0;
        for (int i = 0; i < offsets.length; i++) {
            profiler.start("PagedBinaryFile.loadPage");
            int bytesLeft = pageSize;
            long seek = offsets[i];

            // skipped is the stream position on entry and then the amount the last skip passed;
            // with pageSize 4096 and offsets {0, 8192}, the second page starts with seek 8192 -
            // 4096 = 4096.
            while ((seek -= skipped) > 0) {
                skipped = inputStream.skip(seek);
                if (skipped <= 0) {
                    break;
                }
            }
            // Bytes that skip did not pass are read one at a time; reaching the end of the stream
            // here throws.
            for (; seek > 0; seek--) {
                if (inputStream.read() == -1) {
                    throw new RuntimeException("Failed to seek in binary data file");
                }
            }

            Page page = new Page();
            page.offset = offsets[i];
            page.data = new byte[pageSize];

            // A stream that ends early leaves the rest of the page as zeros.
            for (bytesLeft = pageSize; bytesLeft > 0; ) {
                int read = inputStream.read(page.data, pageSize - bytesLeft, bytesLeft);
                if (read > 0) {
                    bytesLeft -= read;
                } else
                    break;
            }
            skipped = offsets[i] + (pageSize - bytesLeft);

            ByteBuffer byteBuffer = ByteBuffer.wrap(page.data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            page.floats = byteBuffer.asFloatBuffer();

            pages[i] = page;
            profiler.stop();
        }
    }

    private Page findPage(long offset) {
        int left = 0, right = pages.length - 1;
        while (left <= right) {
            int center = (left + right) / 2;
            if (offset < pages[center].offset)
                right = center - 1;
            else if (offset >= pages[center].offset + pageSize)
                left = center + 1;
            else
                return pages[center];
        }
        return null;
    }

    /**
     * With pageSize 4096 and pages at 0 and 4096, startIndex 1020 and numFloats 8 take 4 floats
     * from the first page, then findPage(4096) returns the second page for the other 4; an offset
     * inside no page throws.
     */
    public void readFloats(ArrayList<Float> floatsOut, long startIndex, long numFloats) {
        long offset = startIndex * 4;
        while (numFloats > 0) {
            Page page = findPage(offset);
            if (page == null)
                throw new RuntimeException("Unable to find page at offset " + offset);
            int index = (int) (offset - page.offset) / 4;
            while (offset < page.offset + pageSize && numFloats > 0) {
                floatsOut.add(page.floats.get(index));
                offset += 4;
                index++;
                numFloats--;
            }
        }
    }
}
