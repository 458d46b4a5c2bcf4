/*
 * Starts a WebAccessServer process over a realtime cluster and checks its HTTP routes. Data is
 * stored from a raw body, from a multipart form and from an empty request, and is retrieved,
 * including with an unknown reference. Key-value routes set, get, list, latest, listKeys and
 * commit on two keys. The page is served from the web root beside the API. request keeps the last
 * status and Content-Type in fields that later assertions read, so every check of status must
 * follow the call it belongs to.
 */
package com.miribex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miribex.Cluster;
import com.miribex.Cluster.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J7: the web client over registries with a realtime config, storage nodes and realtime nodes. */
public class WebAccessServerTest {

	private String base;

	private int status;
	private String contentType;

	/**
	 * The body is sent only when one is given. The error stream is read for statuses of 400 and
	 * above, and it may be null when there is nothing to read.
	 */
	private String request(String method, String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			if (type != null) c.setRequestProperty("Content-Type", type);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body);
			}
		}
		status = c.getResponseCode();
		contentType = c.getContentType();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) in.transferTo(out);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private String get(String path) throws Exception {
		String r = request("GET", path, null, null);
		// The path and the response body make up the failure message for a status other than 200.
		assertEquals(path + " " + r, 200, status);
		return r;
	}

	private static String reference(String json) {
		// Takes the first hex reference in the JSON and fails the test if there is none.
		Matcher m = Pattern.compile("\"reference\": \"(0x[0-9a-f]+)\"").matcher(json);
		assertTrue(json, m.find());
		return m.group(1);
	}

	private static String q(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void everyRoute() throws Exception {
		Cluster c = Cluster.realtime();
		File dir = Cluster.newDir("web");
		File root = new File(dir, "root");
		root.mkdirs();
		Files.write(new File(root, "page.html").toPath(), "<p>a page</p>".getBytes());
		int port = Cluster.freePort();
		base = "http://127.0.0.1:" + port;
		Node web = Cluster.start(dir, "2g", "com.miribex.server.WebAccessServer", "-registryAddress",
				"127.0.0.1:" + c.registries[0].getPort(), "-webPort", "" + port, "-listenAddress", "127.0.0.1",
				"-replicas", "2", "-webRoot", "root");
		try {
			web.waitFor("opened port", 90000);

			// data store: raw body, multipart form (its first part), empty request, unknown reference
			byte[] raw = ("raw bytes " + System.nanoTime()).getBytes();
			// The nanoTime suffix gives each run new content, so the references come from this
			// run's data.
			String ref1 = reference(request("POST", "/datastore/store", "application/octet-stream", raw));
			assertEquals(200, status);
			String form = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\nform part " + System.nanoTime() + "\r\n--XyZ--\r\n";
			// Only the form's first part is stored.
			String ref2 = reference(request("POST", "/datastore/store", "multipart/form-data; boundary=XyZ", form.getBytes()));
			request("POST", "/datastore/store", null, new byte[0]);
			// An empty POST with no Content-Type answers 503.
			assertEquals(503, status);
			assertEquals(new String(raw), get("/datastore/retrieve?reference=" + ref1));
			// The type parameter sets the response's Content-Type, which the next assertion reads.
			assertTrue(get("/datastore/retrieve?reference=" + ref2 + "&type=text/plain").startsWith("form part "));
			assertEquals("text/plain", contentType);
			request("GET", "/datastore/retrieve?reference=0x4000000012345678", null, null);
			// A reference that nothing was stored under answers 404.
			assertEquals(404, status);

			// key-value store: several keys, several times each
			String k = "/web/" + System.nanoTime();
			long[] times = new long[3];
			for (int i = 0; i < 3; i++) {
				// Values 0x100 to 0x102 go to k/a and 0x200 to 0x202 go to k/b, one pair per loop.
				// The set time of k/a is kept for each.
				String r = get("/kvstore/set?key=" + q(k + "/a") + "&reference=0x10" + i + "&storeURI=test:web");
				times[i] = Long.parseLong(r.replaceAll(".*\"time\": (\\d+).*", "$1"));
				get("/kvstore/set?key=" + q(k + "/b") + "&reference=0x20" + i + "&storeURI=test:web");
			}
			assertTrue(get("/kvstore/get?key=" + q(k + "/a")).contains("\"reference\": \"0x102\""));
			// asAt is given as the time shifted right by 20 bits, which rounds it down. For
			// example, if times[1] is 5,000,000, then asAt is 4. The answer may therefore be the
			// value set before times[1] as well as the one set at it, but never 0x102.
			long asAt = (times[1] >> 20);
			assertTrue(get("/kvstore/get?key=" + q(k + "/a") + "&asAt=" + asAt).matches(".*\"reference\": \"0x10[01]\".*"));
			String list = get("/kvstore/list?key=" + q(k + "/b"));
			// By default list answers values oldest first.
			assertTrue(list, list.indexOf("0x200") < list.indexOf("0x201") && list.indexOf("0x201") < list.indexOf("0x202"));
			String desc = get("/kvstore/list?key=" + q(k + "/b") + "&desc=true");
			assertTrue(desc, desc.indexOf("0x202") >= 0 && desc.indexOf("0x202") < desc.indexOf("0x201")
					&& desc.indexOf("0x201") < desc.indexOf("0x200"));
			String latest = get("/kvstore/latest?key=" + q(k + "/a") + "&number=2");
			// number=2 answers the two newest values, newest first, and leaves out the oldest.
			assertTrue(latest, latest.indexOf("0x102") >= 0 && latest.indexOf("0x102") < latest.indexOf("0x101")
					&& !latest.contains("0x100"));
			// One step below the shifted first time keeps the rounding from leaving out keys set
			// at times[0].
			String keys = get("/kvstore/listKeys?from=" + ((times[0] >> 20) - 1));
			assertTrue(keys, keys.contains("\"" + k + "/a\"") && keys.contains("\"" + k + "/b\""));
			String commit = get("/kvstore/commit");
			// Stripping every non-digit leaves the commit time. It is no earlier than the last
			// set.
			assertTrue(commit, Long.parseLong(commit.replaceAll("\\D", "")) >= times[2]);

			// files from the web root, and the API beside them
			assertEquals("<p>a page</p>", get("/page.html"));

			// Starting the wait at the log's current length means only the output of this "?" can
			// match.
			int at = web.log().length();
			web.send("?");
			web.waitFor("Connected to Miribex Registry at", at, 10000);
		} finally {
			// The server must exit with 0 and print its closing line, even after a failed
			// assertion.
			assertEquals(0, web.shutdown());
			assertTrue(web.log().contains("Miribex Web Client Closed"));
		}
	}
}
