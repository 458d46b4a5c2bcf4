/*
 * Serves one fixed byte array over HTTP, with conditional-GET and byte-range support.
 * handleRequest first asks checkNotModified whether the client's If-Modified-Since time covers
 * lastModifiedTime. If it does, only not-modified headers go out. Otherwise
 * configureResponseHeaders sets the status, caching and content type, and a Range header, if
 * present, narrows the slice that is sent.
 */
package com.miribex.http;

import java.io.IOException;

public class StaticDataHandler implements HTTPRequestHandler
{
	protected byte[] rawData;
	protected int cacheTime;
	protected long lastModifiedTime;
	protected String eTag;
	protected String contentType;

	public StaticDataHandler()
	{
		this(new byte[0]);
	}

	public StaticDataHandler(String newText)
	{
		this(newText.getBytes(HTTPUtils.ASCII), 86400);
	}

	public StaticDataHandler(byte[] newData)
	{
		this(newData, 86400);
	}

	public StaticDataHandler(byte[] newData, int newCacheTime) 
	{
		this(newData, newCacheTime, null);
	}
	
	public StaticDataHandler(byte[] newData, int newCacheTime, String cType)
	{
		rawData = newData;
		// Rounds down to whole seconds, because HTTP dates carry only seconds; e.g. 1234567 ms
		// becomes 1234000, so a client echoing the sent date compares equal, not older.
		lastModifiedTime = (System.currentTimeMillis() / 1000) * 1000;
		// The ETag is computed once, from the bytes given here; no setter recomputes it.
		eTag = HTTPUtils.getUtils().createETag(rawData);
		cacheTime = newCacheTime;
		if (cType == null)
			contentType = "text/html";
		else
			contentType = cType;
	}

	public void setLastModificationTime(long newLastModificationTime)
	{
		lastModifiedTime = (newLastModificationTime / 1000) * 1000;
	}

	public void setCacheTimeSeconds(int newCacheTime)
	{
		cacheTime = newCacheTime;
	}

	public int getCacheTimeSeconds()
	{
		return cacheTime;
	}

	public String getContentType()
	{
		return contentType;
	}
	
	public void setContentType(String newContentType)
	{
		contentType = newContentType;
	}

	public byte[] getRawBytes()
	{
		return rawData;
	}

	protected void configureResponseHeaders(HTTPInputStream request, HTTPOutputStream response)
	{
		response.configureAsOK();
		if (request.getHeaders().getHeader("Range", null) != null) 
			response.configureAsPartialContent();
		// A positive cacheTime sends the ETag and max age. Zero or less sends no-caching headers
		// but still reports the modification time.
		if (cacheTime > 0) {
			response.configureCacheControl(eTag, lastModifiedTime, cacheTime);
		} else {
			response.setLastModified(lastModifiedTime);
			response.configureToPreventCaching();
		}
		if (contentType != null)
			response.setContentType(contentType);
	}

	protected boolean checkNotModified(HTTPInputStream request, HTTPOutputStream response)
	{
		long ifModifiedSinceTime = request.getIfModifiedSinceTime();

		// A negative time is treated as absent; an equal time counts as not modified.
		if (ifModifiedSinceTime >= 0 && lastModifiedTime <= ifModifiedSinceTime) {
			// Range requests are never answered as not modified
			if (request.getHeaders().getHeader("Range", null) != null) 
				return false;
			response.configureAsNotModified();
			if (contentType != null)
				response.setContentType(contentType);
			return true;
		}
		return false;
	}

	public boolean handleRequest(String path, HTTPInputStream request, HTTPOutputStream response) throws IOException
	{
		if (checkNotModified(request, response)) {
			// Send the headers
			if (request.isHead()) {
				// A HEAD reply still reports the full body length, though no body follows.
				response.sendHeaders(rawData.length);
			} else {
				response.sendHeaders();
			}
		} else { 
			configureResponseHeaders(request, response);
			long first = 0, 
				last = rawData.length; // default is the whole range

			long[] range = HTTPUtils.extractByteRanges(request.getHeaders().getHeader("Range", null));

			if (range != null) {
				first = range[0];
				last = range[1];

				// A negative end is read as "through the end"; any other end is clamped to the
				// data length. E.g. with 100 bytes and range {10, -1}, first is 10, last is 100,
				// and 90 bytes are sent.
				if (last < 0) {
					last = rawData.length;
				} else { 
					last = Math.min(rawData.length, last);
				}
			}

			if (request.isHead()) {
				response.setContentLengthHeaders(last-first, false);
				response.sendHeaders();
			} else {
				response.sendContent(rawData, (int)first, (int)(last-first));
			}
		}

		return true;
		
	}
}
