package com.miribex.server;

import com.miribex.MiribexConnectionFactory;
import com.miribex.client.AbstractKeyValueStore;
import com.miribex.client.DistributedTabletStore;
import com.miribex.http.DirectoryHandler;
import com.miribex.http.HTMLFormPart;
import com.miribex.http.HTTPHeaders;
import com.miribex.http.HTTPInputStream;
import com.miribex.http.HTTPOutputStream;
import com.miribex.http.HTTPRequestHandler;
import com.miribex.http.HTTPServer;
import com.miribex.http.HTTPUtils;
import com.miribex.http.OrderedHTTPRequestHandler;
import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueStore;
import com.miribex.util.Attributes;
import com.miribex.util.ConfigHandler;
import com.miribex.util.ConsolePrinter;
import com.miribex.util.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * An HTTP server providing open Web Access to Miribex data and key/value stores.
 * These operations are available through an HTTP server port capable of 
 * handling browser or standard application HTTP requests. Operations are 
 * presented as URLs. Data and results are provided as JSON documents.
 * 
 * The following functions are available:
 * <P>
 *  Data Store:
 * <UL>
 * <LI>/datastore/store           Accepts a HTTP POST of binary data, which 
 *                                is stored in the data store. A hexadecimal
 *                                reference is returned.
 * <LI>/datastore/retrieve        Accepts a HTTP GET parameter "reference" that
 *                                returns the data specified by the reference
 *                                number.
 * </UL>
 * KeyValueStore:
 * <UL>
 * <LI>/kvstore/set               Adds a reference to a data item in the local or
 *                                remote data store against a key and time
 *                                value.
 * <LI>/kvstore/listKeys          List all keys in a given time range.
 * <LI>/kvstore/list              List all data references for a particular key in a 
 *                                given time range.
 * <LI>/kvstore/get               Retrieves a data reference for a particular key,
 *                                closest prior to a given time.
 * <LI>/kvstore/latest            Retrieves a desired number of the most recent data
 *                                reference values before a specified time.
 * <LI>/kvstore/commit            Retrieves the global (across all key) commit time.
 * </UL>
 */
public class WebAccessServer implements HTTPRequestHandler
{

  public static boolean debug = false;

  public static DataStore dataStore;
  public static KeyValueStore keyValueStore;

  public static InetSocketAddress[] registryAddresses;
  
  public static ConsolePrinter cp;

  public WebAccessServer()
  {

  }

  public static long toNanos(long time)
  {
    if (time == Long.MAX_VALUE)
      return time;

    if ((time >> 44) == 0)
      return time << 20;

    return time;
  }

  public String getHTTPHeaderString(HTTPHeaders headers)
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    PrintStream pout = new PrintStream(bout);
    HTTPUtils.print(pout, headers);
    pout.flush();
    return ResourceUtils.createString(bout.toByteArray());
  }

  /**
   * Parse a data item reference. This may be either in decimal or hexadecimal
   * form. Hex form optionally starts with '0x'.
   * 
   * @param urn
   *          a hex or decimal reference string.
   * @param defaultValue
   *          the default value to use if parsing fails
   * @return a long from a decimal or hex string.
   */
  public static long parseDataReference(Object urn, long defaultValue)
  {
    String ts = urn.toString().trim();
    try
    {
      if (ts.startsWith("0x") == false)
      {
        return Long.parseLong(ts.trim());
      }
    } catch (Exception ex)
    {
    }
    try
    {
      if (ts.startsWith("0x"))
        ts = ts.substring(2).trim();

      return Long.parseLong(ts, 16);
    } catch (Exception ex)
    {
    }
    return defaultValue;
  }

  public static long parseTimeFromWebParam(Object arg)
  {
    return parseTimeFromWebParam(arg, System.currentTimeMillis());
  }

  public static long parseTimeFromWebParam(Object arg, long defaultValue)
  {
    if (arg == null)
      return defaultValue;

    String ts = arg.toString().toLowerCase().trim();
    if (ts.length() == 0)
      return defaultValue;

    if (ts.startsWith("now+"))
    {
      long d = parseTimeFromWebParam(ts.substring(4));
      return System.currentTimeMillis() + d;
    }

    if (ts.startsWith("now-"))
    {
      long d = parseTimeFromWebParam(ts.substring(4));
      return System.currentTimeMillis() - d;
    }

    if (ts.equals("now"))
      return System.currentTimeMillis();

    if (ts.startsWith("+"))
    {
      long d = parseTimeFromWebParam(ts.substring(1));
      return System.currentTimeMillis() + d;
    }

    if (ts.startsWith("-"))
    {
      long d = parseTimeFromWebParam(ts.substring(1));
      return System.currentTimeMillis() - d;
    }

    try
    {
      return Long.parseLong(ts);

    } catch (Exception ex)
    {
    }

    try
    {
      if (ts.startsWith("0x"))
        ts = ts.substring(2);

      return Long.parseLong(ts, 16);

    } catch (Exception ex)
    {
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
    try
    {
      Date date = dateFormat.parse(ts);
      return date.getTime();
    } catch (Exception ex)
    {
      try
      {
        Date date = dateOnlyFormat.parse(ts);
        return date.getTime();
      } catch (Exception ex2)
      {
      }
    }

    return 0;
  }

  private String toJSON(KeyValue kv)
  {
    if (kv == null)
      return "";
    
    String date = AbstractKeyValueStore.nanoDate(kv.nanoTime);
    
    if (kv.storeURI == null)
      return "{\"key\": \"" + kv.key + "\", \"time\": " + kv.nanoTime + ", \"reference\": \"0x"
          + Long.toHexString(kv.reference) + "\", \"date\": \"" + date + "\"}";
    
    return "{\"key\": \"" + kv.key + "\", \"time\": " + kv.nanoTime + ", \"dsURI\": \""
        + kv.storeURI + "\", \"reference\": \"0x" + Long.toHexString(kv.reference) + "\", \"date\": \"" + date + "\"}";

  }

  private void onResponse(boolean error, HTTPOutputStream out, Throwable ex)
  {
    if (debug == false)
      return;

    synchronized (this)
    {
      if ((error == false) && (ex == null))
      {
        cp.println("------ Response Headers ------");
        cp.println(getHTTPHeaderString(out.getHeaders()));
      } else
      {
        cp.println("***** ERROR ******");
        if (ex != null)
          ex.printStackTrace();
        cp.println(getHTTPHeaderString(out.getHeaders()));
      }
      cp.println();
    }
  }

  /**
   * Handle each supported HTTP operation. These are
   * <UL>
   * <LI>Data Store
   * <LI>/datastore/store posted HTML form data, containing a byte sequence
   * <LI>Returns a JSON result with a hexadecimal reference for the data
   * <LI>/datastore/retrieve requires a 'reference' value with data reference.
   * <LI>Returns a 200 Response with the relevant data.
   * <LI>Key Value Store
   * <LI>/kvstore/set key value with key, time, storeURI and reference. Other
   * stored references may exist.
   * <LI>/kvstore/get key and asAt time, for get a single reference. Other
   * references within that nanosecond may exist.
   * <LI>/kvstore/list requires key, from and to, will retrieve all references
   * for a key between from and to time.
   * <P>
   */
  @Override
  public boolean handleRequest(String uri, HTTPInputStream in, HTTPOutputStream out)
      throws IOException
  {
    if (debug)
    {
      synchronized (this)
      {
        cp.println("------ Request Headers ------");
        cp.println(getHTTPHeaderString(in.getHeaders()));
      }
    }
    
    out.getHeaders().setHeader("Access-Control-Allow-Origin", "*");
    out.getHeaders().setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
    
    if (uri.startsWith("/datastore/store"))
    {
      /**
       * Data may be posted using standard multipart/form-data forms. For 
       * simplicity, only the first found data part of the POSTed form is used.
       */
      if (in.contentAvailable() == false)
      {
        out.configureAsUnavailable();
        onResponse(true, out, null);
        out.sendHeaders();
        return true;
      }

      long len = in.getHeaders().getContentLength();
      if ((len < 0) || (len >= dataStore.getMaxDataSize()))
      {
        out.configureAsTooLarge();
        onResponse(true, out, null);
        out.sendHeaders();
        return true;
      }
      byte[] data = new byte[(int) len];
      DataInputStream din = new DataInputStream(in);
      din.readFully(data);
      din.close();

      HTMLFormPart[] parts = HTMLFormPart.processPostedFormData(in.getHeaders(), data);
      if ((parts != null) && (parts.length > 0))
      {
        data = parts[0].getData();
      }
      
      long reference = dataStore.storeData(data, 0, data.length);

      out.configureAsOK();
      out.setContentType("application/json");
      out.sendContent("{\"reference\": \"0x" + Long.toHexString(reference) + "\"}");

      onResponse(false, out, null);
    }

    else if (uri.startsWith("/datastore/retrieve"))
    {
      try
      {
        Map<String, Object> queryParameters = in.getQueryParameters();
        Object ref = queryParameters.get("reference");
        long reference = parseDataReference(ref, 0);

        Object cto = queryParameters.get("contenttype");
        if (cto == null)
          cto = queryParameters.get("type");
        
        String contentType = "application/octet-stream";
        if (cto != null)
          contentType = (String) cto;

        byte[] data = dataStore.readData(reference);
        // The store answers null for a reference it does not hold: not found
        if (data == null)
          throw new IOException("No data for reference 0x" + Long.toHexString(reference));

        out.configureAsOK();
        out.getHeaders().setHeader("X-Content-Type-Options", "nosniff");
        out.getHeaders().setHeader("Content-Security-Policy", "sandbox");
        out.setContentType(contentType);
        out.sendContent(data);
        onResponse(false, out, null);

      } catch (Exception ex)
      {
        out.configureAsNotFound();
        onResponse(true, out, ex);
        out.sendHeaders();
      }
    }

    /**
     * Store a data reference against a key and time.
     */
    else if (uri.startsWith("/kvstore/set"))
    {
      try
      {
        Map<String, Object> queryParameters = in.getQueryParameters();
        String key = (String) queryParameters.get("key");
        long time = parseTimeFromWebParam(queryParameters.get("time"));
        long ref = parseDataReference(queryParameters.get("reference"), 0);
        String dsURI = (String) queryParameters.get("storeURI");

        DataStoreURI uri2 = new DataStoreURI(dsURI);

        long nanoTime = keyValueStore.setValue(key, toNanos(time), uri2, ref);
        KeyValue kv = new KeyValue(key, nanoTime, uri2, ref);

        String ret = "{}";
        if (kv != null)
        {
          ret = toJSON(kv);
        }

        out.configureAsOK();
        out.setContentType("application/json");
        out.sendContent(ret);

        onResponse(false, out, null);

      } catch (Exception ex)
      {
        out.configureAsServerError();
        onResponse(true, out, ex);
        out.sendHeaders();
      }
    }

    /**
     * Return the keys between the two specified times.
     */
    else if (uri.startsWith("/kvstore/listKeys"))
    {
      try
      {
        Map<String, Object> queryParameters = in.getQueryParameters();
        long from = parseTimeFromWebParam(queryParameters.get("from"), 0);
        long to = parseTimeFromWebParam(queryParameters.get("to"), Long.MAX_VALUE);

        KeyIterator iterator = keyValueStore.getKeys(toNanos(from), toNanos(to));
        
        out.configureAsOK();
        out.setContentType("application/json");
        OutputStream os = out.configureForChunkedContent();
        
        os.write(ResourceUtils.getBytes("["));
        String key = null;
        int count = 0;
        while ((key = iterator.next()) != null)
        {
          if (count > 0)
            os.write(ResourceUtils.getBytes(", "));
          
          os.write(ResourceUtils.getBytes("\"" + key + "\""));
          
          count++;
        }
        os.write(ResourceUtils.getBytes("]"));
        os.close();
        
        onResponse(false, out, null);

      } catch (Exception ex)
      {
        out.configureAsServerError();
        onResponse(true, out, ex);
        out.sendHeaders();
      }
    }
    
    /**
     * Return the key values for a key between the two specified times.
     */
    else if (uri.startsWith("/kvstore/list"))
    {
      try
      {
        Map<String, Object> queryParameters = in.getQueryParameters();
        String key = (String) queryParameters.get("key");
        long from = parseTimeFromWebParam(queryParameters.get("from"), 0);
        long to = parseTimeFromWebParam(queryParameters.get("to"), Long.MAX_VALUE);

        Object desc = queryParameters.get("desc");
        if (desc == null)
          desc = queryParameters.get("descending");

        boolean ascending = (desc == null);

        ConstantKeyValueIterator iterator = keyValueStore.getKeyValues(key, ascending,
            toNanos(from), toNanos(to));
        
        KeyValue keyValue = null;
        
        out.configureAsOK();
        out.setContentType("application/json");
        OutputStream os = out.configureForChunkedContent();
        
        os.write(ResourceUtils.getBytes("["));
        int count = 0;
        while ((keyValue = iterator.next()) != null)
        {
          if (count > 0)
            os.write(ResourceUtils.getBytes(", "));
          
          os.write(ResourceUtils.getBytes(toJSON(keyValue)));
          
          count++;
        }
        os.write(ResourceUtils.getBytes("]"));
        os.close();
        
        onResponse(false, out, null);

      } catch (Exception ex)
      {
        out.configureAsServerError();
        onResponse(true, out, ex);
        out.sendHeaders();
      }
    }

    /**
     * Return the data which is before, or at, the given time.
     */
    else if (uri.startsWith("/kvstore/get"))
    {
      try
      {
        Map<String, Object> queryParameters = in.getQueryParameters();
        String key = (String) queryParameters.get("key");
        long asAt = parseTimeFromWebParam(queryParameters.get("asAt"));

        KeyValue kv = keyValueStore.getValueBefore(key, 0, toNanos(asAt + 1));

        String ret = "{}";
        if (kv != null)
        {
          ret = toJSON(kv);
        }

        out.configureAsOK();
        out.setContentType("application/json");
        out.sendContent(ret);

        onResponse(false, out, null);

      } catch (Exception ex)
      {
        out.configureAsServerError();
        onResponse(true, out, ex);
        out.sendHeaders();
      }
    }

    /**
     * Return the latest data before the given time.
     */
    else if (uri.startsWith("/kvstore/latest"))
    {
      try
      {
        Map<String, Object> queryParameters = in.getQueryParameters();
        String key = (String) queryParameters.get("key");
        long endTime = parseTimeFromWebParam(queryParameters.get("endTime"));
        endTime = Math.min(endTime, Long.MAX_VALUE - 1);
        
        int number = 1;
        try
        {
          number = Integer.parseInt((String) queryParameters.get("number"));
          number = Math.min(number, 1000);
        } catch (Exception ex)
        { }
        
        ConstantKeyValueIterator iterator = keyValueStore.getKeyValues(key, false, 
            0, toNanos(endTime + 1));
        
        KeyValue keyValue = null;
        
        out.configureAsOK();
        out.setContentType("application/json");
        OutputStream os = out.configureForChunkedContent();
        
        os.write(ResourceUtils.getBytes("["));
        boolean comma = false;
        for (int i=0; i<number; i++)
        {
          keyValue = iterator.next();
          if (keyValue == null)
            break;
          
          String jsonStr = toJSON(keyValue);
          if (comma)
            jsonStr = ", " + jsonStr;
          comma = true;
          
          os.write(ResourceUtils.getBytes(jsonStr));
        }
        os.write(ResourceUtils.getBytes("]"));
        os.close();
        
        onResponse(false, out, null);

      } catch (Exception ex)
      {
        out.configureAsServerError();
        onResponse(true, out, ex);
        out.sendHeaders();
      }
    }

    /**
     * Return the global commit time.
     */
    else if (uri.startsWith("/kvstore/commit"))
    {
      out.configureAsOK();
      out.setContentType("application/json");
      out.sendContent("{\"commitTime\": " + keyValueStore.getGlobalCommitTime() + "}");
      
      onResponse(false, out, null);
    }

    /**
     * Catch invalid requests.
     */
    else
    {
      out.configureAsServerError();
      onResponse(true, out, new Exception("Invalid command: " + uri));
      out.sendHeaders();
    }
    return true;
  }

  public static void main(String[] originalArgs) throws Exception
  {
    cp = new ConsolePrinter(8, "", "Miribex Web > ");
    cp.printlnNoIndent("\n\n*****************************************************************************************\n\n");
    cp.printlnNoIndent("Miribex Enterprise HTTP/Web Access Server Version " + Attributes.getVersion());
    cp.println("\n");

    cp.printlnNoIndent("Command line options:");
    cp.println("-registryAddress <IP Address:Port>");
    cp.println("-webPort <port number>");
    cp.println("-dsURI <data store URI>");
    cp.println("-replicas <default number of data copies>");
    cp.println("-webRoot <location of additional local file resources>");
    cp.println("-debug <true/false> (prints HTTP headers and URLs to the console)");
    
    cp.println("");

    ConfigHandler config = ConfigHandler.buildConfigFromArgs("WebAccessServer", originalArgs);

    int httpPort = config.getInt("webPort", 80);
    InetSocketAddress httpListen = config.getIPAddress("listenAddress", httpPort, 
        new InetSocketAddress(httpPort));

    String dataStoreURI = config.getString("dsURI", null);

    int replicas = config.getInt("replicas", 1);

    String webRoot = config.getString("webRoot", null);

    debug = config.getBoolean("debug", false);

    int registryPort = config.getInt("registryPort", DistributedTabletStore.DEFAULT_PORT);
    InetSocketAddress registryAddress = config.getIPAddress("registryAddress", "", registryPort, 
        new InetSocketAddress(DistributedTabletStore.DEFAULT_PORT));
    registryAddresses = new InetSocketAddress[] { registryAddress };
    
    DataStoreURI dsURI = null;
    if (dataStoreURI != null)
      dsURI = new DataStoreURI(dataStoreURI);

    dataStore = MiribexConnectionFactory.createDataStore(registryAddresses, dsURI, replicas, replicas * 2, true);
    keyValueStore = MiribexConnectionFactory.createKeyValueStore(registryAddresses, replicas);
    
    DataStoreURI uri = dataStore.getStoreURI();
    String msgOnline = "Started  " + new Date() + "  Miribex Version " + Attributes.getVersion() + "\n\n";

    if (debug)
      msgOnline += ("*** Debug Mode ***\n");

    msgOnline += ("Connected to Miribex Registry at:   " + registryAddress + "\n");
    msgOnline += ("HTTP Server Port:                   " + httpListen + "\n");
    msgOnline += ("Data Store URI:                     '" + uri + "'\n");
    msgOnline += ("Default Replicas:                   " + replicas + "\n");
    
    if (webRoot == null)
      msgOnline += ("Not serving content from supplemental local directory\n");
    else
      msgOnline += ("Local web content directory: '" + webRoot + "'\n");
    

    msgOnline += ("\nCommands - 'shutdown' to close the server, '?' for state information\n");

    cp.setHelpMessage(msgOnline);

    HTTPServer httpServer = null;
    HTTPRequestHandler requestHandler = new WebAccessServer();
    if (webRoot != null)
    {
      File f = new File(webRoot);
      if (f.exists() == false)
        throw new IOException("Cannot find webRoot directory '" + webRoot + "'");

      DirectoryHandler dirHandler = new DirectoryHandler(f, false);
      requestHandler = new OrderedHTTPRequestHandler(new HTTPRequestHandler[] { dirHandler, requestHandler });
    }

    httpServer = new HTTPServer(requestHandler, false, false, false);

    httpServer.listenOn(httpListen.getPort(), httpListen.getAddress());
    cp.println("Miribex Web Access opened port " + httpListen + " successfully\n");
    cp.printHelp();

    String command = null;
    while (true)
    {
      try
      {
        command = cp.readInputLine();
        if (command == null)
        {
          cp.printHelp();
          continue;
        }

        cp.println();

        if (command.equalsIgnoreCase("shutdown"))
        {
          cp.println(new Date() + " Closing Web Server");
          try
          {
            httpServer.close();
          } catch (Exception ex)
          {
          }
          cp.println(new Date() + " Closing Data/KeyValue Stores");
          try
          {
            dataStore.close();
          } catch (Exception ex)
          {
          }
          try
          {
            keyValueStore.close();
          } catch (Exception ex)
          {
          }

          cp.println(new Date() + " Miribex Web Client Closed");
          System.exit(0);
        }

        else if (command.startsWith("?") || command.startsWith("status")
            || command.startsWith("info"))
          cp.printHelp();

      } catch (Exception ex)
      {
      }
    }

  }

}
