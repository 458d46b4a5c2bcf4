/*
 * Checks that ResourceUtils lists entries of a jar built without a manifest, and that
 * FileNameMatcher glob matching lets a star stand for zero characters.
 */
package com.miribex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jarWithoutManifestIsListed() throws Exception {
		File jar = tmp.newFile("plain.jar");
		// Opening JarOutputStream without a Manifest writes no manifest entry, so conf.js is the
		// only entry.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("conf.js"));
			out.write("x = 1;".getBytes());
		}
		assertArrayEquals(new String[] { "conf.js" },
				ResourceUtils.listResources(FileNameMatcher.createBasicFileNameMatcher("*.js"), jar));
	}

	@Test
	public void globStarMatchesZeroOrMoreCharacters() {
		// The star matches an empty prefix, so ".js" alone matches.
		assertTrue(FileNameMatcher.globStringMatch("*.js", ".js"));
		assertTrue(FileNameMatcher.globStringMatch("a*b", "ab"));
		assertTrue(FileNameMatcher.globStringMatch("*", ""));
		assertFalse(FileNameMatcher.globStringMatch("*.js", "x"));
		// An empty name lacks the literal ".js", so it fails even though the star may match
		// nothing.
		assertFalse(FileNameMatcher.globStringMatch("*.js", ""));
	}
}
