package com.miribex.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 *  A plain HTTP/1.1 server: each request on a connection is read into an HTTPInputStream and
 *  passed, with a new HTTPOutputStream, to one HTTPRequestHandler. Connections are kept alive
 *  until a request asks to close (HTTP/1.0 asks by default).
 */
public class HTTPServer extends Server
{
    private final HTTPRequestHandler handler;

    /**
     *  The three flags are WebAccessServer's, which passes false for each: a plain HTTP server.
     *  No other kind is implemented, and the flags are not read.
     */
    public HTTPServer(HTTPRequestHandler handler, boolean flag1, boolean flag2, boolean flag3){
        this.handler = handler;
    }

    protected boolean handleSocketStreams(int listenPort, InetAddress remoteAddress, boolean isSecure,
                                          InputStream in, OutputStream out) throws IOException{
        // An EOFException here, when the client has closed the connection, ends the connection.
        HTTPInputStream rq = new HTTPInputStream(in);
        HTTPOutputStream rs = new HTTPOutputStream(isSecure, remoteAddress, listenPort, out);
        HTTPHeaders h = rq.getHeaders();
        String connection = h.getHeader("Connection", "").toLowerCase();
        boolean http10 = h.getMainLine().endsWith("HTTP/1.0");
        boolean close = connection.contains("close") || (http10 && !connection.contains("keep-alive"));

        rs.setResponseToHeadRequest(rq.isHead());
        if ("100-continue".equalsIgnoreCase(h.getHeader("Expect")))
            rs.sendContinueResponse();
        String path = HTTPUtils.getPath(HTTPInputStream.getRequestURL(h.getMainLine()));
        if (!path.startsWith("/"))
            path = "/" + path;
        try {
            if (!handler.handleRequest(path, rq, rs)){
                rs.configureAsNotFound();
                sendStatus(rs, http10, close);
            }
        } catch (Exception e) {
            // Once headers are out the response cannot be mended, so the connection ends.
            if (rs.headersSent())
                throw e;
            rs.clearHeaders();
            rs.configureAsServerError();
            sendStatus(rs, http10, close);
        }
        rs.close();
        rq.skip(Long.MAX_VALUE);  //the body left unread, so the next request starts after it
        return !close;
    }

    /** Sends the configured status with no body, in the request's HTTP version. **/
    private static void sendStatus(HTTPOutputStream rs, boolean http10, boolean close) throws IOException{
        if (close)
            rs.setConnectionClose();
        if (http10)
            rs.convertToHTTP10();
        rs.sendHeaders();
    }
}
