/*
 * An IOException that carries a numeric error code and the store reference it concerns, with
 * helpers that test for the reference-conflict and out-of-space codes.
 */
package com.miribex.store;

import java.io.IOException;

/**
 * 系统或资源错误报告异常
 */
public class MiribexException extends IOException {

    public static final int INVALID_ARGUMENTS = 0;

    /**
     * 存储空间不足
     */
    public static final int NOT_ENOUGH_STORAGE_SPACE = 1;
    /**
     * 引用冲突
     */
    public static final int REFERENCE_CONFLICT = 2;

    /**
     * 可用节点不足
     */
    public static final int INSUFFICIENT_NODES_AVAILABLE = 3;

    public static final int REFERENCE_DEFINITION_REQUIRED = 4;

    /**
     * 内部错误
     */
    public static final int INTERNAL_ERROR = -1;

    public final int errorCode;
    public final long reference;

    public MiribexException(long reference, String message) {
        // Without an explicit code, the error counts as INVALID_ARGUMENTS, not INTERNAL_ERROR.
        this(INVALID_ARGUMENTS, reference, message);
    }

    public MiribexException(int errorCode, long reference, String message) {
        this(errorCode, reference, message, null);
    }

    public MiribexException(final int errorCode, final long reference,
                           final String message, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.reference = reference;
    }

    public boolean isReferenceConflict() {
        return errorCode == REFERENCE_CONFLICT;
    }

    public boolean insufficientSpace() {
        return errorCode == NOT_ENOUGH_STORAGE_SPACE;
    }

    @Override
    public String toString() {
        // Prints the reference as lowercase hex, so code 2 with reference 255 reads "Code=2
        // Ref=ff", and reference -1 prints as sixteen f digits.
        return "Miribex Exception: Code=" + errorCode +
                " Ref=" + Long.toHexString(reference) + "  " + getMessage();
    }
}
