/*
 * Runs commands typed on the console against a data store and a key-value store, both reached
 * through the registries named in the configuration. main builds the two stores and the help text,
 * then loops reading lines. "shutdown" closes both stores and exits, and the help words reprint
 * the help. Any other non-empty line goes to command, which matches its first word against
 * COMMANDS and checks the count of required parameters. It then parses references and times with
 * WebAccessServer's parsers and prints results through print and toString. The static fields are
 * set once in main before the loop and are shared by every method.
 */
package com.miribex.client;

import com.miribex.MiribexConnectionFactory;
import com.miribex.server.DistributedRegistry;
import com.miribex.server.WebAccessServer;
import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueStore;
import com.miribex.util.Attributes;
import com.miribex.util.ConfigHandler;
import com.miribex.util.ConsolePrinter;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

/**
 * The Miribex console client: the operations of the web client (WebAccessServer's /datastore and
 * /kvstore routes) as commands typed on the console, with the same parameters. References and
 * times are read as the web client reads them.
 */
public class MiribexClient {

	/** Each command with its parameters (those in <> are required) and what it does. */
	private static final String[][] COMMANDS = {
		{ "store <file>", "store the file's bytes in the data store and print their reference" },
		{ "retrieve <reference> <file>", "write the data of a reference to the file" },
		{ "set <key> <reference> [time] [storeURI]", "set the key to the reference at the time (default now; storeURI default this data store)" },
		{ "get <key> [asAt]", "the key's value at or before asAt (default now)" },
		{ "list <key> [from] [to] [desc]", "the key's values from..to (default all), oldest first or with desc newest first" },
		{ "listKeys [from] [to]", "the keys set from..to (default all)" },
		{ "latest <key> [endTime] [number]", "the key's newest number values (default 1, at most 1000) at or before endTime (default now)" },
		{ "commit", "the global commit time" },
	};

	private static ConsolePrinter cp;
	private static DataStore dataStore;
	private static KeyValueStore keyValueStore;

	public static void main(String[] args) throws Exception {
		ConfigHandler config = ConfigHandler.buildConfigFromArgs("MiribexClient", args);
		InetSocketAddress[] registryAddresses = config.getIPAddresses("distributedRegistryAddresses", DistributedRegistry.DEFAULT_PORT);
		String dataStoreURI = config.getString("dsURI", null);
		int replicas = config.getInt("replicas", 1);

		cp = new ConsolePrinter(10, "", "Miribex Console > ");
		cp.println("Miribex Console Client Version " + Attributes.getVersion() + ": connecting to " + Arrays.toString(registryAddresses));

		// With no dsURI setting null is passed, and the help then shows whatever URI the created
		// store reports.
		dataStore = MiribexConnectionFactory.createDataStore(registryAddresses,
				dataStoreURI == null ? null : new DataStoreURI(dataStoreURI), replicas, replicas * 2, true);
		keyValueStore = MiribexConnectionFactory.createKeyValueStore(registryAddresses, replicas);

		String help = "\n";
		help += "Miribex Console Client: Version " + Attributes.getVersion() + "  Started " + new Date() + "\n";
		help += "Registries:      " + Arrays.toString(registryAddresses) + "\n";
		help += "Data Store URI:  '" + dataStore.getStoreURI() + "'\n";
		help += "Replicas:        " + replicas + "\n";
		help += "\n";
		help += "Commands:\n";
		for (String[] c : COMMANDS) {
			// The quoted usage is padded to 42 columns so that the descriptions line up in one
			// column.
			help += String.format("         %-42s %s\n", "'" + c[0] + "'", c[1]);
		}
		help += String.format("         %-42s %s\n", "'status' or '?' or 'help'", "print this message");
		help += String.format("         %-42s %s\n", "'shutdown'", "close the stores and exit");
		help += "References are hex (0x...) or decimal. Times are milliseconds (decimal or hex 0x...),\n";
		help += "yyyy-MM-dd[-HH-mm-ss], 'now', or 'now-<ms>', 'now+<ms>', '-<ms>', '+<ms>' from now.\n";
		cp.setHelpMessage(help);
		cp.printHelp();

		while (true) {
			try {
				String line = cp.readInputLine();
				cp.println();
				// Only shutdown ignores case; help is matched exactly, except that any line
				// starting with "status" also prints it.
				if (line.equalsIgnoreCase("shutdown")) {
					cp.println(new Date() + " Closing Data/KeyValue Stores");
					// Each close failure is swallowed so that the other store is still closed and
					// the client still exits with code 0.
					try {
						dataStore.close();
					} catch (Exception e) {
					}
					try {
						keyValueStore.close();
					} catch (Exception e) {
					}
					cp.println(new Date() + " Miribex Console Client Closed");
					System.exit(0);
				} else if (line.equals("?") || line.startsWith("status") || line.equals("help")) {
					cp.printHelp();
				} else if (line.length() > 0) {
					command(line);
				}
			} catch (Exception e) {
				cp.println("ERROR: " + e);
			}
			cp.println();
		}
	}

	private static void command(String line) throws Exception {
		String c = line.split("\\s+", 2)[0];
		String usage = null;
		for (String[] u : COMMANDS) {
			// The match is on the first word of the usage and is case-sensitive, so "Store" falls
			// through to the help.
			if (u[0].split(" ")[0].equals(c)) usage = u[0];
		}
		if (usage == null) {
			cp.printHelp();
			cp.println("Command '" + line + "' not understood");
			return;
		}
		// The last parameter takes the rest of the line, so a file name may hold spaces.
		int params = usage.split(" ").length - 1;
		String[] w = line.split("\\s+", params + 1);
		// The required count is the number of '<' in the usage: "set <key> <reference> [time]
		// [storeURI]" needs 2, so "set k" prints the usage.
		if (w.length - 1 < usage.length() - usage.replace("<", "").length()) {
			cp.println("Usage: " + usage);
			return;
		}
		// For listKeys w[1] is the from time rather than a key, and key goes unused there.
		String key = w.length > 1 ? w[1] : null;

		if (c.equals("store")) {
			byte[] data = Files.readAllBytes(new File(w[1]).toPath());
			long reference = dataStore.storeData(data, 0, data.length);
			cp.println("Stored " + data.length + " bytes of '" + w[1] + "' as reference 0x" + Long.toHexString(reference));
		} else if (c.equals("retrieve")) {
			long reference = WebAccessServer.parseDataReference(w[1], 0);
			byte[] data = dataStore.readData(reference);
			if (data == null) {
				cp.println("Reference 0x" + Long.toHexString(reference) + " not found");
				return;
			}
			Files.write(new File(w[2]).toPath(), data);
			cp.println("Wrote " + data.length + " bytes of reference 0x" + Long.toHexString(reference) + " to '" + w[2] + "'");
		} else if (c.equals("set")) {
			long time = WebAccessServer.parseTimeFromWebParam(w.length > 3 ? w[3] : null);
			long ref = WebAccessServer.parseDataReference(w[2], 0);
			DataStoreURI uri = w.length > 4 ? new DataStoreURI(w[4]) : dataStore.getStoreURI();
			// The time printed is the one setValue returns, not the parsed one.
			long nanoTime = keyValueStore.setValue(key, WebAccessServer.toNanos(time), uri, ref);
			cp.println("Set " + toString(new KeyValue(key, nanoTime, uri, ref)));
		} else if (c.equals("get")) {
			long asAt = WebAccessServer.parseTimeFromWebParam(w.length > 2 ? w[2] : null);
			// An upper bound of asAt + 1 lets a value set exactly at asAt be found, matching the
			// "at or before" message.
			KeyValue kv = keyValueStore.getValueBefore(key, 0, WebAccessServer.toNanos(asAt + 1));
			cp.println(kv == null ? "No value of '" + key + "' at or before " + AbstractKeyValueStore.nanoDate(WebAccessServer.toNanos(asAt)) : toString(kv));
		} else if (c.equals("list")) {
			int n = w.length;
			// A trailing desc is dropped from the word count: "list k 5 desc" gives n = 3, so from
			// is 5 and to keeps its default.
			boolean ascending = !(n > 2 && w[n - 1].matches("desc|descending"));
			if (!ascending) n--;
			long from = WebAccessServer.parseTimeFromWebParam(n > 2 ? w[2] : null, 0);
			long to = WebAccessServer.parseTimeFromWebParam(n > 3 ? w[3] : null, Long.MAX_VALUE);
			print(keyValueStore.getKeyValues(key, ascending, WebAccessServer.toNanos(from), WebAccessServer.toNanos(to)), Integer.MAX_VALUE);
		} else if (c.equals("listKeys")) {
			long from = WebAccessServer.parseTimeFromWebParam(w.length > 1 ? w[1] : null, 0);
			long to = WebAccessServer.parseTimeFromWebParam(w.length > 2 ? w[2] : null, Long.MAX_VALUE);
			KeyIterator iterator = keyValueStore.getKeys(WebAccessServer.toNanos(from), WebAccessServer.toNanos(to));
			int count = 0;
			for (String k; (k = iterator.next()) != null; count++) {
				cp.println("'" + k + "'");
			}
			cp.println(count + " keys");
		} else if (c.equals("latest")) {
			long endTime = WebAccessServer.parseTimeFromWebParam(w.length > 2 ? w[2] : null);
			// The clamp keeps endTime + 1 below from overflowing when endTime is Long.MAX_VALUE.
			endTime = Math.min(endTime, Long.MAX_VALUE - 1);
			int number = 1;
			try {
				// A missing w[3] or a non-number leaves number at 1; a negative number makes print
				// show no values.
				number = Math.min(Integer.parseInt(w[3]), 1000);
			} catch (Exception e) {
			}
			// The values come newest first from time 0 through endTime, and print stops after
			// number of them.
			print(keyValueStore.getKeyValues(key, false, 0, WebAccessServer.toNanos(endTime + 1)), number);
		} else if (c.equals("commit")) {
			long commitTime = keyValueStore.getGlobalCommitTime();
			cp.println("Commit time " + commitTime + " (" + AbstractKeyValueStore.nanoDate(commitTime) + ")");
		}
	}

	private static void print(ConstantKeyValueIterator iterator, int number) throws Exception {
		int count = 0;
		// The limit is tested before next(), so the iterator is never advanced past the last value
		// printed.
		for (KeyValue kv; count < number && (kv = iterator.next()) != null; count++) {
			cp.println(toString(kv));
		}
		cp.println(count + " values");
	}

	private static String toString(KeyValue kv) {
		return "'" + kv.key + "' time " + kv.nanoTime + " (" + AbstractKeyValueStore.nanoDate(kv.nanoTime) + ") reference 0x"
				+ Long.toHexString(kv.reference) + " dsURI '" + kv.storeURI + "'";
	}
}
