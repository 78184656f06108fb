/*
 * Reads chosen fixed-size pages from a forward-only stream, then serves float reads addressed by
 * float index. The constructor walks the stream once, skipping up to each page boundary in order
 * and filling one Page per boundary, each given a little-endian float view. readFloats turns the
 * float index into a byte offset and uses findPageForOffset's binary search, which depends on
 * pages being stored in ascending offset order. Bytes outside every loaded page cannot be read
 * afterwards.
 */
package com.zallalia.fastlikeafox.resources;

import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Supports paged, random-access loading of binary data. Only the requested pages are kept in memory.
 */
public class PagedBinaryFile {
    /**
     * Constructs a PagedBinaryFile that will load pages of size {@code pageSizeParam} from {@code in}.
     * 
     * @param pageBoundaries A list of byte offsets to load into memory.
     * 
     * @throws IOException if reading from the stream fails
     */
    public PagedBinaryFile(InputStream in, int pageSizeParam, long[] pageBoundaries) throws IOException {
        mPageSize = pageSizeParam;
        mPages = new Page[pageBoundaries.length];
        mTracing = PlatformUtil.getInstance().getTracing();

        // Stream position in bytes, kept in step with what has actually been consumed so each skip
        // is measured from the real position.
        long currentOffset = 0;
        
        for (int i = 0; i < pageBoundaries.length; ++i) {
            mTracing.begin("PagedBinaryFile.loadPage");
            // Boundaries are absolute file offsets, so the distance to skip is the gap from the
            // current position; a gap of zero or less skips nothing.
            long actualSkip = pageBoundaries[i] - currentOffset;
            while (actualSkip > 0) {
                // skip may return fewer bytes than asked, so it is repeated until the gap is
                // covered or it stops making progress.
                long justSkipped = in.skip(actualSkip);
                if (justSkipped <= 0)
                    break;

                actualSkip -= justSkipped;
            }
            
            // InputStream.skip doesn't get the job done. Read instead.
            if (actualSkip > 0) {
                // Any remaining gap is consumed byte by byte; running out of data here means the
                // boundary lies past the end of the stream.
                for (long iter = 0; iter < actualSkip; ++iter) {
                    if (in.read() == -1) {
                        throw new RuntimeException("Failed to seek in binary data file");
                    }
                }
                
                actualSkip = 0;
            }
            
            Page page = new Page();
            page.offset = pageBoundaries[i];
            page.data = new byte[pageSizeParam];
            
            // read may also return short counts; a zero or negative count ends the loop early,
            // leaving the rest of the page as zero bytes.
            int remainingBytes = mPageSize;
            while (remainingBytes > 0) {
                int bytesRead = in.read(page.data, mPageSize - remainingBytes, remainingBytes);
                if (bytesRead <= 0)
                    break;

                remainingBytes -= bytesRead;
            }
            
            // Get the offset just beyond the end of this page
            currentOffset = pageBoundaries[i] + (mPageSize - remainingBytes);
            
            ByteBuffer byteBuffer = ByteBuffer.wrap(page.data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Float views index in 4-byte words, so word k of a page covers bytes page.offset + 4k
            // to page.offset + 4k + 3.
            page.floatData = byteBuffer.asFloatBuffer();
            
            mPages[i] = page;
            mTracing.end();
        }
    }
    
    /**
     * offset and count are in floats, not bytes; for example offset 10 is byte 40, which in a
     * 4096-byte page at offset 0 is word 10.
     */
    public void readFloats(ArrayList<Float> outputList, long offset, long count) {
        long realOffset = offset * 4;
        
        while (count > 0) {
            // Each outer pass finds the page containing the current byte; an offset that falls
            // into a gap between loaded pages throws.
            Page page = findPageForOffset(realOffset);
            if (page == null) {
                throw new RuntimeException("Unable to find page at offset " + realOffset);
            }
            
            int wordOffsetInPage = (int)(realOffset - page.offset) / 4;
            // Copies floats until this page ends or count is used up, after which the outer loop
            // moves to the next page.
            while (realOffset < page.offset + mPageSize && count > 0) {
                outputList.add(page.floatData.get(wordOffsetInPage));
                --count;
                realOffset += 4;
                ++wordOffsetInPage;
            }
        }
    }
    
    private Page findPageForOffset(long offset) {
        int searchLow = 0;
        int searchHigh = mPages.length - 1;
        while (searchLow <= searchHigh) {
            int probe = (searchLow + searchHigh) / 2;
            if (offset < mPages[probe].offset) {
                searchHigh = probe - 1;
                continue;
            }
            
            // Match when offset lies in [page.offset, page.offset + mPageSize); below that half
            // searches left, beyond it searches right.
            if (offset < mPages[probe].offset + mPageSize) {
                return mPages[probe];
            }
            
            searchLow = probe + 1;
        }
        
        // null means no loaded page covers the offset.
        return null;
    }
    
    class Page {
        public long offset; // The offset within the entire binary file
        public byte[] data;
        public FloatBuffer floatData;
    }
    
    private int mPageSize;
    private Page[] mPages;
    Tracing mTracing;
}
