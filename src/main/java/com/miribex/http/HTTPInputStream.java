package com.miribex.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 *  One HTTP request read from a connection. The request line and the headers are read when it
 *  is made; the stream then gives the body only, by its Content-Length or in chunks, and -1 at
 *  its end. close() is InputStream's and leaves the connection open: HTTPServer skips whatever
 *  of the body is left unread.
 */
public class HTTPInputStream extends InputStream
{
    private InputStream src;
    private HTTPHeaders headers = new HTTPHeaders();
    private long remaining;   //unread bytes of the body, or of the current chunk
    private boolean chunked;  //true until the last chunk of a chunked body is read

    /** Reads the request line and headers from src, which it does not read past.
     *  @throws EOFException when the connection ends first
     */
    public HTTPInputStream(InputStream src) throws IOException{
        this.src = src;
        String line;
        // Empty lines before a request are skipped, as some clients send one after a body.
        while ((line = readLine()).length() == 0);
        headers.setMainLine(line);
        while ((line = readLine()).length() > 0){
            int sep = line.indexOf(':');
            if (sep > 0)
                headers.setHeader(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
        }
        chunked = headers.getHeader("Transfer-Encoding", "").toLowerCase().contains("chunked");
        if (!chunked)
            remaining = Math.max(0, headers.getContentLength());
    }

    /** The target of a request line, e.g. "/a?b=c" of "GET /a?b=c HTTP/1.1". **/
    public static String getRequestURL(String mainLine){
        int start = mainLine.indexOf(' ') + 1;
        int end = mainLine.indexOf(' ', start);
        return end < 0 ? mainLine.substring(start) : mainLine.substring(start, end);
    }

    public HTTPHeaders getHeaders(){ return headers;}

    public boolean isHead(){ return headers.getMainLine().startsWith("HEAD ");}

    /** The If-Modified-Since time in milliseconds, or -1 when there is none. **/
    public long getIfModifiedSinceTime(){
        return HTTPUtils.getUtils().parseHTTPDate(headers.getHeader("If-Modified-Since"), -1);
    }

    /** True while some of a body is left to read. **/
    public boolean contentAvailable(){ return remaining > 0 || chunked;}

    /** The query parameters of the request line, name to String value. **/
    public HashMap getQueryParameters(){ return HTTPUtils.getQueryParameters(headers);}

    // Byte by byte, so that nothing of the body or of the next request is taken from src.
    private String readLine() throws IOException{
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = src.read()) != '\n'){
            if (c < 0)
                throw new EOFException("Connection closed");
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    public int read() throws IOException{
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException{
        if (remaining == 0 && chunked){
            // A chunk starts with its size in hex (extensions after ';' are ignored). Size 0 is
            // the last chunk, which is followed by trailer lines up to an empty line.
            String size = readLine();
            int semi = size.indexOf(';');
            remaining = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
            if (remaining == 0){
                chunked = false;
                while (readLine().length() > 0);
            }
        }
        if (remaining == 0)
            return -1;
        int n = src.read(b, off, (int) Math.min(len, remaining));
        if (n < 0)
            throw new EOFException("Request body cut short");
        remaining -= n;
        if (remaining == 0 && chunked)
            readLine();  //the CRLF after a chunk's data
        return n;
    }
}
