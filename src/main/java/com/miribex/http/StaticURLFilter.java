/*
 * Passes a request to the wrapped handler only when the path equals urlPath or, in prefix mode,
 * starts with it, and strips that part from the path first. Any other path returns false.
 */
package com.miribex.http;

import java.io.IOException;

public class StaticURLFilter implements HTTPRequestHandler
{
	protected boolean partial;
	protected String urlPath;
	protected HTTPRequestHandler handler;


	public StaticURLFilter(String URLPath, HTTPRequestHandler requestHandler)
	{
		this(URLPath, false, requestHandler);
	}

	public StaticURLFilter(String URLPath, boolean matchIfPathPrefix, HTTPRequestHandler requestHandler)
	{
		urlPath = URLPath;
		partial = matchIfPathPrefix;
		handler = requestHandler;
	}

	public boolean handleRequest(String path, HTTPInputStream request, HTTPOutputStream response) throws IOException
	{
		// E.g. prefix "/static" and path "/static/a.css" hand on "/a.css"; an exact match hands on
		// "".
		if ((partial && path.startsWith(urlPath)) || (!partial && path.equals(urlPath))) 
			return handler.handleRequest(path.substring(urlPath.length()), request, response);
		else
			return false;
	}

}
