/*
 * Keeps a pool of TCP connections to one server address and port, each wrapped in an inner
 * ConnectionHandler that does a marker and version handshake when it connects. A caller takes a
 * handler with getHandler, writes a header with writeRequest and then the payload on dout,
 * flushes, and reads the reply header with checkResponse. It then gives the handler back with
 * reuse, after calling setErrorState if the exchange failed. The pool list's monitor guards the
 * list and the closed flag.
 */
package com.miribex.client;

import com.miribex.store.MiribexException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

public class ConnectionPool {
	
	public static final int DEFAULT_TCP_BUFFER_SIZE = 64*1024;
	
	/**
	 * Tags that open each message: REQUEST opens a request, RESPONSE opens a normal reply, and the
	 * two negative values open error replies that checkResponse turns into exceptions.
	 */
	public static final int EXCEPTION = -1;
	public static final int MIRIBEX_EXCEPTION = -2;
	public static final int REQUEST = 1;
	public static final int RESPONSE = 2;

	
	private final int serverPort;
	private final int tcpBufferSize;
	private final InetAddress serverAddress;
	/**
	 * Idle handlers used as a stack: returnHandler pushes at the front and getHandler pops from
	 * the front, so the most recently returned connection is reused first.
	 */
	private final LinkedList connectionPool;
	private final long readTimeout;
	private final long connectTimeout;
	private final long protocolMarker;
	private final long protocolVersion;
	private boolean closed;
	
	public ConnectionPool(InetAddress serverAddress, 
			int serverPort,
			long connectTimeout, 
			long readTimeout, 
			long protocolMarker, 
			long protocolVersion) {
		this(serverAddress, serverPort, connectTimeout, readTimeout, DEFAULT_TCP_BUFFER_SIZE, protocolMarker, protocolVersion);
	}

	public ConnectionPool(InetAddress serverAddress, 
			int serverPort,
			long connectTimeout, 
			long readTimeout, 
			int tcpBufferSize,
			long protocolMarker, 
			long protocolVersion) {
		this.serverPort=serverPort; 
		this.protocolVersion=protocolVersion;
		this.protocolMarker=protocolMarker;
		this.serverAddress=serverAddress;
		this.tcpBufferSize=tcpBufferSize;
		// Both timeouts are in milliseconds and clamped to at least 100, so passing 0 gives 100 ms
		// rather than an unbounded socket wait.
		this.connectTimeout=Math.max(100,connectTimeout);
		this.readTimeout=Math.max(100,readTimeout);
		closed=false;
		connectionPool=new LinkedList();
	}
	
	public void checkClosed() throws IOException {
		synchronized (connectionPool) {
			if (closed) throw new IOException("Connection Pool to "+serverAddress+":"+serverPort+" is closed");
		}
	}
	
	public boolean isClosed() {
		synchronized (connectionPool) {
			return closed;
		}
	}
	
	/**
	 * Sets the flag and empties the list under the lock, then closes the removed handlers outside
	 * it; handlers that callers hold at that moment are not closed here.
	 */
	public void close() {
		ConnectionHandler[] handlers=null;
		synchronized (connectionPool) {
			closed=true;
			handlers=new ConnectionHandler[connectionPool.size()];
			connectionPool.toArray(handlers);
			connectionPool.clear();
		}	
		for (int i=0; i<handlers.length; i++) { 
			try {
				handlers[i].close();
			} catch (Exception ex) {}
		}
	}
	
	protected ConnectionHandler openNewConnection() throws IOException {
		return new ConnectionHandler();
	}
	
	/**
	 * Loops until it has a usable handler. A pooled handler that fails checkState is dropped, and
	 * the loop tries again. When the pool is empty, a new connection is opened, with a 100 ms
	 * sleep before every open after the first pass. If the pool was closed while connecting, the
	 * new connection is closed and the next pass throws from checkClosed.
	 */
	public ConnectionHandler getHandler() throws IOException {
		boolean sleptOnce=false;
		while (true) {
			final ConnectionHandler h;
			synchronized (connectionPool) {
				checkClosed();
				h=(ConnectionHandler)connectionPool.pollFirst();
			}
			if (h==null) {
				if (sleptOnce) try { Thread.sleep(100); } catch (Exception ex) {}
				sleptOnce=true;
				ConnectionHandler h2=openNewConnection();
				if (isClosed()) {
					h2.close();
					continue;
				} 	else return h2;
			} else {
					if (h.checkState()) return h;
			}
		}
	}
	
	void returnHandler(ConnectionHandler h) {
		if (h==null) return;
		synchronized (connectionPool) {
			connectionPool.addFirst(h);
		}
	}
	
	public class ConnectionHandler {
		public final DataOutputStream dout;
		public final DataInputStream din;
		
		private Socket s=new Socket();
		private long lastUsedNanos;
		private boolean errorState;
		private boolean isFirstUse;

		public ConnectionHandler() throws IOException {
			try {
				s.connect(new InetSocketAddress(serverAddress, serverPort), (int)connectTimeout);
				s.setSoTimeout((int)readTimeout);
				s.setReceiveBufferSize(tcpBufferSize);
				s.setSendBufferSize(tcpBufferSize);
				dout = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				din = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				// Handshake: send the marker and version, then flush because the stream is buffered.
				// The server must echo both exactly, otherwise the socket is closed and the
				// constructor throws.
				dout.writeLong(protocolMarker);
				dout.writeLong(protocolVersion);
				dout.flush();
				if (din.readLong()!=protocolMarker) throw new IOException("Protocol Error (Market mismatch)");
				if (din.readLong()!=protocolVersion) throw new IOException("Protocol version mismatch");
			} catch (IOException ex) {
				s.close();
				throw ex;
			}
			lastUsedNanos=System.nanoTime();	
			isFirstUse=true;
		}
		 
		public synchronized boolean isFirstUse() {
			return isFirstUse;
		}
		
		public synchronized boolean checkState() {
			if (s==null) return false;
			if (errorState) return false;
			// Example: with a readTimeout of 30000 ms the limit is 15,000,000,000 ns, that is 15 s
			// of idling.
			if (System.nanoTime()-lastUsedNanos>(1000000*readTimeout/2)) { // Drop connections idle for more than half the read timeout
				close();
				return false;
			}
			return true;
		}
		
		/**
		 * Writes only the two-int header. Nothing is flushed here, and dout is buffered, so the
		 * caller must flush before reading the reply.
		 */
		public void writeRequest(int requestType) throws IOException {
			dout.writeInt(REQUEST);
			dout.writeInt(requestType);
		}
		
		public void checkResponse(int requestType) throws IOException {
			// Reply layout: an int tag. EXCEPTION is followed by a UTF message. MIRIBEX_EXCEPTION
			// is followed by an int code, a long nodeId and a UTF string. RESPONSE is followed by
			// the echoed request type, which must match.
			int resp=din.readInt();
			if (resp==EXCEPTION) throw new IOException(din.readUTF());
			if (resp==MIRIBEX_EXCEPTION) {
				int code=din.readInt();
				long nodeId=din.readLong();
				String dl=din.readUTF();
				throw new MiribexException(code, nodeId, dl);
			}
			if (resp!=RESPONSE) throw new IOException("Protocol error - unexpected response "+resp);
			resp=din.readInt();
			if (resp!=requestType) throw new IOException("Unexpected response type "+resp+" (expected "+requestType+")");
		}
		
		/**
		 * Call to indicate when transactions on this connection have been aborted / resulted in an error state
		 */
		
		public synchronized void setErrorState(boolean b) {
			errorState=b;
		}
		
		/**
		 * isFirstUse is true only until the handler's first return. A handler in an error state is
		 * closed instead of pooled. The pool lock is taken only after the handler's monitor is
		 * released.
		 */
		public void reuse() {
			synchronized (this) {
				isFirstUse=false;
				if (errorState) {
					close();
					return;
				}
				lastUsedNanos=System.nanoTime();
			}
			returnHandler(this);
		}
		
		/**
		 * Nulls the socket and sets the error state, so checkState then returns false and reuse
		 * never pools this handler again.
		 */
		public synchronized void close() {
			try {
				s.close();
			} catch (Exception ex) {}
			s=null;
			setErrorState(true);
		}
	}
}
