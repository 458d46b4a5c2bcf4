package com.miribex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Test support: starts the parts of Miribex as child processes on 127.0.0.1, the way a user starts
 * them (their mains, a console on standard input, a working directory each).
 */
public class Cluster {

	public static final String MIRIBEX_ID = "5EED";

	public static final File ROOT = new File("target/test-clusters");

	/** A child process with its console. */
	public static class Node {
		public final File dir;
		public final Process process;
		private final Writer in;
		private final File log;

		Node(File dir, String name, List<String> command) throws IOException {
			this.dir = dir;
			dir.mkdirs();
			log = new File(dir, name + ".log");
			process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
					.redirectOutput(log).start();
			in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		}

		public void send(String line) throws IOException {
			in.write(line + "\n");
			in.flush();
		}

		public String log() throws IOException {
			return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		}

		/** Waits until the log holds text at least count times after position from. */
		public int waitFor(String text, int from, long millis) throws Exception {
			long end = System.currentTimeMillis() + millis;
			while (true) {
				String s = log();
				int i = s.indexOf(text, from);
				if (i >= 0) return i + text.length();
				if (!process.isAlive() || System.currentTimeMillis() > end)
					throw new AssertionError("'" + text + "' not seen in " + log + ":\n" + tail(s));
				Thread.sleep(100);
			}
		}

		public int waitFor(String text, long millis) throws Exception {
			return waitFor(text, 0, millis);
		}

		/** Sends shutdown and waits for the exit code. */
		public int shutdown() throws Exception {
			if (process.isAlive()) {
				try {
					send("shutdown");
				} catch (IOException e) {
				}
			}
			if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
			return process.exitValue();
		}

		private static String tail(String s) {
			return s.substring(Math.max(0, s.length() - 3000));
		}
	}

	/** Starts a main class of the project in dir, as "java -cp ... mainClass args". */
	public static Node start(File dir, String heap, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx" + heap,
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		return new Node(dir, mainClass.substring(mainClass.lastIndexOf('.') + 1), cmd);
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean isFree(int port) {
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static File newDir(String name) {
		File d = new File(ROOT, name + "-" + System.nanoTime()).getAbsoluteFile();
		d.mkdirs();
		return d;
	}

	public final File root;
	public final InetSocketAddress[] registries = new InetSocketAddress[3];
	public final String registryList;
	public final List<Node> registryNodes = new ArrayList<>();
	public final List<Node> storeNodes = new ArrayList<>();
	public final List<Node> realtimeNodes = new ArrayList<>();
	/** the realtime config file's text, or null */
	public final String realtimeConfig;

	/**
	 * Three registries and two storage nodes; with realtime, the registries get a realtime config
	 * and three realtime nodes start.
	 */
	public Cluster(String name, boolean realtime) throws Exception {
		root = newDir(name);
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			registries[i] = new InetSocketAddress("127.0.0.1", freePort());
			list.append(i > 0 ? "," : "").append("127.0.0.1:").append(registries[i].getPort());
		}
		registryList = list.toString();
		if (realtime) {
			StringBuilder cfg = new StringBuilder("groupSize = 3\nstorageReplicas = 2\n");
			// the realtime config keeps ports as shorts
			int port = 7000 + new Random().nextInt(20000);
			for (int i = 0; i < 3; i++) {
				while (!isFree(port)) port++;
				cfg.append("node = 127.0.0.1:").append(port++).append('\n');
			}
			realtimeConfig = cfg.toString();
		} else {
			realtimeConfig = null;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(this::close));
		for (int i = 0; i < 3; i++) {
			File dir = new File(root, "registry" + i);
			dir.mkdirs();
			if (realtime)
				Files.write(new File(dir, "MiribexRealtime.cfg").toPath(), realtimeConfig.getBytes(StandardCharsets.US_ASCII));
			registryNodes.add(start(dir, "256m", "com.miribex.server.DistributedRegistry", "-miribexID", MIRIBEX_ID,
					"-created", "2026/01/01", "-distributedRegistryAddresses", registryList,
					"-registryNodeNumber", "" + i));
		}
		for (Node n : registryNodes) n.waitFor("listening on", 60000);
		for (int i = 0; i < 2; i++) startStore(new File(root, "store" + i));
		for (Node n : storeNodes) n.waitFor("Server listening on", 60000);
		if (realtime) {
			for (int i = 0; i < 3; i++) startRealtime(new File(root, "realtime" + i));
		}
	}

	public Node startStore(File dir) throws IOException {
		Node n = start(dir, "512m", "com.miribex.server.MiribexTabletServer", "-miribexID", MIRIBEX_ID,
				"-distributedRegistryAddresses", registryList, "-listenAddress", "127.0.0.1:" + freePort(),
				"-storeDir", "MiribexStore");
		storeNodes.add(n);
		return n;
	}

	public Node startRealtime(File dir) throws IOException {
		Node n = start(dir, "512m", "com.miribex.store.raft.RaftProcessManager",
				"-distributedRegistryAddresses", registryList, "-listenAddress", "127.0.0.1");
		realtimeNodes.add(n);
		return n;
	}

	public synchronized void close() {
		// a realtime shutdown first moves every bin's log to the tablets: too slow for the end of a run
		for (Node n : realtimeNodes) n.process.destroyForcibly();
		List<Node> all = new ArrayList<>(storeNodes);
		all.addAll(registryNodes);
		for (Node n : all) {
			try {
				n.shutdown();
			} catch (Exception e) {
				n.process.destroyForcibly();
			}
		}
	}

	private static Cluster plain, withRealtime;

	/** One cluster without a realtime config, shared by the tests of a run. */
	public static synchronized Cluster plain() throws Exception {
		if (plain == null) plain = new Cluster("plain", false);
		return plain;
	}

	/** One cluster with a realtime config and three realtime nodes, shared by the tests of a run. */
	public static synchronized Cluster realtime() throws Exception {
		if (withRealtime == null) withRealtime = new Cluster("realtime", true);
		return withRealtime;
	}
}
