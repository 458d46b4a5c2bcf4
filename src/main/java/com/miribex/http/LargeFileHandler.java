package com.miribex.http;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Utility for rendering a large static file. Sends only the headers
 * if the HEAD verb is requested and byte-ranges if the GET method is used. It does not support
 * multiple ranges. It also caches files for the time you request and does not use chunked-encoding.
 * <br/>
 * Instances can also serve as useful templates for project-specific renderers since you can subclass
 * and override a variety of hooks.
 *
 */
public class LargeFileHandler implements HTTPRequestHandler {

  protected File file;
  protected int cacheTime;
  protected RandomAccessFile raf;
  protected long lastModifiedTime;
  protected String eTag;
  protected String contentType;

  public LargeFileHandler( File f ) throws IOException {
    // Default cache time is 86400 seconds, one day.
    this( f, 86400, HTTPUtils.guessMIMEType( f.getName() ) );
  }

  public LargeFileHandler( File f, String contentType ) throws IOException {
    this( f, 86400, contentType );
  }
  
  public LargeFileHandler( File f, int cacheTimeSeconds ) throws IOException {
    this( f, cacheTimeSeconds, HTTPUtils.guessMIMEType( f.getName() ) );
  }

  public LargeFileHandler( File f, int cacheTimeSeconds, String contentType ) throws IOException {
    this.contentType = contentType;
    file = f;
    lastModifiedTime = file.lastModified();
    // The ETag and the modification time are taken once here, so later changes to the file are not
    // reflected in them.
    eTag = "LM" + lastModifiedTime;
    this.cacheTime = cacheTimeSeconds;
    // One open file is shared by every request this handler serves.
    raf = new RandomAccessFile( f, "r" );
  }

  public void setCacheTimeSeconds( int secs ) {
    cacheTime = secs;
  }

  public void setContentType( String mimeType ) {
    contentType = mimeType;
  }

  protected void configureResponseHeaders( HTTPInputStream rq, HTTPOutputStream rs ) {
    // The status depends only on whether a Range header exists, not on whether it parses.
    String range = rq.getHeaders().getHeader( "Range", null );
    if ( range == null ) {
      rs.configureAsOK();
    }
    else {
      rs.configureAsPartialContent();
    }

    if ( cacheTime > 0 ) {
      rs.configureCacheControl( eTag, lastModifiedTime, cacheTime );
    }
    else {
      rs.setLastModified( lastModifiedTime );
      rs.configureToPreventCaching();
    }

    if ( contentType != null ) {
      rs.setContentType( contentType );
    }
  }

  public boolean handleRequest( String path, HTTPInputStream rq, HTTPOutputStream rs ) throws IOException {
    configureResponseHeaders( rq, rs );
    long b1 = 0;
    long b2 = raf.length();

    long[] range = HTTPUtils.getUtils().extractByteRanges( rq.getHeaders().getHeader( "Range", null ) );
    if ( range != null ) {
      b1 = range[0];
      if ( range[1] < 0 ) {
        b2 = raf.length();
      }
      else {
        // Clamps the end to the file length.
        b2 = Math.min( raf.length(), range[1] );
      }
    }

    if ( rq.isHead() ) {
      rs.setContentLengthHeaders( b2 - b1, false );
      rs.sendHeaders();
      return true;
    }

    long remaining = b2 - b1;
    rs.configureForFixedLengthContent( b2 - b1 );

    // Buffer sized to the body but kept between 10 KB and 8 MB; e.g. 3,000 bytes left gives
    // 10,240, and 100 MB gives 8 MB.
    byte[] buf = new byte[ Math.min( 8 * 1024 * 1024, Math.max( 10 * 1024, (int) Math.min( remaining, Integer.MAX_VALUE ) ) )];

    int count;
    while ( ( count = (int) Math.min( remaining, buf.length ) ) > 0 ) {
      // Seek and read must happen as one step, because other threads share raf and may move its
      // file pointer in between.
      synchronized ( raf ) {
        raf.seek( b1 );
        raf.readFully( buf, 0, count );
      }
      rs.write( buf, 0, count );
      remaining -= count;
      b1 += count;
    }

    rs.close();
    return true;
  }

}
