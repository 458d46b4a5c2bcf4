/*
 * Declares an enum of key-value store operation codes inside a ClientRequest subinterface.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientRequest;

public interface KeyValueStoreRequest extends ClientRequest {
	
	public enum OpCode {
		COMMIT_ALL_UNTIL_TIME,
		COMMIT_REQUEST,
		CANCEL_REQUEST,
		SET_VALUE,
		SET_VALUES,
	}
}
