package com.miribex.http;

import java.io.IOException;

/**
 *  This class just manages a list of HTTPRequestHandler instances by pushing request and response streams until
 * one returns true. This is a simple approach to implementing request delegation.
 *
 */
public class OrderedHTTPRequestHandler implements HTTPRequestHandler {

  protected HTTPRequestHandler handlers[];

  public OrderedHTTPRequestHandler( HTTPRequestHandler[] h ) {
    // The array is stored as given, so later changes to it by the caller affect routing.
    handlers = h;
  }

  public boolean handleRequest( String path, HTTPInputStream rq, HTTPOutputStream rs ) throws IOException {
    for ( int i = 0; i < handlers.length; i++ ) {
      // The first handler that returns true ends the search, so array order sets priority. An
      // empty array always returns false.
      if ( handlers[i].handleRequest( path, rq, rs ) ) return true;
    }
    return false;
  }
}
