package com.miribex.http;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 *  The HTTPUtils class provides common critical functionality used in this package.
 *  Primarily this includes decoding Range headers, parsing
 *  HTTP date-times and such.
 *
 */
public class HTTPUtils extends ThreadLocal {

  /**
   * Shared charset constant for code that writes ASCII-only protocol text such as header lines.
   */
  public final static Charset ASCII = Charset.forName("US-ASCII");
  private MessageDigest md5;
  private Base64.Encoder b64Encoder;
  private DateFormat httpDateFormat;
  private long lastFormattedTime;
  private String lastFormat;
  /**
   * Starts as "localhost" and keeps that value only if both lookups in the static block fail.
   */
  private static String cachedHostName = "localhost";

  static {

    try {
      // Prefers the canonical host name and falls back to the numeric address if the name lookup
      // throws.
      cachedHostName = InetAddress.getLocalHost().getCanonicalHostName();
    }
    catch ( Throwable ignored ) {
      try {
        cachedHostName = InetAddress.getLocalHost().getHostAddress();
      }
      catch ( Throwable ignore ) {
      }
    }
  }

  /**
   * Gives each thread its own HTTPUtils, because the SimpleDateFormat and MessageDigest it holds
   * keep per-call state and must not be shared between threads.
   */
  static class LocalUtils extends ThreadLocal {

    protected Object initialValue() {
      return new HTTPUtils();
    }
  }

  private static final ThreadLocal localUtils = new LocalUtils();

  /**
   *  Static Factory method that returns an instance of HTTPUtils that is local to the
   *  current thread.
   *
   */
  public static HTTPUtils getUtils() {
    return (HTTPUtils) localUtils.get();
  }

  /**
   *  Normal clients should utilize the static getUtils() method
   *  to get a local instance. One expensive instance is created per thread and cached locally.
   *
   */
  public HTTPUtils() {
    // RFC 1123 layout with English day and month names from Locale.US, e.g. "Sun, 06 Nov 1994
    // 08:49:37 GMT", whatever the default locale is.
    httpDateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", DateFormatSymbols.getInstance( Locale.US ) );
    try {
      httpDateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
    }
    catch ( Exception ignored ) {
    }
    lastFormattedTime = System.currentTimeMillis();
    lastFormat = httpDateFormat.format( lastFormattedTime );

    try {
      // If no MD5 provider is found, md5 stays null; createETag then catches the resulting
      // exception and returns "NOMD5".
      md5 = MessageDigest.getInstance( "md5" );
    }
    catch ( Exception ignored ) {
    }
    // MIME encoder without '=' padding, so a 16-byte digest becomes 22 characters with no trailing
    // '='.
    b64Encoder = Base64.getMimeEncoder().withoutPadding();
  }

  /**
   *  Simple utility to return the MD5 of a byte array in an ASCII-friendly base64 encoding.
   *
   */
  public String createETag( byte[] data ) {
    try {
      // Resets first so that leftover state from an earlier failed call cannot leak into this
      // digest.
      md5.reset();
      md5.update( data );
      return b64Encoder.encodeToString( md5.digest() );
    }
    catch ( Exception ex ) {
      return "NOMD5";
    }
  }

  /**
   *  Returns this machine's hostname, looked up and cached once. If the lookups fail
   *  it returns "localhost".
   *
   */
  public static String getThisHostName() {
    return cachedHostName;
  }

  /**
   *  Formats the passed time-stamp using the HTTP-specified rules.
   *
   */
  public String formatHTTPDate( long time ) {

    // Times earlier than the cached one are formatted directly and leave the cache untouched.
    if ( time < lastFormattedTime ) {
      return httpDateFormat.format( time );
    }
    // Reuses the cached string within 500 ms after it was made; e.g. cached at 1000 means 1400
    // returns it and 1600 formats again and becomes the new cache.
    if ( time < lastFormattedTime + 500 ) {
      return lastFormat;
    }
    lastFormat = httpDateFormat.format( time );
    lastFormattedTime = time;
    return lastFormat;
  }

  /**
   * @see #formatHTTPDate(long)
   *
   */
  public String formatHTTPDate() {
    return formatHTTPDate( System.currentTimeMillis() );
  }

  /**
   *  Parses an HTTP date string.
   *
   *
   */
  public long parseHTTPDate( String s, long defaultVal ) {
    try {
      // Accepts only the exact format above after trimming; a null or unparseable string yields
      // defaultVal.
      return httpDateFormat.parse( s.trim() ).getTime();
    }
    catch ( Exception ex ) {
      return defaultVal;
    }
  }

  /**
   *  Determines the content-type of a URL based on it's file-extension.
   *
   */
  public static String guessMIMEType( String path ) {
    // Matching is case-insensitive, so "A.JPG" maps like "a.jpg".
    path = path.toLowerCase();
    // An empty path or one ending in "/" is treated as a directory page and served as HTML.
    if ( path.endsWith( ".html" ) || path.endsWith( ".htm" ) || path.endsWith( "/" ) || path.length() == 0 ) {
      return "text/html; charset=utf-8";
    }
    else {
      if ( path.endsWith( ".jpeg" ) || path.endsWith( ".jpg" ) ) {
        return "image/jpg";
      }
      else {
        if ( path.endsWith( ".png" ) ) {
          return "image/png";
        }
        else {
          if ( path.endsWith( ".gif" ) ) {
            return "image/gif";
          }
          else {
            if ( path.endsWith( ".js" ) ) {
              return "application/javascript; charset=utf-8";
            }
            else {
              if ( path.endsWith( ".css" ) ) {
                return "text/css; charset=utf-8";
              }
              else {
                if ( path.endsWith( ".class" ) ) {
                  return "application/java-class";
                }
                else {
                  if ( path.endsWith( ".jar" ) ) {
                    return "application/java-archive";
                  }
                  else {
                    if ( path.endsWith( ".zip" ) ) {
                      return "application/zip";
                    }

                    else {

                      if ( path.endsWith( ".iso" ) || path.endsWith( ".img" ) ) {
                        return "application/octet-stream";
                      }
                      else {
                        if ( path.endsWith( ".tiff" ) ) {
                          return "image/tiff";
                        }
                        else {
                          if ( path.endsWith( ".ico" ) ) {
                            return "image/x-icon";
                          }
                          else {
                            if ( path.endsWith( ".jnlp" ) ) {
                              return "application/x-java-jnlp-file";
                            }
                            else {
                              if ( path.endsWith( ".txt" ) || path.endsWith( ".java" ) || path.endsWith( ".c" ) || path.endsWith( ".cpp" ) ) {
                                return "text/plain; charset=utf-8";
                              }
                              else {
                                if ( path.endsWith( ".xml" ) ) {
                                  return "text/xml; charset=utf-8";
                                }
                                else {
                                  if ( path.endsWith( ".wmv" ) ) {
                                    return "video/x-ms-wmv";
                                  }
                                  else {
                                    if ( path.endsWith( ".xpi" ) ) {
                                      return "application/x-xpinstall";
                                    }
                                    else {
                                      // Ask the Java runtime for help
                                      try {
                                        // Only extensions not listed above reach the runtime's
                                        // file-name map; an empty or null answer, or any
                                        // exception, gives application/octet-stream.
                                        String type = URLConnection.getFileNameMap().getContentTypeFor( path );
                                        if ( type != null && type.length() > 0 ) {
                                          return type;
                                        }
                                        else {
                                          return "application/octet-stream";
                                        }
                                      }
                                      catch ( Exception ex ) {
                                        return "application/octet-stream";
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   *  Utility helper method used to send headers for debugging.
   *
   *  @see #print( java.io.PrintStream, HTTPHeaders )
   */
  public static void print( HTTPHeaders headers ) {
    print( System.out, headers );
  }

  /**
   *  Utility helper method used to send headers for debugging.
   *
   */
  public static void print( PrintStream ps, HTTPHeaders headers ) {
    // Writes the request or status line, each header with a CRLF ending, then a blank CRLF line,
    // as on the wire.
    ps.print( headers.getMainLine() );
    ps.print( "\r\n" );
    String[] keys = headers.getHeaderKeys();
    for ( int i = 0; i < keys.length; i++ ) {
      ps.print( keys[i] );
      ps.print( ": " );
      ps.print( headers.getHeader( keys[i] ) );
      ps.print( "\r\n" );
    }
    ps.print( "\r\n" );
    ps.flush();
  }

  /**
   *  Utility helper method used to parse a Range header from HTTP 1.1
   *  The returned array has 2 longs:
   *  <ul>
   *    <li>element 0 is the starting byte </li>
   *    <li>element 1 is the ending byte </li>
   *  </ul>
   *  If element 1 is -1 then the caller should assume an open-ended upper bound.
   */
  public static long[] extractByteRanges( String rangHeader ) {
    // Examples: "bytes=100-199" gives {100, 199}, "bytes=-500" gives {0, 500}. A null header, no
    // dash, or a non-numeric bound throws inside and returns null.
    try {
      long b1 = 0;
      long b2 = -1;

      // Looks for "bytes=" anywhere in the header, and only up to the first dash, so a second
      // range in a list makes the parse fail.
      int pos = rangHeader.indexOf( "bytes=" );//?bytes=0-
      if ( pos < 0 ) {
        return null;
      }
      pos += "bytes=".length();
      int dash = rangHeader.indexOf( "-", pos );
      String first = rangHeader.substring( pos, dash ).trim();
      if ( first.length() > 0 ) {
        b1 = Long.parseLong( first );
      }
      // else b1 is 0, start at the beginning

      if ( dash + 1 < rangHeader.length() ) {
        b2 = Long.parseLong( rangHeader.substring( dash + 1 ).trim() );
      }

      // A negative start or a start past the given end becomes {0, -1}, meaning the whole
      // resource; "bytes=100-" keeps its open end, {100, -1}.
      if ( ( b2 >= 0 && b1 > b2 ) || b1 < 0 ) {
        b1 = 0;
        b2 = -1;
      }
      return new long[]{b1, b2};
    }
    catch ( Exception ex ) {
    }
    return null;
  }

  /**
   * Returns the query section of a URL
   *
   */
  public static String getQuery( String uri ) {
    int sep = uri.indexOf( "?" );
    if ( sep < 0 ) {
      return null;
    }
    else {
      return uri.substring( sep + 1 );
    }
  }

  /**
   * Returns the path section of a URL (no query or domain section)
   *
   */
  public static String getPath( String url ) {
    if ( url.startsWith( "http://" ) ) {
      int pos = url.indexOf( "/", 7 );
      if ( pos < 0 ) {
        pos = 6;
      }
      url = url.substring( pos + 1 );
    }
    // Cuts the query before the fragment, so a '#' inside the query is also removed.
    int sep = url.indexOf( "?" );
    if ( sep >= 0 ) {
      url = url.substring( 0, sep );
    }
    sep = url.indexOf( "#" );
    if ( sep >= 0 ) {
      url = url.substring( 0, sep );
    }
    return url;
  }

  /**
   * Returns a Map with the query parameter parsed out
   *
   */
  public static HashMap getQueryParameters( HTTPHeaders rq ) {
    return getQueryParameters( getQuery( HTTPInputStream.getRequestURL( rq.getMainLine() ) ) );
  }

  /**
   * Returns a Map with the query parameters parsed out
   *
   */
  public static HashMap getQueryParameters( String qs ) {
    HashMap result = new HashMap();
    if ( qs == null ) {
      return result;
    }
    if ( qs.startsWith( "?" ) ) {
      qs = qs.substring( 1 );
    }
    // Pairs with no '=' are skipped. Both sides are URL-decoded, so '+' becomes a space, and for
    // repeated keys the last value replaces the earlier ones.
    String[] sets = qs.split( "&" );
    for ( int i = 0; i < sets.length; i++ ) {
      int sep = sets[i].indexOf( "=" );
      if ( sep < 0 ) {
        continue;
      }

      try {
        result.put( URLDecoder.decode( sets[i].substring( 0, sep ), "UTF-8" ),
            URLDecoder.decode( sets[i].substring( sep + 1 ), "UTF-8" ) );
      }
      catch ( UnsupportedEncodingException ex ) {
      }
    }
    return result;
  }

}
