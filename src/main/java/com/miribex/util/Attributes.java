package com.miribex.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

public class Attributes {

    public static final String VERSION      = "6.20170312";
    public static final String TITLE        = "Miribex";
    public static final String VENDOR       = "Example Vendor Inc";
    public static final String COPYRIGHT    = "Example Vendor Inc (2017)";
    public static final String URL          = null;
    public static final String BUILD_DATE   = "<< 2017 >>";

    /**
     * Raw map from upper-case keys to String values; each getter casts what it reads back to
     * String.
     */
    private static Map attrMap;
    static {
        attrMap = new HashMap();
        attrMap.put("VERSION",  Attributes.VERSION);
        attrMap.put("TITLE",    Attributes.TITLE);
        attrMap.put("VENDOR",   Attributes.VENDOR);
        attrMap.put("COPYRIGHT",Attributes.COPYRIGHT);
        // With URL null the key is never added, so getURL returns null and printDisclaimer leaves
        // out its "Please visit" line unless the manifest supplies Specification-URL.
        if (Attributes.URL != null) { attrMap.put("URL", Attributes.URL); }
        try {
            // The IOException is caught here, so if the manifest read itself throws, no
            // loadAttribute call runs and every value stays at its constant.
            Manifest m = JarUtils.getMyManifest();
            loadAttribute("TITLE",      "Specification-Title",  m);
            loadAttribute("VERSION",    "Specification-Version",m);
            loadAttribute("COPYRIGHT",  "Copyright",            m);
            loadAttribute("BUILD_DATE", "Build-Date",           m);
            loadAttribute("URL",        "Specification-URL",    m);
            loadAttribute("VENDOR",     "Specification-Vendor", m);
        } catch (IOException ioe) {
            System.out.println("*** WARNING ***  Failed to extract attributes from Manifest");
            ioe.printStackTrace();
        }
    }

    private Attributes() {}

    private static void loadAttribute(String attrName, String manifestName, Manifest m) {
        String v = m.getMainAttributes().getValue(manifestName);
        if (v != null && v.length() > 0) {
            attrMap.put(attrName, v);
        }
    }

    public static String getTitle() { return (String)attrMap.get("TITLE"); }
    public static String getVersion() { return (String)attrMap.get("VERSION"); }
    public static String getVendor() { return (String)attrMap.get("VENDOR"); }
    public static String getCopyright() { return (String)attrMap.get("COPYRIGHT"); }
    /**
     * BUILD_DATE is never seeded from its constant, so this returns null unless the manifest has
     * Build-Date, and printDisclaimer then prints "build date: null".
     */
    public static String getBuildDate() { return (String)attrMap.get("BUILD_DATE"); }
    public static String getURL() { return (String)attrMap.get("URL"); }

    public static void printDisclaimer() {
        System.out.println("**********************************************************************");
        System.out.println(Attributes.getTitle() + " version: " + Attributes.getVersion() + " from " + Attributes.getVendor());
        System.out.println("build date: " + Attributes.getBuildDate());
        System.out.println("Copyright " + Attributes.getCopyright() + ".  All Rights Reserved.");
        if (Attributes.getURL() != null) {
            System.out.println("Please visit " + Attributes.getURL() + " for more information.");
        }
        System.out.println("THIS SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND,");
        System.out.println("EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF");
        System.out.println("MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT.");
        System.out.println("IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY");
        System.out.println("CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT,");
        System.out.println("TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE");
        System.out.println("SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.");
        System.out.println("BY USING THIS PRODUCT, YOU AGREE TO THE TERMS AND CONDITIONS.");
        System.out.println("PLEASE CONTACT US FOR MORE DETAILS ABOUT TERMS AND CONDITIONS, OR");
        System.out.println("REFER TO THE INCLUDED EULA.TXT FILE FOR MORE DETAILS.");
        System.out.println("**********************************************************************");
    }
}
