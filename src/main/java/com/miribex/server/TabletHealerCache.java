/*
 * Stores 64-bit level values in a per-tablet file, with one fixed-size block per store ID, so the
 * values survive restarts. The constructor checks a 16-byte header (magic, version) and rewrites
 * the file if it doesn't match, then loads the complete blocks after the header into an array
 * indexed by store ID. getLevel and setLevel use a block only when its storeUID and createdAt
 * match the caller's; setLevel writes a zeroed block when they don't. Every access sets the
 * position of one shared FileChannel before reading or writing, so the synchronized public methods
 * serialize it.
 */
package com.miribex.server;

import com.miribex.util.ReferenceTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

public class TabletHealerCache {

    public static final long MAGIC_NUMBER = 1152547436728811910L;
    public static final long VERSION = 8192;

    /**
     * Block layout: int storeID, long storeUID, long createdAt (20 bytes), then 8 slots of 1024
     * bins of longs, 65556 bytes in all.
     */
    private static final int STORE_CACHE_BLOCK = 4 + 8 + 8 + 8 * 1024 * 8;

    private File cacheFile;
    private CacheBlock[] cacheBlocks;
    private FileChannel cacheChannel;

    /**
     * Not static, so it works through the enclosing cache's channel; filePosition is the block's
     * first byte, where its 20-byte header starts.
     */
    class CacheBlock {
        int storeID;
        long createdAt;
        long storeUID;
        long filePosition;

        CacheBlock(long filePosition, int storeID, long storeUID, long createdAt) {
            this.storeID = storeID;
            this.createdAt = createdAt;
            this.storeUID = storeUID;
            this.filePosition = filePosition;
        }

        /**
         * The layout holds bins 0..1023 and slots 0..7; slot 2, bin 5 is read at filePosition + 20
         * + (2*1024+5)*8 = filePosition + 16444.
         */
        long getLevel(int bin, int slot) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            long position = filePosition + 20 + ((slot * 1024 + bin) * 8);
            cacheChannel.position(position);
            while (buffer.hasRemaining()) {
                cacheChannel.read(buffer);
            }
            buffer.flip();
            return buffer.getLong();
        }

        /**
         * Uses the same offset as getLevel and doesn't force the write; flushCacheToDisk or close
         * does that.
         */
        void setLevel(long level, int bin, int slot) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(level);
            buffer.flip();
            long position = filePosition + 20 + ((slot * 1024 + bin) * 8);
            cacheChannel.position(position);
            while (buffer.hasRemaining()) {
                cacheChannel.write(buffer);
            }
        }

    }

    public TabletHealerCache(File cacheDir, String name, int tabletIndex) throws IOException {
        cacheFile = new File(cacheDir, name + "_" + tabletIndex + ".xref");
        cacheFile.createNewFile();
        cacheChannel = new RandomAccessFile(cacheFile, "rw").getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(16);
        boolean writeHeader = true;
        // A file shorter than 16 bytes, such as one just created, can't hold a header and is
        // rewritten.
        if (cacheChannel.size() >= 16) {
            // Check header is valid
            while (buffer.hasRemaining()) {
                cacheChannel.read(buffer);
            }
            buffer.flip();
            long checkMagic = buffer.getLong();
            long checkVersion = buffer.getLong();
            if (checkMagic == MAGIC_NUMBER && checkVersion == VERSION) {
                // header looks ok
                writeHeader = false;
            }
        }
        if (writeHeader) {
            // Blocks after a rejected header are not in this format, so the file starts again
            // empty (which also moves the position back to 0 for the header)
            cacheChannel.truncate(0);
            buffer.clear();
            buffer.putLong(MAGIC_NUMBER);
            buffer.putLong(VERSION);
            buffer.flip();
            while (buffer.hasRemaining()) {
                cacheChannel.write(buffer);
            }
            cacheChannel.force(true);
        }
        // A storeID read from a block or passed in must be below ReferenceTools.MAX_STORE_ID to
        // index this array; a later block with the same ID replaces an earlier one.
        cacheBlocks = new CacheBlock[ReferenceTools.MAX_STORE_ID];
        ByteBuffer blockHeaderBuffer = ByteBuffer.allocate(STORE_CACHE_BLOCK);
        long fileSize = cacheChannel.size();
        long position = 16;
        // Only complete blocks are loaded: for a size of 16 + 2*65556 + 100, blocks at 16 and
        // 65572 are read and the trailing 100 bytes are ignored.
        while (position <= fileSize - STORE_CACHE_BLOCK) {
            cacheChannel.position(position);
            blockHeaderBuffer.clear();
            while (blockHeaderBuffer.hasRemaining()) {
                cacheChannel.read(blockHeaderBuffer);
            }
            blockHeaderBuffer.flip();
            int storeID = blockHeaderBuffer.getInt();
            long storeUID = blockHeaderBuffer.getLong();
            long createdAt = blockHeaderBuffer.getLong();
            CacheBlock currentBlock = new CacheBlock(position, storeID, storeUID, createdAt);
            position += STORE_CACHE_BLOCK;
            cacheBlocks[storeID] = currentBlock;
        }
    }

    public synchronized long getLevel(int storeID, long storeUID, long createdAt, int bin, int slot)
            throws IOException {
        if (cacheChannel == null) {
            throw new IOException("Cache closed");
        }
        if (storeID < 0) {
            throw new IOException("Invalid storeID " + storeID);
        }
        CacheBlock block = cacheBlocks[storeID];
        // A store with no block, or with a block from another storeUID/createdAt, reads as level 0
        // instead of failing.
        if (block == null) {
            return 0;
        }
        if (block.storeUID != storeUID || block.createdAt != createdAt) {
            return 0;
        }
        return block.getLevel(bin, slot);
    }

    public synchronized void setLevel(long level, int storeID, long storeUID, long createdAt, int bin, int slot)
            throws IOException {
        if (cacheChannel == null) {
            throw new IOException("Cache closed");
        }
        if (storeID < 0) {
            throw new IOException("Invalid storeID " + storeID);
        }
        CacheBlock block = cacheBlocks[storeID];
        // A missing block is appended at the end of the file; a stale one is overwritten in place,
        // which resets all of its levels.
        if (block == null || block.storeUID != storeUID || block.createdAt != createdAt) {
            ByteBuffer newBlockInfo = ByteBuffer.allocate(STORE_CACHE_BLOCK);
            newBlockInfo.putInt(storeID); // 4
            newBlockInfo.putLong(storeUID); // 12
            newBlockInfo.putLong(createdAt); // 20
            // Resetting the position instead of flipping keeps the limit at the full block size,
            // so the zeroed level area is written as well and every level starts at 0.
            newBlockInfo.position(0);
            long position = -1;
            if (block == null) {
                position = cacheChannel.size();
            } else {
                position = block.filePosition;
            }
            cacheChannel.position(position);
            while (newBlockInfo.hasRemaining()) {
                cacheChannel.write(newBlockInfo);
            }
            // The block header is forced before the block goes into the array; the level written
            // below is not forced.
            cacheChannel.force(true);
            cacheBlocks[storeID] = new CacheBlock(position, storeID, storeUID, createdAt);
            block = cacheBlocks[storeID];
        }
        block.setLevel(level, bin, slot);
    }

    public synchronized void flushCacheToDisk() throws IOException {
        if (cacheChannel == null) {
            throw new IOException("Healer Cache closed");
        }
        cacheChannel.force(true);
    }

    public synchronized void close() throws IOException {
        // Afterwards cacheChannel is null, so getLevel, setLevel and flushCacheToDisk throw an
        // IOException.
        cacheChannel.force(true);
        cacheChannel.close();
        cacheChannel = null;
    }

    /**
     * Self-test of 1000 set/get round trips with random store IDs and bins below 1024 and slots
     * below 8. About once in 300 iterations roughly half the UIDs change, so the next writes to
     * those IDs must reset their blocks.
     */
    public static void main(String[] args) throws Exception {
        TabletHealerCache h = new TabletHealerCache(new File("MiribexStore"),
                "MiribexStore", 0);

        Random r = new Random();
        long[] uids = new long[1024];
        long[] createdTimes = new long[1024];

        for (int q = 0; q < 1000; q++) {
            int storeID = r.nextInt(uids.length);
            int x = r.nextInt(1024);
            int y = r.nextInt(8);
            long level = r.nextLong();
            h.setLevel(level, storeID, uids[storeID], createdTimes[storeID], x, y);
            if (level != h.getLevel(storeID, uids[storeID], createdTimes[storeID], x, y)) {
                throw new IOException("Shit");

            }
            if (q % 100 == 0) {
                System.out.println("Checked " + q + " read/writes");
            }
            if (r.nextInt(300) == 0) {
                System.out.println("Randomly changing some UIDs");
                for (int k = 0; k < uids.length; k++) {
                    if (r.nextBoolean()) {
                        uids[k] = r.nextLong();
                    }
                }
            }
        }
        h.close();
    }
}
