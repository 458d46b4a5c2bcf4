/*
 * Mirrors a remote key-value log locally. Entries are pulled from the registry client in order,
 * starting at logEntryIndex, and applied through the superclass; new entries are sent straight to
 * the remote side. Reads first check whether the requested range reaches past the newest local
 * time for that registry and, if so, fetch newer entries before answering from the local copy.
 * logEntryIndex counts the entries applied locally and is the position sent with both fetches and
 * appends.
 */
package com.miribex.client;

import java.io.IOException;

/**
* A KeyValueLog retrieved and maintained over a specified remote
* DistributedRegistryClient connection.
**/

public class NetworkKeyValueLog extends KeyValueLog
{
	/**
	 * Request codes sit in the 10000 range; the response codes below sit in the 20000 range.
	 */
	public static final int REQUEST_PARAMS = 10001;
	public static final int REQUEST_LOG_ENTRIES = 10002;
	public static final int APPEND_LOG_ENTRY = 10003;

   // Responses
   public static final int APPEND_ENTRY_OK = 20000;
   public static final int APPEND_ENTRY_PENDING = 20001;
   public static final int APPEND_ENTRY_DIFFERENT_REFERENCE = 20002;
   public static final int APPEND_ENTRY_TIME_PAST = 20003;
   public static final int APPEND_ENTRY_IO_EXCEPTION = 20004;
   public static final int REGISTRY_CLOSED = 20005;
   public static final int REGISTRY_INSTANCE_INCOMPATIBLE = 20006;

	private static final int SOCKET_TIMEOUT = 30 * 1000;

	/**
	 * Number of remote entries applied locally. The next fetch starts here, and the synchronized
	 * methods guard it with this object's lock.
	 */
	protected long logEntryIndex;
	protected final DistributedRegistryClient registryClient;

	public NetworkKeyValueLog(int registryId, DistributedRegistryClient client)
	{
		super(registryId);
		registryClient = client;
		logEntryIndex = 0;
	}

	/**
	 * Every fetched entry must be accepted locally with APPEND_ENTRY_OK, or the method throws.
	 * logEntryIndex then counts only the entries applied so far, so a later call resumes after
	 * them.
	 */
	private synchronized void retrieveLatestEntries()
		throws IOException
	{
		KeyValueLogEntry[] entries =
					registryClient.retrieveLatestEntries(logEntryIndex);
		for ( int i=0;i<entries.length;i++ )
		{
			KeyValueLogEntry entry = entries[i];
			int code = super.addNewLogEntry(entry);
			if ( code != APPEND_ENTRY_OK )
				throw new IOException("Error Code " + code);
			logEntryIndex ++;
		}
	}

	/**
	 * Fetches only when the remote side reports more entries than have been applied; returns the
	 * local count.
	 */
	public synchronized long updateLogLength(long remoteLogEntryIndex)
		throws IOException
	{
		if ( logEntryIndex < remoteLogEntryIndex ) retrieveLatestEntries();
		return logEntryIndex;
	}

	public KeyValueLogEntry getNextLogEntry(int matchRegistryId,
						long after, long before)
		throws IOException
	{
		// Fetches only when the requested upper bound passes the newest time held locally for that
		// registry.
		if ( before > getMaxTimeNanos(matchRegistryId) )
					retrieveLatestEntries();
		return super.getNextLogEntry(matchRegistryId, after, before);
	}

	public KeyValueLogEntry getPreviousLogEntry(int matchRegistryId,
						long after, long before)
		throws IOException
	{
		if ( before > getMaxTimeNanos(matchRegistryId) )
					retrieveLatestEntries();
		return super.getPreviousLogEntry(matchRegistryId, after, before);
	}

	public KeyValueLogEntry[] getLogEntriesBetween(int matchRegistryId,
						long after, long before)
		throws IOException
	{
		if ( before > getMaxTimeNanos(matchRegistryId) )
					retrieveLatestEntries();
		return super.getLogEntriesBetween(matchRegistryId, after, before);
	}

	public synchronized int addNewLogEntry(KeyValueLogEntry entry)
		throws IOException
	{
		if ( entry == null ) throw new NullPointerException("null entry");
		// The entry goes only to the remote side, tagged with the current local length; the local
		// copy gains it only through a later fetch.
		return registryClient.addNewLogEntry(logEntryIndex, entry);
	}

	public static NetworkKeyValueLog open(DistributedRegistryClient client)
		throws IOException
	{
		long[] paramsV = client.getBasicParams();
		// The second element of the basic parameters is used as the registry id.
		return new NetworkKeyValueLog((int)paramsV[1], client);
	}
}
