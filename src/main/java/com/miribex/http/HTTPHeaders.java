package com.miribex.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  The main line (request or status line) and the header fields of one HTTP message, the
 *  fields in the order they were set. Field names match ignoring case.
 */
public class HTTPHeaders
{
    private String mainLine;
    private LinkedHashMap<String, String> fields = new LinkedHashMap<>();

    public void clear(){
        mainLine = null;
        fields.clear();
    }

    public String getMainLine(){ return mainLine;}

    public void setMainLine(String line){ mainLine = line;}

    /** The fields as name to String value, in wire order. **/
    public Map getHeaderMap(){ return fields;}

    public String[] getHeaderKeys(){ return fields.keySet().toArray(new String[0]);}

    /** Sets a field, replacing any of the same name. **/
    public void setHeader(String name, String value){
        deleteHeader(name);
        fields.put(name, value);
    }

    /** Sets each name to the value at the same index; null arrays set nothing. **/
    public void setHeaders(String[] names, String[] values){
        if (names == null || values == null)
            return;
        for (int i = 0; i < names.length; i++)
            setHeader(names[i], values[i]);
    }

    public void deleteHeader(String name){
        String key = findKey(name);
        if (key != null)
            fields.remove(key);
    }

    public void setConnectionClose(){ setHeader("Connection", "close");}

    public String getHeader(String name){ return getHeader(name, null);}

    public String getHeader(String name, String defaultValue){
        String key = findKey(name);
        return key == null ? defaultValue : fields.get(key);
    }

    /** The Content-Length field, or -1 when there is none. **/
    public long getContentLength(){
        String length = getHeader("Content-Length");
        return length == null ? -1 : Long.parseLong(length.trim());
    }

    private String findKey(String name){
        for (String key : fields.keySet())
            if (key.equalsIgnoreCase(name))
                return key;
        return null;
    }
}
