/*
 * Routes each request to the handler registered under the longest prefix of its path, passing it
 * the rest of the path; registerHandler must run first, since the prefix array stays null until
 * then.
 */
package com.miribex.http;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 *  Delegates a request to the handler registered under the longest matching path prefix,
 * passing on the remainder of the path.
 *
 */
public class PathMappedHTTPRequestHandler implements HTTPRequestHandler {

  private String[] pathList;
  private HashMap filterIndex = new HashMap();

  public PathMappedHTTPRequestHandler() {
  }

  public void registerHandler( String uriPrefix, HTTPRequestHandler h ) {
    filterIndex.put( uriPrefix, h );
    // Rebuilt and re-sorted on every registration; reusing a prefix replaces its handler.
    pathList = new String[ filterIndex.size() ];
    filterIndex.keySet().toArray( pathList );
    Arrays.sort( pathList );
  }

  public boolean handleRequest( String path, HTTPInputStream rq, HTTPOutputStream rs ) throws IOException {
    String subpath = null;
    HTTPRequestHandler handler = null;

    // Matching prefixes are prefixes of one another, so longer ones sort later and the backward
    // scan finds the longest: for "/api/x", "/api" beats "/a", giving subpath "/x".
    for ( int i = pathList.length - 1; i >= 0; i-- ) {
      if ( path.startsWith( pathList[i] ) ) {
        handler = (HTTPRequestHandler) filterIndex.get( pathList[i] );
        subpath = path.substring( pathList[i].length() );
        break;
      }
    }
    if ( handler == null ) {
      return false;
    }

    return handler.handleRequest( subpath, rq, rs );
  }
}
