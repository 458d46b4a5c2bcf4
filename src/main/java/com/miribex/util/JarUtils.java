package com.miribex.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Access to the jar file that holds the Miribex classes.
 */
public class JarUtils {

	private JarUtils() {}

	/**
	 * The main manifest of the jar that this class was loaded from, or an empty manifest when the
	 * classes do not come from a jar (a classes directory) or the jar has no manifest.
	 */
	public static Manifest getMyManifest() throws IOException {
		CodeSource source = JarUtils.class.getProtectionDomain().getCodeSource();
		if (source == null || source.getLocation() == null) return new Manifest();
		File location;
		try {
			location = new File(source.getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		if (!location.isFile()) return new Manifest();
		try (JarFile jar = new JarFile(location)) {
			Manifest m = jar.getManifest();
			return m == null ? new Manifest() : m;
		}
	}
}
