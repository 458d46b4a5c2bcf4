package com.miribex.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Utility class for things related to loading and managing resources
 * 
 * This includes method for loading text from jar/classpath resources and
 * batch listing of files
 */
public class ResourceUtils {
	/**
	 * Every text method here decodes and encodes with US-ASCII. Bytes above 127 decode to the
	 * replacement character, and characters outside ASCII become '?' in getBytes.
	 */
	public static final Charset ASCII = Charset.forName("US-ASCII");

	/**
	 * Load a file into a byte array
	 */
	public static byte[] loadFile(File f) throws IOException {
		// The array is sized from the length at open time. readFully throws EOFException if fewer
		// bytes can be read, and any bytes appended afterwards are not read.
		byte[] b = new byte[(int) f.length()];
		DataInputStream dis = new DataInputStream(new FileInputStream(f));
		try {
			dis.readFully(b);
		} finally {
			dis.close();
		}
		return b;
	}

	public static String loadText(File f) throws IOException {
		byte[] data = loadFile(f);
		return new String(data, ASCII);
	}

	public static String loadText(URL url) throws IOException {
		byte[] bs = ResourceUtils.loadDataFromStream(url.openStream());
		return new String(bs, ASCII);
	}

	/**
	 * Load textual content from resource
	 * 
	 * @param resourcePath
	 * @return String
	 * @throws IOException
	 *             if there is a problem loading the resource
	 */
	public static String loadTextFromResource(String resourcePath) throws IOException {
		byte[] data = loadDataFromResource(resourcePath);

		return new String(data, ASCII);
	}

	/**
	 * Load string from an input stream
	 */
	public static String loadText(InputStream stream) throws IOException {
		return new String(loadDataFromStream(stream), ASCII);
	}

	public static String createString(byte[] bs) {
		return new String(bs, ASCII);
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(ASCII);
	}

	public static String createString(byte[] bs, int offset, int length) {
		return new String(bs, offset, length, ASCII);
	}

	/**
	 * Load raw (binary) data from a resource
	 * 
	 * @param resourcePath
	 * @return Data from resource, as a byte array
	 * @throws IOException
	 */
	public static byte[] loadDataFromResource(String resourcePath) throws IOException {
		// getSystemResourceAsStream returns null for a missing resource, so loadDataFromStream
		// then fails with NullPointerException rather than IOException.
		InputStream is = ClassLoader.getSystemResourceAsStream(resourcePath);
		return loadDataFromStream(is);
	}

	public static byte[] loadDataFromResource(String resourcePath, URLClassLoader classLoader) throws IOException {
		InputStream is = classLoader.getResourceAsStream(resourcePath);
		return loadDataFromStream(is);
	}

	/**
	 * Load data from an specific install location
	 */
	public static byte[] loadDataFromResource(String resourcePath, File location) throws IOException {
		URL locationURL = location.toURI().toURL();
		// URLClassLoader asks its parent first, so a resource with the same path on the
		// application classpath is returned instead of the one under location.
		URLClassLoader loader = new URLClassLoader(new URL[] { locationURL });
		InputStream is = loader.getResourceAsStream(resourcePath);
		return loadDataFromStream(is);
	}

	/**
	 * Load raw (binary) data from a stream
	 * 
	 * Closes stream after reading.
	 * 
	 * @param is
	 * @return Data from resource, as a byte array
	 * @throws IOException
	 */
	public static byte[] loadDataFromStream(InputStream is) throws IOException {
		return loadDataFromStream(is, -1);
	}

	public static byte[] loadDataFromStream(InputStream is, int maxSize) throws IOException {
		return loadDataFromStream(is, maxSize, true);
	}

	/**
	 * Load data from a stream into a byte array
	 * 
	 * @param maxSize
	 *            maximum length, or -1 for unlimited
	 * @throws IOException
	 *             if data exceeds the maximum length
	 */
	public static byte[] loadDataFromStream(InputStream is, int maxSize, boolean close) throws IOException {
		// A maxSize of 0 or below means no limit. The limit is checked before each chunk is
		// written, and over-length input throws before the close step, so the stream stays open
		// even with close set.
		byte[] buf = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c = 0;
		int totalLength = 0;
		while (true) {
			c = is.read(buf);
			if (c < 0) break;
			totalLength += c;
			if ((maxSize > 0) && (totalLength > maxSize))
				throw new IOException("Maximum data length from input exceeded (" + maxSize + ")");
			baos.write(buf, 0, c);
		}
		if (close) {
			is.close();
		}
		return baos.toByteArray();
	}

	/**
	 * List resources available on the classpath, as an array of paths
	 */
	public static String[] listResources(String pattern) throws IOException {
		return listResources(pattern, false);
	}

	public static String[] listResources(String pattern, boolean recursiveMatch) throws IOException {
		return listResources(pattern, classPathLoader(), recursiveMatch);
	}

	public static String[] listResources(String pattern, URLClassLoader classLoader) throws IOException {
		return listResources(pattern, classLoader, false);
	}

	public static String[] listResources(String pattern, URLClassLoader classLoader, boolean recursiveMatch)
			throws IOException {
		return listResources(FileNameMatcher.createBasicFileNameMatcher(pattern, recursiveMatch), classLoader);
	}

	public static String[] listResources(String pattern, boolean recursiveMatch, boolean recurse,
			boolean searchJar) throws IOException {
		return listResources(FileNameMatcher.createBasicFileNameMatcher(pattern, recursiveMatch),
				classPathLoader(), recurse, searchJar);
	}

	/**
	 * The class loader of this class when it is a URLClassLoader; otherwise (Java 9 and later) a
	 * URLClassLoader over the entries of java.class.path.
	 */
	private static URLClassLoader classPathLoader() throws IOException {
		ClassLoader loader = ResourceUtils.class.getClassLoader();
		if (loader instanceof URLClassLoader) return (URLClassLoader) loader;
		String[] entries = System.getProperty("java.class.path", "").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			urls[i] = new File(entries[i]).toURI().toURL();
		}
		return new URLClassLoader(urls, null);
	}

	private static void processDirectory(Set set, FileNameMatcher pm, String root, String urlBase) {
		// Any failure ends this directory silently, and entries already added to set stay.
		try {
			// Skipping URLs with a fragment, a query or more than 128 characters also bounds
			// recursion. Each nested level lengthens urlBase, so a looping listing stops once it
			// passes 128.
			if (urlBase.indexOf("#") >= 0) return;
			if (urlBase.indexOf("?") >= 0) return;
			if (urlBase.length() > 128) return;

			URL directoryURL = new URL(urlBase);

			// Expects one name per line from the URL. The first blank line ends the listing.
			BufferedReader in = new BufferedReader(new InputStreamReader(directoryURL.openStream()));
			while (true) {
				String line = in.readLine();
				if (line == null) break;
				line = line.trim();
				if (line.length() == 0) break;
				if (line.indexOf(".") < 0) {
					// Assume directory if no period in name!!
					String t = line;
					// The trailing slash keeps urlBase + name a child URL on the next level.
					if (!t.endsWith("/")) {
						t = t + "/";
					}
					processDirectory(set, pm, root, urlBase + t);
					continue;
				}

				// Paths are returned relative to the classpath element root.
				String path = (urlBase + line).substring(root.length());
				if (pm.acceptPath(path)) {
					set.add(path);
				}
			}
		} catch (Exception e) {
		}
	}

	public static String[] listResources(FileNameMatcher pm) throws IOException {
		return listResources(pm, classPathLoader());
	}

	public static String[] listResources(FileNameMatcher pm, boolean recurse, boolean searchJar) throws IOException {
		return listResources(pm, classPathLoader(), recurse, searchJar);
	}

	public static String[] listResources(FileNameMatcher pm, File jarFile) throws IOException {
		URL resourceURL = jarFile.toURI().toURL();
		URLClassLoader loader = new URLClassLoader(new URL[] { resourceURL });
		return listResources(pm, loader, true, true);
	}

	private static void processJarFile(FileNameMatcher pm, String elementStr, LinkedHashSet set, boolean recurse,
			boolean searchJar) throws IOException {

		URL jarSource = new URL(elementStr);
		JarInputStream jis = new JarInputStream(jarSource.openStream());
		Manifest mf = jis.getManifest();
		Attributes ats = mf == null ? new Attributes() : mf.getMainAttributes();
		// Class-Path entries resolve against this jar's directory and are processed before the
		// jar's own entries, so they come first in the ordered set.
		String classpath = ats.getValue("Class-Path");
		if (classpath != null) {
			String urlRoot = elementStr;
			int urlRootIndex = elementStr.lastIndexOf("/");
			if (urlRootIndex >= 0) {
				urlRoot = elementStr.substring(0, urlRootIndex);
			}
			// Splits on single spaces. Runs of spaces produce empty names, which are skipped
			// below.
			String[] subJars = classpath.split(" ");
			for (int i = 0; i < subJars.length; i++) {
				String subJarName = subJars[i].trim();
				if (subJarName.length() == 0) continue;
				processURL(pm, new URL(urlRoot + "/" + subJarName), set, recurse, searchJar);
			}
		}

		while (true) {
			ZipEntry ze = jis.getNextEntry();
			if (ze == null) break;
			if (ze.isDirectory()) continue;
			String name = ze.getName();
			if (pm.acceptPath(name)) {
				set.add(name);
			}
		}
		jis.close();
	}

	private static void processURL(FileNameMatcher pm, URL elementURL, LinkedHashSet set, boolean recurse,
			boolean searchJar) {
		try {
			// Decoded so that, for example, %20 becomes a space before paths are built and
			// matched.
			String elementStr = URLDecoder.decode(elementURL.toString(), "UTF-8");
			elementStr = elementStr.replace("\\", "/"); // Normalise backslashes to forward slashes
			// A trailing slash marks a directory. With searchJar false every element is treated as
			// a directory, and with recurse false directories are not listed at all.
			if (elementStr.endsWith("/") || (!searchJar)) {
				if (recurse) {
					processDirectory(set, pm, elementStr, elementStr);
				}
			} else {
				processJarFile(pm, elementStr, set, recurse, searchJar);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * List resources available on the classpath, as an array of paths
	 */
	public static String[] listResources(FileNameMatcher pm, URLClassLoader classLoader) throws IOException {
		return listResources(pm, classLoader, true, true);
	}

	/**
	 * List resources available on the classpath, as an array of paths (with
	 * recursive URL processing)
	 */
	public static String[] listResources(FileNameMatcher pm, URLClassLoader classLoader, boolean useHTTP,
			boolean useJar) throws IOException {
		// LinkedHashSet drops duplicate paths across elements and keeps first-found order.
		LinkedHashSet set = new LinkedHashSet();

		URL[] elements = classLoader.getURLs();
		for (int element = 0; element < elements.length; element++) {
			// useHTTP and useJar are passed on as recurse and searchJar.
			processURL(pm, elements[element], set, useHTTP, useJar);
		}
		String[] result = new String[set.size()];
		set.toArray(result);

		return result;
	}

	public static StringBuffer removeUnprintableChars(CharSequence s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Keeps newline (10) and printable ASCII 32..126. Tab, carriage return and all
			// non-ASCII characters are dropped.
			if ((c == 10) || ((c >= 32) && (c <= 126))) {
				b.append(c);
			}
		}

		return b;
	}
}
