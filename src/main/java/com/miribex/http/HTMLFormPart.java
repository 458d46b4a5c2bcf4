package com.miribex.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  One part of a posted multipart/form-data body: its bytes, without the part headers.
 */
public class HTMLFormPart
{
    private byte[] data;

    private HTMLFormPart(byte[] data){ this.data = data;}

    public byte[] getData(){ return data;}

    /**
     *  Splits a multipart/form-data body at the boundary that the request's Content-Type names.
     *  @return the parts in order; none for any other body
     *  @throws IOException when a part has no end of headers or no closing boundary
     */
    public static HTMLFormPart[] processPostedFormData(HTTPHeaders requestHeaders, byte[] body) throws IOException{
        String type = requestHeaders.getHeader("Content-Type", "");
        int b = type.toLowerCase().indexOf("boundary=");
        if (!type.toLowerCase().startsWith("multipart/form-data") || b < 0)
            return new HTMLFormPart[0];
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();

        // The body is "--boundary", then for each part CRLF, its headers, an empty line, its
        // data and "\r\n--boundary"; "--" right after a boundary ends the body.
        byte[] delim = ("\r\n--" + boundary).getBytes(HTTPUtils.ASCII);
        byte[] headersEnd = "\r\n\r\n".getBytes(HTTPUtils.ASCII);
        List<HTMLFormPart> parts = new ArrayList<>();
        int end = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        int pos = end + delim.length - 2;
        while (end >= 0 && pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')){
            int start = indexOf(body, headersEnd, pos);
            end = indexOf(body, delim, pos);
            if (start < 0 || end < 0 || start > end)
                throw new IOException("Malformed multipart/form-data body");
            parts.add(new HTMLFormPart(Arrays.copyOfRange(body, start + 4, end)));
            pos = end + delim.length;
        }
        return parts.toArray(new HTMLFormPart[0]);
    }

    private static int indexOf(byte[] data, byte[] key, int from){
        for (int i = from; i <= data.length - key.length; i++){
            int j = 0;
            while (j < key.length && data[i + j] == key[j])
                j++;
            if (j == key.length)
                return i;
        }
        return -1;
    }
}
