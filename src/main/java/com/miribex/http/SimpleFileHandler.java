package com.miribex.http;

import com.miribex.util.ResourceUtils;

import java.io.File;
import java.io.IOException;

/**
 *  Utility for rendering a short static file. Sends only the headers
 * if the HEAD verb is requested. Responses are marked as not to be cached.
 *
 */
public class SimpleFileHandler implements HTTPRequestHandler {

  protected File src;
  protected String contentType;

  public SimpleFileHandler( File f ) {
    this( f, HTTPUtils.guessMIMEType( f.getName() ) );
  }

  public SimpleFileHandler( File f, String contentType ) {
    src = f;
    this.contentType = contentType;
  }

  public boolean handleRequest( String path, HTTPInputStream rq, HTTPOutputStream rs ) throws IOException {
    rs.configureAsOK();
    rs.setLastModified( src.lastModified() );
    rs.configureToPreventCaching();
    if ( contentType != null ) {
      rs.setContentType( contentType );
    }

    if ( rq.isHead() ) {
      // The length is cast to int, so the header is only correct for files under 2 GB.
      rs.sendHeaders( (int) src.length() );
    }
    else {
      // Loads the whole file into memory on each GET, which is only practical for small files.
      rs.sendContent( ResourceUtils.loadFile( src ) );
    }

    // Always reports the request as handled, so handlers after it in an ordered list never run.
    return true;
  }
}
