/*
 * Parses the bin table that HashBinAllocator.main prints, then checks how many nodes an allocator
 * gives each bin.
 */
package com.miribex.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class HashBinAllocatorTest {

	@Test
	public void mainPrintsEachBinAsAPermutationOfTheNodes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			HashBinAllocator.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		int bins = 0;
		for (String line : out.toString().split("\n")) {
			if (!line.startsWith("Hash Bin ")) continue;
			// Drops the 9-character prefix, and trim also removes a trailing carriage return.
			// Field 0 is the bin number; the rest must be exactly nodes 0 to 7, in any order.
			String[] f = line.substring(9).trim().split("\\s+");
			TreeSet<String> nodes = new TreeSet<>(Arrays.asList(f).subList(1, f.length));
			assertEquals(line, "[0, 1, 2, 3, 4, 5, 6, 7]", nodes.toString());
			bins++;
		}
		assertEquals(8, bins);
		// two replicas per bin, each node primary or secondary for some bins
		HashBinAllocator a = new HashBinAllocator(8, 8, 2);
		for (int b = 0; b < 8; b++) {
			assertEquals(2, a.generateServerNodesForBin(b).length);
		}
	}
}
