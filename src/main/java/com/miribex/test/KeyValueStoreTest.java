/*
 * Runs command-line tests against a key-value store built from configured registry addresses. main
 * fills the static keys and refs arrays before it starts any worker thread, because every worker
 * indexes both arrays in step. Each worker writes batches of set tasks forever and adds its
 * completed count to totalWritten while holding the class lock. main then prints the interval and
 * overall write rates. runSimpleKeyTest and runSimpleTest write small sets of values and compare
 * what the store returns against what was written.
 */
package com.miribex.test;

import com.miribex.MiribexConnectionFactory;
import com.miribex.client.DistributedTabletStore;
import com.miribex.server.DistributedRegistry;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueIterator;
import com.miribex.store.KeyValueStore;
import com.miribex.store.SetValueTask;
import com.miribex.util.ConfigHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class KeyValueStoreTest implements Runnable {
	private int hashBin;
	/**
	 * One ref for each entry of keys at the same index, so keys[i] is always written with refs[i].
	 */
	static long[] refs;
	static String[] keys;
	private KeyValueStore kvs;
	/**
	 * Running count of completed set tasks from all threads, updated under the lock on
	 * KeyValueStoreTest.class.
	 */
	static long totalWritten;
	static InetSocketAddress registryAddress;
	static DistributedTabletStore dts;
	
	public KeyValueStoreTest(KeyValueStore kvs){
		this.kvs = kvs;
		this.hashBin = hashBin;
	}

	/**
	 * Each round fixes one timestamp and writes ten batches of 100*keys.length tasks, so with 64
	 * keys a batch holds 6400 tasks and a timestamp covers 64000 tasks.
	 */
	private void runTest() throws Exception {
		DataStoreURI dsURI = new DataStoreURI("Test DS");
		while(true){
		    // The shift leaves the low 20 bits zero, which matches the startTime bounds the query
		    // tests pass to the store.
		    long timestamp = System.currentTimeMillis() << 20;
		    for(int s=0;s<10;s++){
			    SetValueTask[] tasks = new SetValueTask[100*keys.length];
			    for(int t=0;t<tasks.length;t++){
			    	// With t % keys.length the keys repeat in order, so each key appears 100 times
			    	// per batch.
			    	int index = t%keys.length;
			    	tasks[t] = new SetValueTask(keys[index], timestamp, dsURI, refs[index]);
			    }
			    this.kvs.setValues(tasks, 0, tasks.length);
			    // Each task's result is read before the batch is added to totalWritten.
			    for(int t=0;t<tasks.length;t++){
			    	tasks[t].getNanoTimeResult();
			    }
			    synchronized(KeyValueStoreTest.class){
				    KeyValueStoreTest.totalWritten += tasks.length;
			    }
		    }
		}
		
	}
	
	@Override
	public void run(){
	    // An exception is printed and the test restarts, so the thread never ends.
	    while(true){
	    try {
			this.runTest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    }
	}
	
	/**
	 * Writes 16 values under one key in each of three passes, with refs counting up from 0 to 47.
	 * knownValues keeps growing, so the last pass lists 48 values beside whatever getAllValues
	 * returns.
	 */
	private static void runSimpleTest(KeyValueStore kvs) throws IOException {
		String key = "My Test Key";
		SetValueTask[] tasks = new SetValueTask[16];
		DataStoreURI dsURI = new DataStoreURI("TSD");
		long ref = 0;
		long startTime = System.currentTimeMillis() << 20;
		List<KeyValue> knownValues = new ArrayList<KeyValue>();
		for(int i=0;i<3;i++){
			System.out.println("**** ITERATION "+i);
			for(int t=0;t<tasks.length;t++){
				tasks[t] = new SetValueTask(key,0,dsURI,ref++);
			}
			kvs.setValues(tasks, 0, tasks.length);
			for(int t=0;t<tasks.length;t++){
				KeyValue nextValue = tasks[t].getKeyValue();
				knownValues.add(nextValue);
			}
			for(int j=0;j<knownValues.size();j++){
				System.out.println("Known: "+j+"  "+knownValues.get(j));
			}
			KeyValueIterator values = kvs.getAllValues(startTime, Long.MAX_VALUE);
			int j=0;
			while(true){
				KeyValue next = values.next();
				if(next==null){
					break;
				}
				System.out.println("Returned: "+j+"  "+next);
				j++;
			}
		}
	}
	

	/**
	 * The first three passes add 16 random paths each. All ten passes then list keys from
	 * startTime and exit with -1 unless the returned keys match allKeys exactly.
	 */
	private static void runSimpleKeyTest(KeyValueStore kvs) throws IOException {
		DataStoreURI dsURI = new DataStoreURI("TestDS");
		String[] words = {"xna","hello","example","miribex","ollie","petra","quinn","rowan","sasha"};
		Random r = new Random();
		long startTime = System.currentTimeMillis() << 20;
		Set<String> allKeys = new HashSet<String>();
		for(int i=0;i<10;i++){
			System.out.println("**** ITERATION "+i);
			if(i<3){
				String[] tasks = new String[16];
				for(int t=0;t<tasks.length;t++){
					//generate a random key path
					int wordCount = 2+r.nextInt(5);
					StringBuffer key = new StringBuffer();
					for(int w=0;w<wordCount;w++){
						key.append("/"+words[r.nextInt(words.length)]);
					}
					tasks[t] = key.toString();
				}
				System.out.println("Generated keys, adding....");
				for(int t=0;t<tasks.length;t++){
					// The returned value is printed in hex beside startTime so the two can be
					// compared.
					long wrote = kvs.setValue(tasks[t], 0, dsURI, 45);
					allKeys.add(tasks[t]);
					System.out.println(Long.toHexString(wrote)+"   "+Long.toHexString(startTime));
				}
				System.out.println("Added keys");
			}
			// The copy is rebuilt every pass, so the removals below never shrink allKeys.
			Set<String> knownKeys = new HashSet<String>();
			knownKeys.addAll(allKeys);
			long start = System.currentTimeMillis();
			KeyIterator values = kvs.getKeys(startTime, Long.MAX_VALUE);
			long end = System.currentTimeMillis();
			System.out.println(">>>> Took "+(end-start)+" ms");
			System.out.println("Bounds "+Long.toHexString(values.getStartTime())+"    "+Long.toHexString(values.getEndTime()));
			int j=0;
			while(true){
				String next = values.next();
				if(next==null){
					break;
				}
				System.out.println("Returned: "+j+"  "+next);
				// Each matched key is removed from the copy, so a key returned twice fails the
				// check on its second appearance.
				if(!knownKeys.contains(next)){
					System.out.println("Got a key I shouldn't get "+next);
					System.exit(-1);
				} else {
					knownKeys.remove(next);
				}
				j++;
			}
			if(knownKeys.size()>0){
				System.out.println("Didn't find some of the keys I should: "+knownKeys);
				System.exit(-1);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		Random r = new Random();
		
		// Registry addresses come from "distributedRegistryAddresses" with
		// DistributedRegistry.DEFAULT_PORT as the default port, and the store uses the working
		// directory.
		ConfigHandler config= ConfigHandler.buildConfigFromArgs("KeyValueStoreTest", args);
		InetSocketAddress[] dtsRegistries = config.getIPAddresses("distributedRegistryAddresses", DistributedRegistry.DEFAULT_PORT);
		File tsDirectory = new File(System.getProperty("user.dir"));
		KeyValueStore kvs = MiribexConnectionFactory.createKeyValueStore(dtsRegistries, tsDirectory);
		if(true){
			runSimpleKeyTest(kvs);
			System.exit(0);
		}
		DataStoreURI dsURI = new DataStoreURI("TestDS");
		
		String[] words = {"xna","hello","example","miribex","ollie","petra","quinn","rowan","sasha"};
		int stringCount = config.getInt("strings", 64);
		keys = new String[stringCount];
		for(int i=0;i<keys.length;i++){
			//generate a random key path
			int wordCount = 2+r.nextInt(3);
			StringBuffer key = new StringBuffer();
			for(int j=0;j<wordCount;j++){
				key.append("/"+words[r.nextInt(words.length)]);
			}
			keys[i] = key.toString();
		}
		refs = new long[stringCount];
		for(int i=0;i<refs.length;i++){
		    // The shift clears the two low bits before the OR sets the lowest one.
		    refs[i] = Math.abs(r.nextLong()<<2)|1; //random ref with the low bit set
		}
		// Every thread shares the same kvs instance.
		int threadCount = config.getInt("count", 1);
		
		for(int i=0;i<threadCount;i++){
		    (new Thread(new KeyValueStoreTest(kvs))).start();
		}
		
		// A gain of 6400 writes over 500 ms prints 12800.00 Ops/sec, while the total rate divides
		// all writes by the time since startTime.
		long startTime = System.currentTimeMillis();
		long lastCount = 0;
		long lastTime = startTime;
		synchronized(DataStoreTest.class){
		while(threadCount>0){
			long thisTime = System.currentTimeMillis();
			double opsSecond = (double)(totalWritten-lastCount)*1000/(double)(thisTime-lastTime);
			double totalOps = (double)(totalWritten)*1000/(double)(thisTime-startTime);
			    System.out.println(" Write "+String.format("%3.2f",opsSecond)+" Ops/sec"+ "    " +"Total Write "+String.format("%3.2f", totalOps)+" Ops/sec");
			lastCount = totalWritten;
			lastTime = thisTime;
		}}
		System.exit(0);
	}

}
