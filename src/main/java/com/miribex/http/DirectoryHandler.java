package com.miribex.http;

import java.io.File;
import java.io.IOException;

/**
 *  Serves the files under a root directory, each as a SimpleFileHandler does. A path that names
 * no file under the root gets no response here: the handler returns false, so that an
 * OrderedHTTPRequestHandler hands the request on.
 *
 */
public class DirectoryHandler implements HTTPRequestHandler {

  protected File root;

  /**
   * The flag is WebAccessServer's, which passes false; no option is implemented and it is not read.
   */
  public DirectoryHandler( File root, boolean flag ) throws IOException {
    this.root = root.getCanonicalFile();
  }

  public boolean handleRequest( String path, HTTPInputStream rq, HTTPOutputStream rs ) throws IOException {
    // The canonical file must lie under the root, so neither ".." nor a link leads out of it.
    File f = new File( root, path ).getCanonicalFile();
    if ( !f.isFile() || !f.toPath().startsWith( root.toPath() ) ) {
      return false;
    }
    return new SimpleFileHandler( f ).handleRequest( path, rq, rs );
  }
}
