/*
 * Runs an HTTPServer on a loopback port with a DirectoryHandler tried before a handler for
 * /kvstore/ paths, and sends raw HTTP/1.1 requests over one socket. It also checks byte-range
 * parsing and checks that listening twice on one port fails. exchange reads exactly one response,
 * so each exchange must consume its whole response before the next request goes out on the shared
 * socket.
 */
package com.miribex.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void directoryThenOtherHandlerThenNotFoundOnOneConnection() throws Exception {
		File dir = tmp.newFolder("root");
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
		Files.write(tmp.newFile("secret.txt").toPath(), "secret".getBytes());
		HTTPRequestHandler other = (path, rq, rs) -> {
			// Declining with false lets the ordered handler move on, and a request that no handler
			// takes ends as 404.
			if (!path.startsWith("/kvstore/"))
				return false;
			rs.configureAsOK();
			rs.sendContent(path + " " + rq.getQueryParameters().get("key"));
			return true;
		};
		// joined as WebAccessServer.main joins them
		HTTPServer server = new HTTPServer(new OrderedHTTPRequestHandler(
				new HTTPRequestHandler[] { new DirectoryHandler(dir, false), other }), false, false, false);
		// Port 0 lets the system pick a free port, and getListeningAddresses tells which port was
		// taken.
		server.listenOn(0, InetAddress.getByName("127.0.0.1"));
		try (Socket s = new Socket("127.0.0.1", server.getListeningAddresses()[0].getPort())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			// The directory handler serves a.txt as utf-8 text with its 5-byte body.
			assertEquals("HTTP/1.1 200 OK text/plain; charset=utf-8 5 hello", exchange(s, in, "GET /a.txt"));
			// HEAD answers the same headers, including Content-Length 5, but sends no body.
			assertEquals("HTTP/1.1 200 OK text/plain; charset=utf-8 5 ", exchange(s, in, "HEAD /a.txt"));
			// This handler sets no Content-Type, so type stays null. 14 is the length of
			// "/kvstore/get k".
			assertEquals("HTTP/1.1 200 OK null 14 /kvstore/get k", exchange(s, in, "GET /kvstore/get?key=k"));
			// secret.txt exists in the folder just above the web root, but a path climbing there
			// answers 404 with an empty body.
			assertEquals("HTTP/1.1 404 Not Found null 0 ", exchange(s, in, "GET /../secret.txt"));
			assertEquals("HTTP/1.1 404 Not Found null 0 ", exchange(s, in, "GET /missing.txt"));
		} finally {
			server.close();
		}
	}

	@Test
	public void openEndedRangeStartsAtItsOffset() {
		// An open end comes back as -1. An end below the start gives {0, -1}, the same as an open
		// range starting at 0.
		assertArrayEquals(new long[] { 100, -1 }, HTTPUtils.extractByteRanges("bytes=100-"));
		assertArrayEquals(new long[] { 100, 199 }, HTTPUtils.extractByteRanges("bytes=100-199"));
		assertArrayEquals(new long[] { 0, -1 }, HTTPUtils.extractByteRanges("bytes=200-100"));
	}

	@Test(expected = BindException.class)
	public void secondListenOnAUsedPortThrows() throws Exception {
		HTTPServer server = new HTTPServer((path, rq, rs) -> false, false, false, false);
		try {
			server.listenOn(0, InetAddress.getByName("127.0.0.1"));
			// The first listen holds the port, so binding it again throws BindException. finally
			// closes the server either way.
			server.listenOn(server.getListeningAddresses()[0].getPort(), InetAddress.getByName("127.0.0.1"));
		} finally {
			server.close();
		}
	}

	/** Sends one request and gives its status line, Content-Type, Content-Length and body. */
	private static String exchange(Socket s, BufferedReader in, String request) throws IOException {
		// A Host header and the blank line complete the request, so the server answers at once.
		s.getOutputStream().write((request + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		String status = in.readLine(), type = null, length = null;
		// Headers are read up to the empty line. Other headers are skipped.
		for (String h; (h = in.readLine()).length() > 0;) {
			if (h.startsWith("Content-Type: "))
				type = h.substring(14);
			if (h.startsWith("Content-Length: "))
				length = h.substring(16);
		}
		// The reader decodes ISO-8859-1, one char per byte, so Content-Length counts chars here as
		// well. HEAD has no body to read.
		char[] body = new char[request.startsWith("HEAD") ? 0 : Integer.parseInt(length)];
		for (int n = 0; n < body.length;)
			n += in.read(body, n, body.length - n);
		return status + " " + type + " " + length + " " + new String(body);
	}
}
