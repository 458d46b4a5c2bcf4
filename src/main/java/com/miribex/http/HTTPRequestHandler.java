/*
 * Declares one callback that receives a request URI with its HTTP input and output streams.
 */
package com.miribex.http;

import java.io.IOException;

public interface HTTPRequestHandler
{
    public boolean handleRequest(String uri, HTTPInputStream in,
                                 HTTPOutputStream out) throws IOException;
}
