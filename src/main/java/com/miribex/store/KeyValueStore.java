package com.miribex.store;

import java.io.IOException;

/**
 * 可寻址键值存储. <br>
 * 提供与<i>data</i>类型<i>key</i>类型相关联的多维检索. <br>
 * 典型的Java对象包含<i>key</i> {@link String}, 引用存储对象 {@link Long}, <br>{@link DataStore} 识别
 * 能够获取这些引用指向的数据的数据存储实例.
 */

public interface KeyValueStore {
    /**
     * @return true if store instance is closed
     */
    boolean isClosed() throws IOException;

    /**
     * 返回底层存储数据的最小时间
     * @return a timestamp in nanoseconds
     */
    long getGlobalMinimumTime() throws IOException;

    /**
     * 返回底层存储数据的最大时间
     * @return a timestamp in nanoseconds
     */
    long getGlobalMaximumTime() throws IOException;

    /**
     * 返回全局提交时间.
     * @return a timestamp in nanoseconds
     */
    long getGlobalCommitTime() throws IOException;

    /**
     * 返回指定key的提交时间
     */
    long getCommitTime(final String key) throws IOException;

    /**
     * 关闭存储
     */
    void close() throws IOException;

    /**
     * 将指定<var>key</var>的值存储进底层存储
     *
     * @param key      唯一健
     * @param time     指定健值存储的时间
     * @param storeURI 存储节点
     * @param reference 存储节点中可以获取数据的ID
     */
    long setValue(String key, long time, DataStoreURI storeURI, long reference) throws IOException;


    /**
     * 向底层存储写入空的数据
     */
    long setValueNull(String key, long time) throws IOException;

    /**
     * 原子地为多个key写入值
     *
     * @param keys       唯一健
     * @param storeURI   存储节点
     * @param references 持久化信息获取(唯一ID)
     */
    long setValuesAtomic(String[] keys, long time, DataStoreURI storeURI, long[] references)
            throws IOException;

    /**
     * 批量执行写入任务, 结果写回各个任务
     */
    void setValues(SetValueTask[] values, int offset, int count);

    /**
     * @return 给定key在给定时间之后的状态
     */
    KeyState getStateAfter(String key, long time, long minimumBoundary) throws IOException;

    /**
     * @param time           给定key的起始时间
     * @param minimumBoundry 下限
     * @return 给定key在给定时间之后的值
     */
    KeyValue getValueAfter(String key, long time, long minimumBoundry) throws IOException;

    /**
     * @return 给定key在给定时间之前的状态
     */
    KeyState getStateBefore(String key, long time, long minimumBoundry) throws IOException;

    /**
     * @return 给定key在给定时间之前的值
     */
    KeyValue getValueBefore(String key, long initialTime, long minimumBoundry)
            throws IOException;

    /**
     * 返回一个读取迭代器
     *
     * @param key           给定索引关键字(key)
     * @param fromPresent   读取方向
     * @param initialValues 起始值
     * @param minimumTime   迭代的最小时间
     */
    ConstantKeyValueIterator getKeyValues(String key, boolean fromPresent, long initialValues,
                                          long minimumTime) throws IOException;

    /**
     * 读取所有的key(选定范围内)
     * @return 在此存储中找到的键的迭代器
     */
    KeyIterator getKeys(long startTime, long endTime) throws IOException;


    /**
     * 获取在给定范围内的所有key-time-value对象
     * <p>
     * @param startTime 范围的起始时间
     * @param endTime   范围的结束时间
     */
    KeyValueIterator getAllValues(long startTime, long endTime) throws IOException;
}
