package com.miribex.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 *  Supports common configuration settings for most HTTP Responses as well as
 *  generating headers.  Configuration is split into two subtasks: pre-content
 *  and finalizing.  After pre-content configuration one must either send
 *  only headers or set the final content (which could be a completely written
 *  out byte array or a fully configured output stream.
 *<p>
 *  So, normal use procedure:
 *<ul>
 *    <li> Configure Headers, either with a configure() method, a series of
 *         specific configuration methods, or to taste manually.
 *    <li> Add and makeFinal content.
 *</ul>
 */
public class HTTPOutputStream extends OutputStream
{
    //constants
    public static final int HTTP_OK = 200;
    public static final int HTTP_PARTIAL_CONTENT = 206;
    public static final int HTTP_CONTINUE = 100;
    public static final int HTTP_NO_CONTENT = 204;
    public static final int HTTP_SEE_OTHER  = 303;
    public static final int HTTP_NOT_MODIFIED = 304;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_TOO_LARGE = 413;
    public static final int HTTP_NOT_ALLOWED = 405;
    public static final int HTTP_SERVER_ERROR = 500;
    public static final int HTTP_SERVICE_UNAVAILABLE = 503;
    public static final int HTTP_GATEWAY_TIMEOUT = 504;

    /**
     * Interim status line for an "Expect: 100-continue" request; it is sent on its own and is
     * followed later by the real status line.
     */
    private static final String CONTINUE_LINE = "HTTP/1.1 100 Continue";

    //members
    private OutputStream dest;   //where to send the result

    //Connection info
    private boolean isSecure;
    private InetAddress clientAddress;
    private int port;

    //configuration members
    private boolean isResponseToHeadRequest;
    private HTTPHeaders headers;  //header map
    private byte[] headerBuffer; //buffer used to build and contain headers
    private int pos;    //position within header buffer

    //minor state info
    private boolean contentSent;   //true if any actual content was sent
    private boolean headersSent;

    private OutputStream contentStream;   //set if added w content

    public HTTPOutputStream(boolean secure, InetAddress clientAddress,
                            int port, OutputStream destination){
      // The default buffer is 128 * 1024 = 131072 bytes, which is the largest header block this
      // stream can build.
      this(secure, clientAddress, port, destination, 128 * 1024);
    }

    public HTTPOutputStream(boolean secure, InetAddress clientAddress,
                            int port, OutputStream destination, int bufSize){
        dest = destination;
        this.port=port;
        isSecure =  secure;
        this.clientAddress = clientAddress;
        isResponseToHeadRequest = false;
        headers = new HTTPHeaders();

        contentStream=null;
        pos = 0;
        contentSent = false;
        headersSent = false;
        // The whole header block is assembled here before one write. A block longer than bufSize
        // throws ArrayIndexOutOfBoundsException.
        headerBuffer = new byte[bufSize];  //make it big
    }

    /**  Is this a secure connection? **/
    public  boolean isSecure(){ return this.isSecure;}

    public InetAddress getClientAddress(){ return clientAddress;}

    public int getPort(){ return this.port;}

    public HTTPHeaders getHeaders(){ return headers;}

    public void clearHeaders(){ headers.clear();}

    public boolean headersSent(){ return headersSent;}

    public boolean contentSendStarted(){ return contentSent;}

    public boolean isResponseToHeadRequest(){ return isResponseToHeadRequest;}

    public void setResponseToHeadRequest(boolean doHead){
        isResponseToHeadRequest = doHead;
    }

    //------------- pre-content configurations ----------------------
    private void printToHeader(String line) throws IOException{
        int n = line.length();
        for (int i = 0; i < n; i++)
            headerBuffer[pos++] = (byte) line.charAt(i);
    }

    private void printHeaders() throws IOException{
        // Each call rebuilds the block from the start, so the current header map is what gets
        // sent.
        pos = 0;
        printToHeader(headers.getMainLine());
        printToHeader("\r\n");
        for(Map.Entry e : (Set<Map.Entry>) headers.getHeaderMap().entrySet()){
            printToHeader((String) e.getKey());
            printToHeader(": ");
            printToHeader((String) e.getValue());
            printToHeader("\r\n");
        }
        printToHeader("\r\n");
        // Set before the write, so headersSent is true even if the write to dest fails.
        headersSent = true;

        dest.write(headerBuffer, 0, pos);
    }

    /** Sends a "100 Continue" response line and flushes it. **/
    public void sendContinueResponse() throws IOException{
        // Reuses the header buffer without touching headersSent, so the final response headers can
        // still be sent afterwards.
        pos = 0;
        printToHeader(CONTINUE_LINE);
        printToHeader("\r\n");
        printToHeader("\r\n");
        dest.write(headerBuffer, 0, pos);
        // Flushed at once so the client sees the interim response before it sends the request
        // body.
        dest.flush();
    }

    public boolean isHTTP11(){
        return headers.getMainLine().startsWith("HTTP/1.1");
    }

    public void convertToHTTP10(){
        if (isHTTP11()){
            // substring(8) drops the 8-char "HTTP/1.1", so "HTTP/1.1 200 OK" becomes "HTTP/1.0 200
            // OK". Chunked transfer is not used with HTTP/1.0, so Transfer-Encoding is removed.
            headers.setMainLine("HTTP/1.0" + headers.getMainLine().substring(8));
            headers.deleteHeader("Transfer-Encoding");
        }
    }

    public void addDefaultHeaders(){
        headers.setHeader("Date", HTTPUtils.getUtils().formatHTTPDate());
        headers.setHeader("Connection", "keep-alive");
    }

    public void addDefaultHeaders(String contentType){
        addDefaultHeaders();
        headers.setHeader("Content-Type", contentType);
    }

    public void setContentType(String contentType){
        headers.setHeader("Content-Type", contentType);
    }

    public void guessAndSetContentType(String filename){
        headers.setHeader("Content-Type",HTTPUtils.guessMIMEType(filename));
    }

    public void addDefaultHeadersAndGuessMimeType(String filePath){
        addDefaultHeaders(HTTPUtils.guessMIMEType(filePath));
    }

    /** sets the content length header. If length is less than 0 and chunked
     * is set to false, no header is set.
     */
    public void addContentLengthHeaders(long length, boolean chunked){
        if (chunked)
            headers.setHeader("Transfer-Encoding", "Chunked");
        else if (length >= 0)
            headers.setHeader("Content-Length", String.valueOf(length));
    }

    //----------------------- configurations -----------------------------
    /** HTTP/1.1 200 OK   **/
    public void configureAsOK(){ configure(HTTP_OK, "OK");}

    /** HTTP/1.1 206 Partial Content **/
    public void configureAsPartialContent(){
        configure(HTTP_PARTIAL_CONTENT, "Partial Content");
    }

    /** HTTP/1.1 404 Not Found   ...with content length of zero **/
    public void configureAsNotFound(){
        configure(HTTP_NOT_FOUND, "Not Found",
                  new String[]{"Content-Length"}, new String[]{"0"});
    }

    public void configureAsUnavailable(){
        configure(HTTP_SERVICE_UNAVAILABLE, "Service Unavailable",
                  new String[]{"Content-Length"}, new String[]{"0"});
    }

    public void configureAsServerError(){
        configure(HTTP_SERVER_ERROR, "Internal Server Error",
                  new String[]{"Content-Length"}, new String[]{"0"});
    }

    /** HTTP/1.1 303 See Other   ...with content length of zero...
     *  @param redirect   the where to redirect to...
     **/
    public void configureAsRedirect(String redirect){
        configure(HTTP_SEE_OTHER, "See Other",
                  new String[]{"Location", "Content-Length"},
                               new String[]{redirect, "0"});
    }

    /** HTTP/1.1 204 No Content ...with content length of zero... **/
    public void configureAsNoContent(){
        configure(HTTP_NO_CONTENT, "No Content",
                  new String[]{"Content-Length"}, new String[]{"0"});
    }

    public void configureAsTooLarge(){
        configure(HTTP_TOO_LARGE, "Request Entity Too Large",
                  new String[]{"Content-Length"}, new String[]{"0"});
    }

    public void configureAsNotModified(){
        configure( HTTP_NOT_MODIFIED, "Not Modified",
                  new String[]{"Content-Length"}, new String[]{"0"});
    }

    //------------- configure and configuration mods -------------------

    /** Sets the main line (e.g. "HTTP/1.1 200 OK") from the given status
     * and description and adds the default headers.
     *
     * @param status   HTTP status code
     * @param desc     HTTP status description
     */
    public void configure(int status, String desc){
        configure(status, desc, null, null);
    }

    /** Like configure(status, desc), and additionally sets the given
     * header names and values.
     */
    public void configure(int status, String desc, String[] names, String[] vals){
        // Every configure call sets the Date and keep-alive Connection headers again, and the
        // named headers are set after them.
        headers.setMainLine("HTTP/1.1 "+status+" "+desc);
        addDefaultHeaders();
        headers.setHeaders(names, vals);
    }

    //----------------- cache configurations --------------------

    /** Set the last modified time of this resource.  Any negative time is
     *  ignored (in which case no "Last-Modified" header is added to header
     *  collection).  **/
     public void setLastModified(Date lastModDate){
        // A null date throws NullPointerException.
        setLastModified(lastModDate.getTime());
     }

    /** Set the last modified time of this resource.  Any negative time is
     *  ignored (in which case no "Last-Modified" header is added to header
     *  collection). **/
    public void setLastModified(long lastModTime){
        if (lastModTime >= 0)
            headers.setHeader("Last-Modified",
                              HTTPUtils.getUtils().formatHTTPDate(lastModTime));
    }

    public void setConnectionClose(){
        headers.setConnectionClose();
    }

    /** Sets the Cache-Control and Expires headers to prevent caching.
     */
    public void configureToPreventCaching(){
        headers.setHeader("Cache-Control",
                          "no-cache, no-store, max-age=0, must-revalidate");
        headers.setHeader("Expires", "Sat, 01 Jan 2000 00:00:00 GMT");
    }

    /** Configures several headers including Last-Modified to reflect the
     *  current time and sets the cacheAge directive to maxAge (which should
     *  be positive for caching and less than or equal to zero to prevent
     *  caching).
     *<p>
     * Note that applications should first use the Etag (request) header to
     * determine if a 304 (unmodified) response can be returned...   rather
     * than returning the (possibly large) data as response content.
     */
    public void configureCacheControl(int maxAge){
        // The cast selects the String overload, because a bare null would match both the String
        // and byte[] versions.
        configureCacheControl( (String) null, maxAge);
    }

    public void configureCacheControl(byte[] data, int maxAge){
        configureCacheControl(HTTPUtils.getUtils().createETag(data), maxAge);
    }

    public void configureCacheControl(String eTag, int maxAge){
        configureCacheControl(eTag, System.currentTimeMillis(), maxAge);
    }

    public void configureCacheControl(byte[] data, long lastModifiedTime, int maxAge){
        configureCacheControl(HTTPUtils.getUtils().createETag(data), lastModifiedTime, maxAge);
    }

    /** Configures several headers including Last-Modified to reflect the given
     *  last modified time and sets the cacheAge directive to maxAge (which
     *  should be positive for caching and less than or equal to zero to
     *  prevent caching).
     *<p>
     * If etag is not null an ETag header is created with the provided etag
     * value. Such tags should be based on the content of the response data.
     * If etag is null, no etag is added to the response.
     *<p>
     * Note that applications should first use the Etag (request) header to
     * determine if a 304 (unmodified) response can be returned...   rather
     * than returning the (possibly large) data as response content.
     */
    public void configureCacheControl(String etag, long lastModifiedTime, int maxAge){
        // Last-Modified is set whatever the time value is, unlike setLastModified, which skips
        // negative times.
        headers.setHeader("Last-Modified",
                          HTTPUtils.getUtils().formatHTTPDate(lastModifiedTime));
        // For example, maxAge 3600 gives "max-age=3600, must-revalidate". Zero or a negative value
        // switches to the no-cache headers.
        if (maxAge > 0)
            headers.setHeader("Cache-Control",
                              "max-age=" + maxAge + ", must-revalidate");
        else configureToPreventCaching();  //prevent caching
        if (etag != null)
            headers.setHeader("ETag", etag);
    }

//--------------------- final send content methods -------------------------
    /** Sends the headers and nothing else.    **/
    public void sendHeaders() throws IOException{ sendContent(null, 0, 0); }
    public void sendHeaders(int fixedLength) throws IOException{
        // Declares fixedLength as the Content-Length but writes no body.
        sendContent(null, 0, fixedLength);
    }

    public void sendContent(String stringContent) throws IOException{
        // Encoded with HTTPUtils.ASCII before sending.
        sendContent(stringContent.getBytes(HTTPUtils.ASCII));
    }

    /** Sends the content as the final content (i.e. its the final thing sent
     *  to the connection...).  Any previously added stream content is
     *  closed.  The Content-Length header is set from the content and the
     *  output stream is flushed.
     **/
    public void sendContent(byte[] content) throws IOException{
        if (content != null)
            sendContent(content, 0, content.length);
        else sendContent(null, 0, 0);
    }

    /**
     *  Special note: if content is null, then the content-length is taken
     *  from the provided length.
     */
    public void sendContent(byte[] content, int offset, int length)
                                                         throws IOException{

        // Closing an unfinished fixed-length stream throws here, before any headers go out.
        if (contentStream != null) //call close for any intermediary content
            contentStream.close();
        contentStream = null;   //make sure no one uses stream again...
        if (headers.getMainLine() == null)
            throw new IOException("HTTP Headers not configured");

        //configure Content-Length end
        if (content == null)
           headers.setHeader("Content-Length", ""+length);
        else headers.setHeader("Content-Length",
                               String.valueOf(Math.min(content.length - offset, length)));

        printHeaders();
        // A HEAD response gets the same headers, including Content-Length, but no body.
        if (!isResponseToHeadRequest && content != null){
          contentSent = true;
          dest.write(content, offset, Math.min(content.length - offset, length));    //and now the data...
        }
        dest.flush();
    }

    /** The length is ignored if <code>chunked</code> is true.
     *  @param length  the length of the content to be sent
     *  @param chunked if true, the Transfer-Encoding would be set to chunked
     *
     */
    public void setContentLengthHeaders(long length, boolean chunked){
        if (chunked)
            headers.setHeader("Transfer-Encoding", "Chunked");
        else if (length >= 0)
            headers.setHeader("Content-Length", String.valueOf(length));
    }

    /** Sets the Content-Length header, sends the headers and sets up the
     *  stream to accept the given number of bytes.
     *  @return this stream, which limits the bytes sent to those configured;
     *  its close() method checks that exactly that many bytes were written.
     *  @param length   the number of bytes that will be sent
     */
    public OutputStream configureForFixedLengthContent(long length)
                                              throws IOException{
        // Both the headers and the stream are committed here, so the caller must then write
        // exactly length bytes.
        if (length < 0)
            throw new IOException("Negative content length");

        if (contentStream != null) //close any existing content (best be 0...)
            contentStream.close();

        headers.setHeader("Content-Length", String.valueOf(length));
        headers.deleteHeader("Transfer-Encoding");

        printHeaders();

        //make the content stream is to be returned
        if (isResponseToHeadRequest) //dummy stream...may check for writes
            contentStream = new DummyOutputStream();
        else contentStream = new FixedLengthOutputStream(length);

        return this;
    }

    /** Sets the Transfer-Encoding header to chunked, sends the headers and
     *  sets up the stream to write the content in chunks. For a response
     *  to a HEAD request, zero length fixed content is configured instead.
     *
     *  @return this stream, which writes the content in chunks
     */
    public OutputStream configureForChunkedContent()
                                              throws IOException{

        // A HEAD response has no body to chunk, so it gets Content-Length 0 and no
        // Transfer-Encoding.
        if (isResponseToHeadRequest)
            return configureForFixedLengthContent(0);

        //ensure existing contentStream content closed...configure...
        if (contentStream != null) //close any existing content (best be 0...)
            contentStream.close();

        // Set together with removing Content-Length, so the two headers never go out together.
        headers.setHeader("Transfer-Encoding", "Chunked");
        headers.deleteHeader("Content-Length");

        printHeaders();

        //msg w chunk, create a new ChunkedOutputStream
        contentStream = new ChunkedOutputStream();

        return this;
    }

    //-------------- varieties of write methods --------------
    public void write(int data) throws IOException{
      // Marked before the write, so a write that throws still counts as content started.
      contentSent = true;  //still counts if zero length
      // The first write with no content stream configured switches to chunked output and sends the
      // headers at that point.
      if (contentStream == null) configureForChunkedContent();
      contentStream.write(data);
    }

    public void write(byte[] byArray) throws IOException{
      contentSent = true;
      if (contentStream == null) configureForChunkedContent();
      contentStream.write(byArray);
    }

    public void write(byte[] byArray,int offset,int length) throws IOException{
      contentSent = true;
      if (contentStream == null) configureForChunkedContent();
      contentStream.write(byArray, offset, length);
    }

    public void flush() throws IOException{
        if (contentStream != null) contentStream.flush();
        // OutputStream.flush does nothing, so only the content stream's flush has any effect.
        super.flush();
    }

    public void close() throws IOException{
      // Ends only the current content, for example by writing the final chunk. dest stays open for
      // further responses, and dispose closes it.
      if (contentStream != null) contentStream.close();
      contentStream = null;
    }

    public void dispose() throws IOException{
      dest.close();
    }

    /** Class which writes to the destination stream and provides a close
     *  method that verifies that exactly 'length' bytes have been written.
     */
    class FixedLengthOutputStream extends OutputStream{
        private long pos; //current position
        private long length;
        private boolean closed;

        FixedLengthOutputStream(long length){
            pos = 0;
            this.length = length;
        }

        public void close() throws IOException{
            if (closed)
                return;
            // Flushed before the count check, so the bytes already written reach dest even when
            // close throws.
            dest.flush();
            // closed stays false on a short count, so a later close checks the count again and
            // throws again.
            if (pos != length)
                throw new IOException("Premature close of output stream");
            closed = true;
        }

        public void flush() throws IOException{
            if (!closed)
                dest.flush();
        }

        public void write(byte[] b) throws IOException{
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException{
            if (closed)
                throw new EOFException("Stream closed");
            int n = Math.min(b.length - off, len);
            if (n <= 0)
                return;
            // Writes are clipped to the remaining allowance. For example, with length 10 and pos
            // 8, a 5-byte write sends 2 and drops the other 3 without an error.
            n = (int) Math.min(length - pos, n);
            if (n <= 0){  //no more bytes to write...this call is an error...
                // Reached only when pos equals length, so this close succeeds and the stream is
                // then closed.
                close();
                throw new EOFException("Length limit reached");
            }
            dest.write(b, off, n);
            pos += n;
        }

        public void write(int b) throws IOException{
            if (closed)
                throw new EOFException("Stream closed");
            if (pos >= length){
                close();
                throw new EOFException("Length limit reached");
            }
            dest.write(b);
            pos++;
        }
    }

    /**
     * Each write becomes one chunk: its size in hex, CRLF, the data, then CRLF.
     */
    class ChunkedOutputStream extends OutputStream{
      private boolean closed;

      public ChunkedOutputStream(){closed=false;}

      private void print(String s) throws IOException{
        int n = s.length();
        for (int i = 0; i < n; i++)
            dest.write((byte)s.charAt(i));
      }

      public void close() throws IOException{
        if (closed) return;
        closed=true;
        // Zero-size last chunk followed by an empty trailer, which ends the body. It is written
        // once because closed is set first.
        print("0\r\n\r\n");
        dest.flush();
      }

      public void flush() throws IOException{
        if (!closed) dest.flush(); //else closed...so can't really flush now
      }

      public void write(byte[] b) throws IOException{
        write(b, 0, b.length);
      }

      public void write(byte[] b,int off,int len) throws IOException{
        if (closed)
            throw new EOFException("Chunked output stream closed");
        int n = Math.min(b.length - off, len);
        // Zero-length writes are skipped, because a chunk of size 0 would end the body early.
        if (n <= 0)
            return;

        // For example, a 300-byte write is framed as "12c\r\n", the data, then "\r\n".
        print(Integer.toHexString(n));
        print("\r\n");
        dest.write(b, off, n);
        print("\r\n");
      }

      public void write(int b) throws IOException{
        if (closed)
            throw new EOFException("Chunked output stream closed");
        // Every single-byte write is its own chunk, which adds 5 framing bytes per data byte.
        print("1\r\n");
        dest.write(b);
        print("\r\n");
      }

    }

    /**
     * Used for HEAD responses. Writes are discarded and only rejected after close.
     */
    class DummyOutputStream extends OutputStream{
      private boolean closed;

      public DummyOutputStream(){closed=false;}

      public void close() throws IOException{ closed=true;}

      public void flush() throws IOException{} //don't flush

      public void write(byte[] b) throws IOException{
        if (closed)
            throw new EOFException("Chunked output stream closed");
      }

      public void write(byte[] b, int off, int len) throws IOException{
        if (closed)
            throw new EOFException("Chunked output stream closed");
      }

      public void write(int b) throws IOException{
        if (closed)
            throw new EOFException("Chunked output stream closed");
      }
    }
}
