/*
 * Acts as a server on a loopback socket to check that the client closes its socket when the
 * handshake reply or the store header is bad. serve accepts one connection on its own thread and
 * reports through a FutureTask whether the client closed within 5 s. Both checks reuse the same
 * listening socket one after the other.
 */
package com.miribex.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class ConnectionPoolTest {

	/** Accepts one connection, answers the handshake with reply, then tells whether the client closed it within 5 s. */
	private static FutureTask<Boolean> serve(ServerSocket ss, byte[] reply) {
		FutureTask<Boolean> closed = new FutureTask<>(() -> {
			try (Socket s = ss.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Consumes the client's two handshake longs before sending the reply.
				in.readLong();
				in.readLong();
				s.getOutputStream().write(reply);
				try {
					while (in.read() >= 0);
					return true;
				} catch (SocketTimeoutException e) {
					return false;
				}
			}
		});
		new Thread(closed).start();
		return closed;
	}

	@Test
	public void failedHandshakeOrStoreHeaderClosesTheSocket() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket ss = new ServerSocket(0, 1, lo)) {
			// A reply of 1 and 2 is not the protocol marker, so getHandler must throw IOException.
			FutureTask<Boolean> closed = serve(ss, ByteBuffer.allocate(16).putLong(1).putLong(2).array());
			try {
				new ConnectionPool(lo, ss.getLocalPort(), 5000, 5000, 3, 4).getHandler();
				fail("a wrong marker was accepted");
			} catch (IOException expected) {
			}
			assertTrue(closed.get());

			// the handshake passes, then the store header gives a negative name length
			closed = serve(ss, ByteBuffer.allocate(24).putLong(NetworkTabletStore.PROTOCOL_MARKER)
					.putLong(NetworkTabletStore.VERSION).putInt(1).putInt(-1).array());
			// Marker and version pass here, and closed must still turn true after the header's
			// name length of -1.
			new NetworkTabletStore(lo, ss.getLocalPort(), 5000, 5000).getName();
			assertTrue(closed.get());
		}
	}
}
