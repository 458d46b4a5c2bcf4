/*
 * Holds the inputs of one key write. Once a store fills it through setResult, it also holds either
 * the resulting time or the IOException. Readers then call getNanoTimeResult or getKeyValue, which
 * rethrow that exception.
 */
package com.miribex.store;

import java.io.IOException;

/**
 * 写入任务对象, 保存写入参数及其结果
 */
public final class SetValueTask {

    public final String key;
    public final long dataReference;
    //数据所在的存储
    public final DataStoreURI storeURI;
    //暗示结果的存储时间
    public final long timeHintNanos;

    // 任务完成后的结果时间和异常
    private long resultTimeNanos;
    private IOException error;

    public SetValueTask(String key, long timeHintNanos, DataStoreURI storeURI, long dataReference) {
        this.key = key;
        this.storeURI = storeURI;
        this.timeHintNanos = timeHintNanos;
        this.dataReference = dataReference;
        this.error = null;
        this.resultTimeNanos = 0;
    }

    /**
     * Returns 0 until setResult is called; when an error is stored, it is thrown instead of
     * returning a time.
     */
    public long getNanoTimeResult() throws IOException {
        if (error != null) {
            throw error;
        }
        return this.resultTimeNanos;
    }

    /**
     * @return 存储调用期间出现的异常, 没有则为null
     */
    public IOException getError() {
        return error;
    }

    public KeyValue getKeyValue() throws IOException {
        long resultTimeNanos = getNanoTimeResult();
        // Builds the key value from the result time. The KeyValue constructor rejects a null key,
        // a negative time, or a positive reference with no store URI.
        return new KeyValue(key, resultTimeNanos, storeURI, dataReference);
    }

    /**
     * 只能由存储实现的方法使用，以填充结果
     *
     * @param resultTimeNanos 存储时间
     * @param error           存储异常
     */
    public void setResult(long resultTimeNanos, IOException error) {
        // Both fields are overwritten, so passing a null error clears one left by an earlier call.
        this.resultTimeNanos = resultTimeNanos;
        this.error = error;
    }

    @Override
    public String toString() {
        return key + "@" + storeURI + " -> " + Long.toHexString(dataReference) +
                " : " + resultTimeNanos + ", " + error;
    }

    /**
     * 构造一个新的<code> SetValueTask </code>实例关联的键/时间暗示和分配新的<var>datareference</var>
     */
    public SetValueTask withNewDataReference(long dataReference) {
        return withNewDataReference(this, dataReference);
    }

    /**
     * 构造一个新的<code> SetValueTask </code>实例关联的键/时间暗示和分配新的<var>datareference</var>
     */
    public static SetValueTask withNewDataReference(SetValueTask source, long dataReference) {
        // The copy starts with no result and no error; only the key, time hint and store URI carry
        // over.
        return new SetValueTask(source.key, source.timeHintNanos, source.storeURI, dataReference);
    }
}
