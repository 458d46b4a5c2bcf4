/*
 * Checks that HTMLFormPart.processPostedFormData splits a multipart body on its declared boundary
 * and gives each part its data, and that it gives no parts for a body whose Content-Type is not
 * multipart.
 */
package com.miribex.http;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HTMLFormPartTest {

	@Test
	public void multipartBodyGivesEachPartsDataOtherBodiesNone() throws Exception {
		HTTPHeaders h = new HTTPHeaders();
		h.setHeader("Content-Type", "multipart/form-data; boundary=XyZ");
		// The first part's data holds "--Xy", which is a prefix of the boundary but not the
		// boundary itself. It must stay inside the data and not end the part.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nab\r\n\r\n--Xy\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n--XyZ--\r\n";
		HTMLFormPart[] parts = HTMLFormPart.processPostedFormData(h, body.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(2, parts.length);
		// The part ends at the CR LF before "--XyZ", so the blank line and "--Xy" are kept as
		// data.
		assertEquals("ab\r\n\r\n--Xy", new String(parts[0].getData(), StandardCharsets.ISO_8859_1));
		assertEquals("v", new String(parts[1].getData(), StandardCharsets.ISO_8859_1));

		h.setHeader("Content-Type", "application/octet-stream");
		// The same bytes give zero parts once the header no longer declares multipart/form-data.
		assertEquals(0, HTMLFormPart.processPostedFormData(h, body.getBytes(StandardCharsets.ISO_8859_1)).length);
	}
}
