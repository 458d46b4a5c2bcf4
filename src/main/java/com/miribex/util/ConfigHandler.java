package com.miribex.util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

/**
*   A generic configuration handler based on a Javascript evaluation engine
*   using the javax.script package.  This classes allows Java objects to
*   be used within a sequence of javascript-syntax definitions.  This 
*   allows a sequence of arbitrary commands to be used to set up a set of
*   parameterization data for some application.  This allows for many
*   alternative methods of applying configuration parameters to an application.
*/
public class ConfigHandler {

    public static final String DEFAULT_CONFIG_FILENAME          = "config.js";
    public static final String DEFAULT_CONFIG_FILENAME_SUFFIX   = ".js";

    private StringWriter scriptStdOut;
    private ScriptEngine scriptEngine;
    private SimpleScriptContext localContext; // allows us to intercept variables and changes
    private HashMap provenanceMap;
    private LinkedHashMap variableMaps;
    private ArrayList nonOptionArgs;

    public ConfigHandler() throws Exception {
        scriptEngine = new ScriptEngineManager().getEngineByName("javascript");
        localContext = new SimpleScriptContext();
        scriptStdOut = new StringWriter();
        localContext.setWriter(scriptStdOut);
        // The context shares the engine's own ENGINE_SCOPE bindings, so eval and setVariableValue
        // write to the scope that snapshotVariables reads. Script output goes to scriptStdOut, not
        // the console.
        localContext.setBindings(scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE), ScriptContext.ENGINE_SCOPE);

        variableMaps = new LinkedHashMap();
        provenanceMap = new HashMap();
        nonOptionArgs = new ArrayList();
    }

    /** 
    *   Adds a string representing on of the non-option arguments 
    *   supplied as part of the original command line arguments 
    *   array.  
    *   @see #getNonOptions()
    */
    public synchronized void addNonOptionArg(String val) {
        nonOptionArgs.add(val);
    }

    /**
    *   Gets the set of non-option arguments supplied as part of the
    *   original command line arguments array.
    *   @see #addNonOptionArg(String)
    */
    public synchronized String[] getNonOptions() {
        String[] array = new String[nonOptionArgs.size()];
        nonOptionArgs.toArray(array);
        return array;
    }

    /** Sets a map of variable names to values to the javascript engine */
    public synchronized void setVariableMapWithSource(Map map, String source) throws Exception {       
        // Builds one assignment per entry and runs them all as a single script under source.
        // Numbers and booleans are written bare so the script sees their type, and anything else
        // becomes a quoted string. Names are trimmed and must not contain spaces.
        StringBuffer sb = new StringBuffer();
        Set keySet = map.keySet();
        Iterator iter = keySet.iterator();
        while (iter.hasNext()) {
            String name = (String)(iter).next();
            name = name.trim();
            if (name.indexOf(" ") >= 0) {
                throw new IllegalStateException("Variable name cannot contain spaces ('" + name + "')");
            }
            Object v = map.get(name);
            if ((v instanceof Number) || (v instanceof Boolean)) {
                sb.append(name + " = " + v + ";");
            } else {
                // Backslashes are doubled before quotes are escaped. The other order would double
                // the backslash just added before each quote. For example, a"b\ becomes "a\"b\\".
                String s = v.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                sb.append(name + " = \"" + s + "\";");
            }
        }
        executeScript(source, sb.toString());
    }

    /** Sets a single variable value with a specified name to the javascript engine */
    private synchronized void setVariableValue(String varName, Object value) {
        localContext.setAttribute(varName, value, ScriptContext.ENGINE_SCOPE);
    }

    /**
    *   Executes the javascript code in the specified scriptCode string.
    *   Used to apply a javascript configuration module to the current context.
    */
    public synchronized void executeScript(String sourceString, String scriptCode) throws Exception {
        // Each source name may be used only once, and a repeat throws IOException before the
        // script runs. A null source is named after the count of sources already recorded.
        if (scriptCode == null) {
            throw new NullPointerException("No javascript config source code");
        }
        if (sourceString == null) {
            sourceString = "<<Unspecified Source " + variableMaps.size() + ">>";
        }
        if (variableMaps.get(sourceString) != null) {
            throw new IOException("Already processed source '" + sourceString + "'");
        }
        // The source is recorded only after eval returns, so a script that throws leaves no entry
        // and its name can be run again.
        scriptEngine.eval(scriptCode, localContext);
        variableMaps.put(sourceString, snapshotVariables());
    }

    /** Gets current set of variable elements that were added to the scope of the localcontext */
    private Map snapshotVariables() {
        // Copies every binding in every scope. Each snapshot therefore holds the whole state after
        // that script, including values from earlier scripts or setVariableValue, not just what
        // this script changed.
        Map map = new HashMap();
        Iterator iScope = localContext.getScopes().iterator();
        while (iScope.hasNext()) {
            Bindings bindings = localContext.getBindings((Integer)iScope.next());  
            if (bindings == null) { continue; }  // this shouldn't happen...
            Iterator iName = bindings.keySet().iterator();
            while (iName.hasNext()) {
                String varName = (String)iName.next();
                map.put(varName, bindings.get(varName));
            }                                       
        }
        return map;
    }

    /** Gets the source for the current value of the configuration variable with the specified name, or null if the variable is not defined */
    public synchronized String getVariableSource(String varName) {
        // Only reflects lookups already made through getVariableValue or getAllVariables, and
        // returns null for a name never looked up.
        return (String)provenanceMap.get(varName);
    }

    /**
    *   Obtains a Javascript configuration variable with the specified name,
    *   searching through all the javascript configuration files in the order
    *   they were processed, determining the provenance of the latest defined
    *   value.
    */
    public synchronized Object getVariableValue(String varName, Object defValue) {
        // Walks sources in processing order and keeps the last value found. Because snapshots are
        // cumulative, a value carried forward unchanged keeps its provenance: if a.js sets x=1 and
        // b.js leaves x alone, x stays attributed to a.js. A value equal to defValue records no
        // provenance.
        Object val = defValue;
        Set sourceSet = variableMaps.keySet();
        Iterator iter = sourceSet.iterator();
        while (iter.hasNext()) {
            String source = (String)(iter.next());
            Map sourceMap = (Map)(variableMaps.get(source));
            Object v = sourceMap.get(varName);
            if (v != null) { 
                if (val == null || !v.equals(val)) {
                    provenanceMap.put(varName, source);
                    val = v;
                }
            }
        }
        return val;
    }

    /** Returns a map of all variables with string, number or boolean values */
    public synchronized Map getAllVariables() {
        // Names come out sorted. Each lookup also updates provenanceMap, which toString relies on.
        // Values of other types, such as script arrays or objects, are left out.
        TreeSet allKeys = new TreeSet();
        Iterator iSource = variableMaps.values().iterator();
        while (iSource.hasNext()) {
            Map sourceMap = (Map)iSource.next();
            allKeys.addAll(sourceMap.keySet());
        }
        TreeMap map = new TreeMap();  
        Iterator iName = allKeys.iterator();
        while (iName.hasNext()) {
            String varName = (String)iName.next();
            Object val = getVariableValue(varName, null);
            if (val instanceof String || val instanceof Number || val instanceof Boolean) {
                map.put(varName, val);
            }                                       
        }
        return map;
    }

    /** Returns output written by the scripts to the script output writer */
    public synchronized String getScriptOutput() {
        return scriptStdOut.toString();
    }

    public synchronized boolean getBoolean(String varName, boolean defValue) {
        try {
            // An undefined variable makes toString throw, so defValue is returned. Any defined
            // value other than "true" in any case yields false, not the default.
            String valStr = getVariableValue(varName, null).toString().toLowerCase().trim();
            return Boolean.parseBoolean(valStr);
        } catch (Exception e) {}
        return defValue;
    }

    public synchronized short getShort(String varName, short defValue) {
        try {
            // Parsing through double accepts both "8" and "8.0", whichever form the engine
            // produced.
            double d = Double.parseDouble(getVariableValue(varName, null).toString().trim());
            // Adding 0.5 and taking the floor rounds to nearest, so 2.5 gives 3, 2.4 gives 2 and
            // -2.6 gives -3. The int is then narrowed to 16 bits, so 70000 becomes 4464.
            return (short)(int)Math.floor(d + 0.5);
        } catch (Exception e) {}
        return defValue;
    }

    public synchronized int getInt(String varName, int defValue) {
        try {
            double d = Double.parseDouble(getVariableValue(varName, null).toString().trim());
            // A double outside the int range is clamped by the cast to Integer.MIN_VALUE or
            // Integer.MAX_VALUE.
            return (int)Math.floor(d + 0.5);
        } catch (Exception e) {}
        return defValue;
    }

    public synchronized long getLong(String varName, long defValue) {
        try {
            double d = Double.parseDouble(getVariableValue(varName, null).toString().trim());
            return (long)Math.floor(d + 0.5);
        } catch (Exception e) {}
        return defValue;
    }

    public synchronized long getHexLong(String varName, long defValue) {
        try {
            String valStr = getVariableValue(varName, null).toString().toLowerCase().trim();
            // Digits are read as base 16 without a prefix: "ff" gives 255, while "0xff" fails to
            // parse and returns defValue.
            return Long.parseLong(valStr, 16);
        } catch (Exception e) {}
        return defValue;
    }

    /**
     * The value is parsed as a float, so precision beyond float is lost even though a double is
     * returned.
     */
    public synchronized double getFloat(String varName, float defValue) {
        try {
            return Float.parseFloat(getVariableValue(varName, null).toString().trim());
        } catch (Exception e) {}
        return defValue;
    }    

    public synchronized double getDouble(String varName, double defValue) {
        try {
            return Double.parseDouble(getVariableValue(varName, null).toString().trim());
        } catch (Exception e) {}
        return defValue;
    }      

    public synchronized String getString(String varName, String defValue) {
        try {
            return getVariableValue(varName, null).toString();
        } catch (Exception e) {}
        return defValue;
    }   

    public synchronized Date getDate(String varName, Date defValue) {
        try {
            // Only the yyyy/MM/dd form parses, and any failure, including an undefined variable,
            // returns defValue. SimpleDateFormat is lenient by default, so an out-of-range month
            // or day rolls over instead of failing.
            return new SimpleDateFormat("yyyy/MM/dd").parse(this.getString(varName, null));
        } catch (Exception e) {}
        return defValue;
    }    

    /**
    *   Gets a list of IP addresses associated with the specified variable.
    *   This method splits the string into different entries based on the spaces between.
    *   Usage of this method implies an assumption of proper use of space delimiters.  
    */
    public InetSocketAddress[] getIPAddresses(String varName, int defPort) {
        // The default ":" + defPort parses as an empty host with that port, so an undefined
        // variable yields one wildcard address on defPort.
        return getIPAddresses(varName, ":" + defPort, defPort);
    }

    /**
    *   Gets the first IP address associated with the specified variable,
    *   or defaultAddr if not found/properly defined.
    *   Usage of this method implies an assumption of proper use of space delimiters.
    */
    public InetSocketAddress getIPAddress(String varName, int defPort, InetSocketAddress defaultAddr) {
        return getIPAddress(varName, ":" + defPort, defPort, defaultAddr);
    }

    /**
    *   Gets a list of IP addresses associated with the specified variable
    *   return the first in the list, or return the default address if not found
    *   Usage of this method implies an assumption of proper use of space delimiters.
    */
    public InetSocketAddress getIPAddress(String varName, String defaultValue, int defPort, InetSocketAddress defaultAddr) {
        try {
            // An empty result makes [0] throw, which returns defaultAddr.
            return getIPAddresses(varName, defaultValue, defPort)[0];
        } catch (Exception e) {}
        return defaultAddr;
    }

    /**
    *   Gets a list of IP addresses associated with the specified variable,
    *   or parsed from defaultStr if the variable is not defined.
    *   Usage of this method implies an assumption of proper use of space delimiters.
    */
    public InetSocketAddress[] getIPAddresses(String varName, String defaultStr, int defPort) {
        return getSocketAddresses(String.valueOf(getVariableValue(varName, defaultStr)), defPort);
    }

    /**
    *   Given a string with one or more ip addresses, parse them into a single 
    *   socket address or return the default.  Usage of this method implies an 
    *   assumption of proper use of space delimiters.
    */
    public static InetSocketAddress getSocketAddress(String addressStr, int defPort, InetSocketAddress defaultAddr) {
        try {
            return getSocketAddresses(addressStr, defPort)[0];
        } catch (Exception e) {}
        return defaultAddr;
    }

    /**
    *   Parses a string with one or more IP addresses into an 
    *   array of InetSocketAddress objects.  Addresses can be in any form parseable
    *   by <tt>InetAddress.getByName()</tt>, possibly with an explicit port number.
    *   When the address supplied has no designated port number, defPort is used.
    *   <p>
    *   Usage of this method implies an assumption of proper use of space delimiters.
    */
    public static InetSocketAddress[] getSocketAddresses(String addressStr, int defPort) {
        if (addressStr == null) { return new InetSocketAddress[0]; }
        ArrayList list = new ArrayList();
        // Commas and spaces both separate entries. Each pass halves runs of spaces, so three
        // passes collapse runs of up to eight spaces into one.
        addressStr = addressStr.replace(",", " ");
        addressStr = addressStr.replace("  ", " "); addressStr = addressStr.replace("  ", " "); 
        addressStr = addressStr.replace("  ", " "); 
        String[] sArray = addressStr.split(" ");
        for (int i = 0; i < sArray.length; i++) {
            String addr = sArray[i].trim();
            try {
                int port = defPort;
                // The port is taken after the last colon. An entry with an unparseable port or an
                // unresolvable host is skipped silently, so the result can be empty.
                int portPos = addr.lastIndexOf(":");
                if (portPos >= 0) {
                    port = Integer.parseInt(addr.substring(portPos + 1).trim());
                    addr = addr.substring(0, portPos).trim();
                }
                InetSocketAddress socketAddr;
                boolean allNumbers = true;
                for (int j = 0; j < addr.length(); j++) {
                    if (!Character.isDigit(addr.charAt(j))) { allNumbers = false; }
                }
                // A token of digits only, such as "8080", is taken as a port on the wildcard
                // address. An empty host, as from ":9000", gives the wildcard address on the
                // parsed port.
                if (addr.length() > 0) {
                    if (allNumbers) {
                        socketAddr = new InetSocketAddress(Integer.parseInt(addr)); // it's a port, not an address
                    } else {
                        socketAddr = new InetSocketAddress(InetAddress.getByName(addr), port);
                    }
                } else {
                    socketAddr = new InetSocketAddress(port);
                }
                list.add(socketAddr);
            } catch (Exception e) {}
        }
        InetSocketAddress[] addresses = new InetSocketAddress[list.size()];
        list.toArray(addresses);
        return addresses;
    }

    /**
    *   Gets an int array of values separated by the given delimiter
    */
    public int[] getIntegerList(String varName, char delimeter, int[] defaultIntArray) {
        try {
            // An undefined variable returns the default, but an empty string yields an empty
            // array.
            String listStr = getString(varName, null);
            if (listStr == null) { return defaultIntArray; }
            return parseIntList(listStr, delimeter);
        } catch (Exception e) {}
        return defaultIntArray;
    }

    /**
    *   Parses a string consisting of a list of integers and returns them as a
    *   single array.
    */
    public static int[] parseIntList(String listStr, char delimeter) {
        int[] list = new int[0];
        try {
            // The delimiter is passed to split as a regular expression, so characters such as '.'
            // or '|' keep their regex meaning. Entries that are not integers are skipped, so
            // "1,x,3" with ',' gives {1, 3}.
            String[] ss = listStr.split("" + delimeter);
            ArrayList values = new ArrayList();
            for (int i = 0; i < ss.length; i++) {
                try {
                    values.add(Integer.valueOf(ss[i].trim()));
                } catch (Exception e) {}
            }
            list = new int[values.size()];
            for (int j = 0; j < list.length; j++) {
                list[j] = ((Integer)values.get(j)).intValue();
            }
         } catch (Exception e) {}
         return list;
    }

    /**
    *   Creates a config object from command line arguments (args).  This
    *   method will load any of the known configuration files and apply
    *   them to the configuration based on the supplied arguments.
    */
   public static ConfigHandler buildConfigFromArgs(String mainClass, String[] arg) throws Exception {
        return buildConfigFromArgs(mainClass, true, arg);
    }

    /**
    *   Creates a config object from command line arguments (args).  This
    *   method will load any of the known configuration files and apply
    *   them to the configuration based on the supplied arguments.
    */
    public static ConfigHandler buildConfigFromArgs(String mainClass, boolean rootDirScripts, String[] arg) throws Exception {
       return buildConfigFromArgs(mainClass, new File(System.getProperty("user.dir")), rootDirScripts, arg);
    }

    /**
    *   Creates a config object from command line arguments (args).  This
    *   method first loads the *.js resources in the jar, then the .js files
    *   in confDir (if rootDirScripts is set), and finally applies the
    *   command line arguments.
    */
    public static ConfigHandler buildConfigFromArgs(String mainClass, File confDir, boolean rootDirScripts, String[] arg) throws Exception {
        ConfigHandler config = new ConfigHandler();
        return processCommandLine(config, mainClass, confDir, rootDirScripts, arg);
    }

    /**
    *   Processes a set of command line arguments (arg), using them to modify an existing config object.
    */
    public static ConfigHandler processCommandLine(ConfigHandler config, String mainClass, String[] arg) throws Exception {
        return processCommandLine(config, mainClass, new File(System.getProperty("user.dir")), true, arg);
    }
    
    /**
    *   Processes a set of command line arguments (arg), using them to modify an existing config object.
    */
    public static ConfigHandler processCommandLine(ConfigHandler config, String mainClass, boolean rootDirScripts, String[] arg) throws Exception {
        return processCommandLine(config, mainClass, new File(System.getProperty("user.dir")), rootDirScripts, arg);
    }

    /**
    *   Processes a set of command line arguments (arg), using them to modify an existing config object.
    */
    public static ConfigHandler processCommandLine(ConfigHandler config, String mainClass, File confDir, boolean rootDirScripts, String[] arg) throws Exception {
        // Make the main class name available to the scripts
        if (mainClass != null) {
            // mainClass is set directly in the engine scope and is first captured by the snapshot
            // of the raw command line script below.
            config.setVariableValue("mainClass", mainClass);
        }

        // Stuff the the raw command line arguments into the config...
        StringBuffer sb = new StringBuffer();
        // The whole argument array is exposed to scripts as args, escaped the same way as in
        // setVariableMapWithSource.
        sb.append("args = [");
        for (int i = 0; i < arg.length; i++) {
            if (i > 0) { sb.append(","); }
            sb.append("\"" + arg[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        sb.append("];");
        config.executeScript("Raw Command Line", sb.toString());

        // READ AND EXECUTE SCRIPTS IN JAR FILE MATCHING "*.js"
        String[] jsAry = ResourceUtils.listResources("/*.js", false, false, true);
        for (int i = 0; i < jsAry.length; i++) {
            String js = ResourceUtils.loadTextFromResource(jsAry[i]);
            config.executeScript(jsAry[i], js);
        }

        // build a collection of referenced javascript config files
        TreeSet jsSet = new TreeSet(); 

        // collect the .js files in the config directory
        if (rootDirScripts && confDir != null) {
            File[] fList = confDir.listFiles();
            for (int i = 0; i < fList.length; i++) {
                if (fList[i].getName().toLowerCase().endsWith(DEFAULT_CONFIG_FILENAME_SUFFIX)) {
                    // The TreeSet runs config directory files in name order.
                    jsSet.add(fList[i].getName());
                }
            }
        }

        HashMap varMap = new HashMap();
        ArrayList groupList = new ArrayList();
        String paramName = null;

        // About non-option arguments: 
        //   These args are not marked by "-***" = "<value>" syntax, 
        //   or a suffix like ".js"... 
        for (int i = 0; i < arg.length; i++) {
            // An argument starting with '-' names an option, and the next argument is its value.
            // If the next argument also starts with '-', or none follows, the option gets "true",
            // so a value beginning with '-' is read as a new option name.
            if (arg[i].trim().startsWith("-")) {
                if (paramName != null) { varMap.put(paramName, "true"); }
                paramName = arg[i].substring(1);
            } else if (paramName != null) { 
                varMap.put(paramName, arg[i]); 
                paramName = null;
            } else {
                String configFilename = arg[i].trim();
                if (configFilename.toLowerCase().endsWith(DEFAULT_CONFIG_FILENAME_SUFFIX)) {
                    // A file named on the command line is removed from the directory set so it
                    // runs once, at its argument position.
                    jsSet.remove(configFilename); // remove default if referenced in arg list
                    // Options before each named file form their own group, so options after a file
                    // override it. For "-debug -port 80 a.js -port 90" the order is group 0
                    // {debug=true, port=80}, then a.js, then group 1 {port=90}.
                    // Equal option groups all stay, but a file named again runs only once.
                    if (varMap.size() > 0) { groupList.add(varMap); varMap = new HashMap(); }
                    if (!groupList.contains(configFilename)) { groupList.add(configFilename); }
                } else {
                    config.addNonOptionArg(arg[i]);
                }
            }
        }
        if (paramName != null) { varMap.put(paramName, "true"); }
        if (varMap.size() > 0) { groupList.add(varMap); }

        ArrayList processSet = new ArrayList();
        processSet.addAll(jsSet);
        processSet.addAll(groupList);

        // Process the config elements in order...
        int varMapIndex = 0;
        Iterator iter = processSet.iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof String) {
                // Named files are resolved against confDir even when rootDirScripts is false, and
                // a missing file throws IOException.
                File confFile = new File(confDir, next.toString());
                if (!confFile.exists()) { throw new IOException("File not found: " + next); }
                String js = ResourceUtils.loadText(confFile);
                config.executeScript(next.toString(), js);
            } else if (next instanceof Map) {
                // map built from direct command line arguments
                config.setVariableMapWithSource((Map)next, "Command Line (Group " + varMapIndex + ")");
                varMapIndex++;
            }
        }
        return config;
    }

    // This is incorrect because it doesn't retrieve array elements and maps... but I don't expect either to be used for arguments.
    @Override
    public String toString() {
        String s = "";
        // getAllVariables must run first, because its lookups fill the provenanceMap that
        // getVariableSource reads.
        Map varMap = getAllVariables();
        Set varSet = varMap.keySet();
        Iterator iter = varSet.iterator();
        while (iter.hasNext()) {
            String varName = (String)(iter).next();
            Object val = varMap.get(varName);
            String source = getVariableSource(varName);
            s = s + varName + " = " + val + "  [" + source + "]\n";
        }
        return s;
    }

    /** Print current config state to stdout */
    public void print() {
        printConfig(this); 
    }

    /** Print current config state to stdout using <tt>toString()</tt>. */
    public static void printConfig(ConfigHandler config) {
        System.out.println(config.toString());
    }
}
