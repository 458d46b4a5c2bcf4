/*
 * Defines a block store in which each stored byte block is identified by a long reference.
 * storeData returns that reference, readData and getDataSize resolve it, and lookupData finds the
 * reference of bytes that are already stored. Implementations supply only the single-block
 * abstract methods. Every default method here either converts its arguments (whole arrays,
 * ByteBuffers) or loops over parallel arrays, calling those single-block methods one block at a
 * time. flush makes earlier stores retrievable, and close ends use of the store.
 */
package com.miribex.store;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 存储接口.
 */
public interface DataStore {

    /**
     * @return 存储URI
     */
    DataStoreURI getStoreURI();

    /**
     * @return 返回当前可以存储的最大数据块大小, 可能是动态值
     */
    int getMaxDataSize() throws IOException;

    /**
     * @return 与引用相关的数据的大小
     */
    int getDataSize(long reference) throws IOException;

    /**
     * 强制任何内部事务或缓冲区，可能尚未写入持久存储\预备传入值\评估\比较, 以将它们发送到存储文件\确保任何
     * 最初传入的项目现在都可以检索.
     */
    void flush() throws IOException;

    /**
     * 确保关闭所有相关状态，并在任何时候进一步尝试使用该存储，或任何用于该存储的数据返回句柄尝试使用都将导致一个“关闭”条件
     */
    void close() throws IOException;

    /**
     * @return {@link DataStore#getDataSize(long)}的批量版本
     */
    default int[] getDataSizes(final long[] references) throws IOException {
        // Makes one getDataSize call per reference, in order. An IOException from any of them
        // propagates, and the sizes already read are discarded.
        final int[] sizes = new int[references.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = getDataSize(references[i]);
        }
        return sizes;
    }

    /**
     * 读取数据块到指定的数组中, 不要求数组中的数据都需填满
     */
    default int readData(final long reference, final byte[] data, final int offset) throws IOException {
        // The whole block is read first and then copied. data must have room for offset plus the
        // block length, or System.arraycopy throws IndexOutOfBoundsException. A null block is
        // reported as -1 and leaves data untouched.
        final byte[] temp = readData(reference);
        if (temp == null) {
            return -1;
        }
        System.arraycopy(temp, 0, data, offset, temp.length);
        return temp.length;
    }

    /**
     * 批量版本
     */
    default int[] readData(final long[] reference, final byte[][] data, final int[] offset)
            throws IOException {
        // The three arrays are parallel and sized by reference.length, so data and offset need at
        // least that many entries. A slot holds -1 when its block was null.
        final int[] resultSizes = new int[reference.length];
        for (int i = 0; i < resultSizes.length; i++) {
            resultSizes[i] = readData(reference[i], data[i], offset[i]);
        }
        return resultSizes;
    }

    /**
     * 读取数据块到指定的缓冲区中
     */
    default int readData(long reference, ByteBuffer dataBuffer) throws IOException {
        // put advances the buffer's position by the block length and needs at least that many
        // bytes remaining, otherwise it throws BufferOverflowException.
        byte[] td = readData(reference);
        dataBuffer.put(td);
        return td.length;
    }

    /**
     * 批量版本
     */
    default int[] readData(long[] reference, ByteBuffer[] dataBuffer) throws IOException {
        int[] resultSizes = new int[reference.length];
        for (int i = 0; i < resultSizes.length; i++) {
            resultSizes[i] = readData(reference[i], dataBuffer[i]);
        }
        return resultSizes;
    }

    /**
     * 读取数据引用的数据块实例
     */
    byte[] readData(long reference) throws IOException;

    /**
     * 批量版本
     */
    default byte[][] readData(long[] reference) throws IOException {
        final byte[][] resultData = new byte[reference.length][];
        for (int i = 0; i < resultData.length; i++) {
            resultData[i] = readData(reference[i]);
        }
        return resultData;
    }

    /**
     * 写入指定的数据块
     */
    long storeData(byte[] data, int offset, int length) throws IOException;

    /**
     * 全部写入
     */
    default long storeData(byte[] data) throws IOException {
        return storeData(data, 0, data.length);
    }

    /**
     * 批量版本
     */
    default long[] storeData(final byte[][] data, final int[] offset, final int[] length)
            throws IOException {
        // Blocks are stored one after another. If one fails, the earlier ones are already stored,
        // but their references are lost with the exception.
        final long[] result = new long[data.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = storeData(data[i], offset[i], length[i]);
        }
        return result;
    }

    /**
     * 将完整数据写入存储中
     */
    default long[] storeData(final byte[][] data) throws IOException {
        final long[] result = new long[data.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = storeData(data[i], 0, data[i].length);
        }
        return result;
    }

    /**
     * 将缓冲区中剩余的数据写入存储
     */
    default long storeData(final ByteBuffer data) throws IOException {
        // Consumes the buffer: the remaining bytes are copied out and the position moves to the
        // limit. For position 2 and limit 10, eight bytes are stored, and a second call would
        // store an empty block.
        final byte[] buff = new byte[data.remaining()];
        data.get(buff);
        return storeData(buff, 0, buff.length);
    }

    /**
     * @return 批量版本
     */
    default long[] storeData(ByteBuffer[] data) throws IOException {
        final long[] result = new long[data.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = storeData(data[i]);
        }
        return result;
    }

    /**
     * @return 查找并返回与给定数据块匹配的已存储数据的引用
     */
    long lookupData(byte[] data, int offset, int length) throws IOException;

    /**
     * @param data   多个数据块
     * @param offset 开始位置
     * @param length 合法数据长度(不包括多余的)
     * @return 数据块的引用
     */
    default long[] lookupData(final byte[][] data, final int[] offset, final int[] length)
            throws IOException {
        // Parallel arrays sized by data.length; each entry gets whatever the single lookup returns
        // for its slice.
        final long[] result = new long[data.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.lookupData(data[i], offset[i], length[i]);
        }
        return result;
    }

    /**
     * 批量版本
     */
    default long[] lookupData(final byte[][] data) throws IOException {
        final long[] result = new long[data.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.lookupData(data[i]);
        }
        return result;
    }

    /**
     * 等同于<pre>
     *  lookupData(data, 0, data.length)
     * </pre>
     */
    default long lookupData(final byte[] data) throws IOException {
        return lookupData(data, 0, data.length);
    }

    /**
     * 按缓冲区中剩余的数据查找
     */
    default long lookupData(final ByteBuffer data) throws IOException {
        // Like the buffer version of storeData, this consumes the buffer's remaining bytes, so the
        // caller must reset or duplicate the buffer to reuse its contents.
        final byte[] buff = new byte[data.remaining()];
        data.get(buff);
        return lookupData(buff, 0, buff.length);
    }

    default long[] lookupData(ByteBuffer[] data) throws IOException {
        final long[] result = new long[data.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = lookupData(data[i]);
        }
        return result;
    }
}
