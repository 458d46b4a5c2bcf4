/*
 * Benchmarks a replicated data store. main reads settings, connects to the distributed registries,
 * waits for nodes, then starts tester threads that share one store and repeatedly write and/or
 * read batches of random buffers. Testers add their byte, time and operation counts to static
 * totals under the class lock. main wakes about once a second under the same lock to print
 * per-interval and smoothed throughput. The process ends through System.exit, from main or from
 * the first tester that finishes its rounds.
 */
package com.miribex.test;

import com.miribex.client.DistributedTabletStore;
import com.miribex.client.TabletDataStore;
import com.miribex.client.TabletStore;
import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;
import com.miribex.util.ConfigHandler;
import com.miribex.util.ResourceUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Random;

public class DataStoreTest implements Runnable {

  static int size;
  static int countLimit = 1000;
  static int testerCount;
	static int replicas;
	static boolean modifyBuffers;
	static boolean readTest;
	static boolean writeTest;
	static boolean verbose;
	static boolean verify;

	static long totalRead;
	static long totalWritten;
	static long totalTime;
	static long totalOps;

	int id;
  DataStore ds;
  static Random random = new Random();
	static long totalVerified = 0;
	static TabletStore tabletStore;
  static volatile int threadsRunning = 0;

  DataStoreTest(int id, DataStore ds) {
    this.id = id;
    this.ds = ds;
  }

  public void runTest() throws Exception {

    // A tester given no store builds its own from the shared tablet store; main always passes one
    // in.
    if (ds == null) {
      ds = new TabletDataStore(tabletStore, new DataStoreURI("TestDS"), replicas, replicas, false);
    }

    // Staggers tester starts by 200 ms plus 0 to testerCount*100-1 ms, so the testers do not all
    // hit the store at once.
    long sleep = 200 + random.nextInt(testerCount * 100);
    try {
      Thread.sleep(sleep);
    }
    catch (Exception e) {
    }

    ++threadsRunning;
    long time = System.currentTimeMillis();
    Random random = new Random();
    byte[] b = new byte[size];
    // Buffer count targets about 8 MB per batch, with at least 1 and at most 200. Size 65536 gives
    // 128 buffers, 16384 would give 512 and is capped to 200, and sizes over 8 MB give 1.
    byte[][] data = new byte[Math.min(200, Math.max(1, 8388608 / size))][size];
    long[] refs = new long[data.length];
    for (int j = 0; j < countLimit; ++j) {
      if (j == 0) {
        for (int i = 0; i < data.length; ++i) {
          byte[] d = data[i];
          random.nextBytes(d);
        }
      }
      else if (modifyBuffers) {
        for (int i = 0; i < data.length; ++i) {
          byte[] d = data[i];
          // Bumping one byte per buffer each round, at position j % size, makes each round's data
          // differ from the stored copy.
          d[j % size]++;
        }
      }

			// A write round runs whenever writes are tested. It also runs on the first round of a
			// read-only test, so there are references to read, and whenever buffers were changed,
			// so reads check against the new contents.
			if (writeTest || (readTest && j == 0) || modifyBuffers) {
				long now = System.currentTimeMillis();
				int opsCompleted = data.length;
				refs = new long[data.length];
				for (int i = 0; i < data.length; ++i) {
					byte[] d = data[i];
					long ref = ds.storeData(d);
					refs[i] = ref;
				}
				long end = System.currentTimeMillis();
				// Totals are updated under the class lock, the same monitor main waits on.
				synchronized (DataStoreTest.class) {
					totalWritten += data.length * size;
					totalTime += end - now;
					totalOps += opsCompleted;
				}
				// This batch's size in whole MB by integer division, e.g. 128 buffers of 64 KB
				// give 8.
				long mbWritten = data.length * size / (1024 * 1024);
				double speed = 1000L * data.length * size / (end - now) / (1024.0 * 1024.0);
				if (verbose) {
					System.out.println("Client " + id + ": " + j + " of " + countLimit + "  Stored " + data.length + " (total " + mbWritten + " MB)  at  " +
																String.format("%3.2f", speed) + " MB/sec");
				}
			}

      if (readTest) {
        long now = System.currentTimeMillis();
        long bytesVerified = 0;
        int opsCompleted = refs.length;
        // All references are read in one batch call. Verification indexes results by the same
        // position as refs and data.
        byte[][] dd = ds.readData(refs);
        // A null result is only reported, while a wrong length or any differing byte ends this
        // tester with an IOException.
        if (verify) {
          for (int i = 0; i < data.length; ++i) {
            if (dd[i] == null) {
              System.out.println("READ FAILED for reference " + refs[i]);
            }
            else if (dd[i].length != size) {
              throw new IOException("Incorrect data length " + dd[i].length + " != " + size);
            }
            byte[] d = data[i];
            byte[] d1 = dd[i];
            for (int k = 0; k < size; ++k) {
              if (d[k] != d1[k]) {
                throw new IOException("Incorrect byte value");
              }
              ++bytesVerified;
            }
          }
        }
        long end = System.currentTimeMillis();
        synchronized (DataStoreTest.class) {
          totalRead += data.length * size;
          totalTime += end - now;
          totalVerified += bytesVerified;
          totalOps += opsCompleted;
        }
        long mbRead = data.length * size / (1024 * 1024);
        double speed = 1000L * data.length * size / (end - now) / (1024.0 * 1024.0);
        if (verbose) {
          System.out.println("Client " + id + ": " + j + " of " + countLimit + "  Read " + data.length + " (total " + mbRead + " MB)  at  " +
                  String.format(
                          "%3.2f",
                          speed) + " MB/sec (verified " + totalVerified + " bytes)");
        }
      }
    }
    // Exiting here ends the whole process, including main's report loop and any other testers, as
    // soon as this tester completes countLimit rounds.
    System.exit(0);
  }

  public void run() {
    try {
      runTest();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      // Runs even when runTest throws, so the thread count printed by main drops for failed
      // testers.
      --threadsRunning;
    }
  }

  /**
   * Stores a short string with a random hex suffix, prints its reference and the text read back,
   * and repeats every second without end.
   */
  private static void simpleTest() throws Exception {
    Random random = new Random();
    DataStore ds = null;
    ds = new TabletDataStore(tabletStore, new DataStoreURI("TestDS"), 2, 2, false);
    long i = 0;
    while (true) {
      long ref = ds.storeData(ResourceUtils.getBytes(("Hello there!!!    " + Integer.toHexString(random.nextInt()))));
      System.out.println("Ref = " + Long.toHexString(ref));
      byte[] b = ds.readData(ref);
      String bs = ResourceUtils.createString(b);
      System.out.println(bs);
      try {
        Thread.sleep(1000);
      }
      catch (Exception e) {
      }
      ++i;
    }
  }

  public static void main(String[] args) throws Exception {

    ConfigHandler config = ConfigHandler.buildConfigFromArgs("DataStoreTest", args);

    InetSocketAddress[] registries =
	    config.getIPAddresses("distributedRegistryAddresses",
	                          DistributedTabletStore.DEFAULT_PORT);
    System.out.println("Contacting registries");
    for(int i = 0; i < registries.length; ++i) {
	    System.out.println("  Reg " + i +  "  at  " + registries[i]);
    }

    replicas = config.getInt("replicas", 1);
    DistributedTabletStore ts = new DistributedTabletStore(registries, replicas);
    ts.waitForNodes(replicas, 90000);

    tabletStore = ts;
    DataStore ds = new TabletDataStore(tabletStore, new DataStoreURI("TestDS"), replicas, replicas, false);

		modifyBuffers = config.getBoolean("modifyBuffers", true);
		readTest = config.getBoolean("readTest", false);
		writeTest = config.getBoolean("writeTest", false);
		verbose = config.getBoolean("verbose", false);
		verify = config.getBoolean("verify", false);
    size = config.getInt("size", 64 * 1024);
    testerCount = config.getInt("count", 1);

		// At least one of readTest or writeTest must be set. modifyBuffers defaults to true, so by
		// default every round rewrites the buffers.
		if (!readTest && !writeTest) {
			throw new IOException("Test (read/write) not specified");
		}
    System.out.println("Test starting - ModifyBuffers " + modifyBuffers + "  Count " + testerCount + ":  block size " + 
				size + "  VERIFY_READ_DATA=" + verify);

    totalWritten = 0;
    totalRead = 0;
    for (int i = 0; i < testerCount; ++i) {
      Thread t = new Thread(new DataStoreTest(i, ds));
      t.start();
    }

    long start = System.currentTimeMillis();
    long lastRead = 0;
    long lastWritten = 0;
    long lastOps = 0;
    long lastTime = start;
    double smoothing = .1;
    double totalAvgRead = 0;
    double totalAvgWrite = 0;
    double totalAvgOps = 0;

    // wait(1000) releases the class lock, letting testers update the totals, and returns after
    // about a second or on a notify.
    synchronized (DataStoreTest.class) {
      while (testerCount > 0) {
        DataStoreTest.class.wait(1000);
        long now = System.currentTimeMillis();
        long deltaRead = totalRead - lastRead;
        long deltaWritten = totalWritten - lastWritten;
        long deltaOps = totalOps - lastOps;
        // Rates cover only the last interval, so 16 MB read over 1000 ms gives 16 MB/sec.
        double rb = (double)deltaRead * 1000.0 / ((double)now - (double)lastTime) / (1024.0 * 1024.0);
        double wb = (double)deltaWritten * 1000.0 / ((double)now - (double)lastTime) / (1024.0 * 1024.0);
        double ops = (double)deltaOps * 1000.0 / ((double)now - (double)lastTime);
        // Exponential smoothing weights the newest interval by 0.1, starting from 0, so a steady
        // 10 MB/sec shows 1, then 1.9, then 2.71.
        totalAvgRead = rb * smoothing + (1.0 - smoothing) * totalAvgRead;
        totalAvgWrite = wb * smoothing + (1.0- smoothing) * totalAvgWrite;
        totalAvgOps = ops * smoothing + (1.0 - smoothing) * totalAvgOps;
        System.out.println(new Date() + "  Read " + String.format(
                "%3.2f",
                rb) + " MB/sec  Write " + String.format("%3.2f", wb) + " MB/sec  " + String.format("%3.2f",
                                                                                                   ops) + " Ops/sec   (Threads " + threadsRunning + " of " + testerCount + ")");
        System.out.println("        Ave Read " + String.format("%3.2f", totalAvgRead) + " MB/sec   Ave Write " +
                                String.format("%3.2f", totalAvgWrite) + " MB/sec  Ave Ops " + String.format("%3.2f", totalAvgOps) + "\n");

        lastTime = now;
        lastRead = totalRead;
        lastWritten = totalWritten;
        lastOps = totalOps;
      }
    }
    System.exit(0);
  }
}
