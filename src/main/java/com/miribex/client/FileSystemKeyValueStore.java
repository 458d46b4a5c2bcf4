/*
 * Presents a directory tree as a key-value store. Each regular file under the root becomes a key,
 * which is its path relative to the root with forward slashes. Its value's time comes from the
 * file's modification time, and its data pointer resolves to that file. Data calls go to the inner
 * DataStoreImpl. Its dataCache maps each pointer either to a File, read when needed, or to a Long
 * pointer into memoryStore for bytes stored through the API. reverseCache maps memory pointers
 * back to outer pointers for de-duplication. updateFromRoot and flushKeyDataToFile lock
 * dataStoreImpl, the same monitor as its synchronized methods.
 */
package com.miribex.client;

import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyValue;
import com.miribex.util.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class FileSystemKeyValueStore extends MemoryKeyValueStore implements DataStore {
	
	/**
	 * 64 MiB, which is 67108864 bytes; larger files are not taken into the store.
	 */
	public static final int DEFAULT_MAX_SIZE=64*1024*1024;
	
	private File rootDir;
	private String rootPrefix;
	private DataStoreImpl dataStoreImpl;
	private HashMap dataCache;
	private HashMap reverseCache;  // Reverse cache for deduplication
	private MemoryDataStore memoryStore; // Used as an inner store for the DataStoreImpl
		
	public FileSystemKeyValueStore(File rootDir) throws IOException {
		this(new DataStoreURI(rootDir.toURI().toString()),rootDir,DEFAULT_MAX_SIZE);
	}
	
	public FileSystemKeyValueStore(DataStoreURI storeURI, File rootDir) throws IOException {
		this(storeURI,rootDir,DEFAULT_MAX_SIZE);
	}
	
	public FileSystemKeyValueStore(File rootDir, int maxDataSize) throws IOException {
		this(new DataStoreURI(rootDir.toURI().toString()),rootDir,maxDataSize);
	}
	
	public FileSystemKeyValueStore(DataStoreURI storeURI, File rootDir, int maxDataSize) throws IOException {
		super();
		dataStoreImpl=new DataStoreImpl(maxDataSize,storeURI);
		// The canonical root is used both for cutting key prefixes in getKeyFor and for the
		// containment check in flushKeyDataToFile.
		this.rootDir=rootDir.getCanonicalFile();
		if (!this.rootDir.isDirectory()) throw new IOException("File system key value store needs a directory as a root");
		rootPrefix=this.rootDir.getAbsolutePath();
		dataCache=new HashMap();
		reverseCache=new HashMap();
		memoryStore=new MemoryDataStore(storeURI,Integer.MAX_VALUE);
		// The whole tree is scanned during construction, so existing files have keys as soon as
		// the store exists.
		updateFromRoot();
	}
	
	public File getRootDir() {
		return rootDir;
	}
	
	public void updateFromRoot() throws IOException {
		synchronized (dataStoreImpl) {
			updateFile(rootDir);
		}
	}
	
	/**
	 * Cuts off the root prefix by its length alone, so f is expected to lie under the root.
	 * Example: root /data and file /data/a/b.txt give /a/b.txt. On Windows, C:\data\a\b.txt
	 * becomes /a/b.txt. Runs of slashes collapse to one, and the root itself gives /.
	 */
	public String getKeyFor(File f) throws IOException {
		f=f.getCanonicalFile();
		String s=f.getAbsolutePath().substring(rootPrefix.length()).replace("\\", "/"); 
		while (true) {
			 String s2=s.replace("//", "/");
			 if (s2.equals(s)) break; else s=s2;
		}
		if (!s.startsWith("/")) s="/"+s;
		return s;
	}
	
	/**
	 * For a file, a new pointer is made only when the key has no value yet or the file is newer
	 * than that value. The pointer is dataCache.size()+1, and since entries are never removed,
	 * pointers count up 1, 2, 3 in a numbering shared with storeData. A file over the size limit
	 * is skipped if it never had a value. Otherwise the thrown exception is caught, and the key
	 * gets a null value with pointer 0 at the current time. Any other failure does the same.
	 */
	public void updateFile(File f) throws IOException {
		if (!f.isDirectory()) {
			// may not succeed if an IOException occurs (e.g. creating DataStore data (inside lock) or reading file data)
			String k=getKeyFor(f);
			KeyValue onv=getValueBefore(k, 0, Long.MAX_VALUE);
			try {
				long lm=f.lastModified();
				if ((onv==null)||(toNanos(lm)>onv.nanoTime)) {
					if (f.length()<=dataStoreImpl.getMaxDataSize()) {
						long dp=dataCache.size()+1;
						dataCache.put(dp, f);
						setValue(k, toNanos(lm), dataStoreImpl.getStoreURI(), dp);
					} else {
						if (onv==null) {
							return; // Nothing to do
						} else throw new IOException("Now too big - treat as deleted");
					}
				}
			} catch (Exception ex) {
				setValue(k,nowNanos(),dataStoreImpl.getStoreURI(), 0); // Set null KeyValue on failure
			}	
		} else {
			File[] fs=f.listFiles();
			// null for a directory that cannot be read, which is then skipped
			if (fs==null) return;
			for (int i=0; i<fs.length; i++) updateFile(fs[i]);
		}
	}
	
	/**
	 * Writes a KeyValue data file to the directory structure
	 * @return true if a file was written, false if there was no data for the specified key
	 */
	
	public boolean flushKeyDataToFile(String key) throws IOException {
		synchronized (dataStoreImpl) {
			// The key written to disk is the one stored in the returned value, not the argument.
			KeyValue kv=getValueBefore(key,0L,Long.MAX_VALUE);
			if ((kv==null)||kv.isNull()) return false;
			key=kv.key;
			byte[] data=readData(kv.reference);
			File f=new File(rootDir,key).getCanonicalFile();
			// Rejects the root itself and any key that resolves outside the root after
			// canonicalisation, for example /../x.
			if (f.equals(rootDir)||!f.toPath().startsWith(rootDir.toPath())) {
				throw new IOException("Key does not resolve to a file within the root directory: "+key);
			}
			f.getParentFile().mkdirs(); // ensure ancestor directories exist
			// An existing file is overwritten with the value's bytes.
			f.createNewFile();
			FileOutputStream out=new FileOutputStream(f);
			out.write(data);
			out.close();
			return true;
		}
	}

	class DataStoreImpl extends AbstractDataStore {
	
		DataStoreImpl(int maxDataSize,DataStoreURI storeURI) {
			super(maxDataSize, storeURI);
		}
		
		/**
		 * Returns -1 for an unknown pointer. A file's length fits in an int because updateFile
		 * only admits files within the size limit.
		 */
		@Override
		public synchronized int getDataSize(long dp) throws IOException {
			Object o=dataCache.get(dp);
			if (o==null) return -1;
			if (o instanceof File) {
				return (int)((File)o).length();
			} else {
				return memoryStore.getDataSize((Long)o);
			}
		}

		@Override
		public synchronized int readData(long dp, byte[] buff, int pos) throws IOException {
			Object o=dataCache.get(dp);
			if (o==null) throw new IOException("Unknown data reference: "+dp);
			if (o instanceof Long) {
				return memoryStore.readData(((Long) o).longValue(), buff, pos);
			} else if (o instanceof File) {
				// try and load the file
				byte[] b=ResourceUtils.loadFile((File) o);
				if (b.length>buff.length-pos) throw new IOException("Buffer too small for content");
				System.arraycopy(b, 0, buff, pos, b.length);
				return b.length;
			} else throw new IOException();	
		}

		@Override
		public synchronized long lookupData(byte[] buff, int pos, int len) throws IOException {
			long mdp=memoryStore.lookupData(buff, pos, len);
			if (mdp<=0) return 0;
			Long r=(Long)reverseCache.get(mdp);
			if (r==null) return 0;
			return r.longValue();
		}

		/**
		 * When the memory store returns a pointer that reverseCache already holds, the existing
		 * outer pointer is returned, and no new entry is made.
		 */
		@Override
		public synchronized long storeData(byte[] buff, int pos, int len) throws IOException {
			Long mdp=memoryStore.storeData(buff, pos, len);
			// maintain a reverse hash map for de-duplication
			Long rl=(Long)reverseCache.get(mdp);
			if (rl!=null) return rl.longValue(); // data already exists in the map so return the data pointer          
			// otherwise store the new data and add it into the hash map
			if (dataCache.size()>=Integer.MAX_VALUE) {
				throw new IOException("No space left in store - data reference bits exhausted");
			}
			rl=Long.valueOf(dataCache.size()+1);
			dataCache.put(rl,mdp);
			reverseCache.put(mdp,rl);
			return rl.longValue();
		}

		@Override
		public void flush() throws IOException {
			// No-op for this store
		}
	}
	
	@Override
	public int getDataSize(long dp) throws IOException {
		return dataStoreImpl.getDataSize(dp);
	}

	@Override
	public int readData(long dp, byte[] buff, int pos) throws IOException {
		return dataStoreImpl.readData(dp, buff, pos);
	}

	@Override
	public long storeData(byte[] buff, int pos, int len) throws IOException {
		return dataStoreImpl.storeData(buff, pos, len);
	}

	@Override
	public long lookupData(byte[] buff, int pos, int len) throws IOException {
		return dataStoreImpl.lookupData(buff, pos, len);
	}

	@Override
	public int[] getDataSizes(long[] dps) throws IOException {
		return dataStoreImpl.getDataSizes(dps);
	}

	@Override
	public int[] readData(long[] dps, byte[][] buffs, int[] positions) throws IOException {
		return dataStoreImpl.readData(dps, buffs, positions);
	}

	@Override
	public byte[] readData(long dp) throws IOException {
		return dataStoreImpl.readData(dp);
	}

	@Override
	public byte[][] readData(long[] dps) throws IOException {
		return dataStoreImpl.readData(dps);
	}

	@Override
	public long storeData(byte[] buff) throws IOException {
		return dataStoreImpl.storeData(buff);
	}

	@Override
	public long[] storeData(byte[][] buffs, int[] positions, int[] lengths) throws IOException {
		return dataStoreImpl.storeData(buffs, positions, lengths);
	}

	@Override
	public long[] storeData(byte[][] buffs) throws IOException {
		return dataStoreImpl.storeData(buffs);
	}

	@Override
	public long[] lookupData(byte[][] buffs, int[] positions, int[] lengths) throws IOException {
		return dataStoreImpl.lookupData(buffs, positions, lengths);

	}

	@Override
	public long[] lookupData(byte[][] buffs) throws IOException {
		return dataStoreImpl.lookupData(buffs);
	}

	@Override
	public long lookupData(byte[] buff) throws IOException {
		return dataStoreImpl.lookupData(buff);
	}

	@Override
	public int getMaxDataSize() throws IOException {
		return dataStoreImpl.getMaxDataSize();
	}

	@Override
	public DataStoreURI getStoreURI() {
		return dataStoreImpl.getStoreURI();
	}

	/**
	 * Nothing to do here: files change only through flushKeyDataToFile, and stored data stays in
	 * memoryStore.
	 */
	@Override
	public void close() throws IOException {
		// Do nothing
	}

	@Override
	public void flush() throws IOException {
		// Do nothing
	}
	
	@Override
	public long lookupData(ByteBuffer buff) throws IOException {
		return dataStoreImpl.lookupData(buff);
	}

	@Override
	public long[] lookupData(ByteBuffer[] buffs) throws IOException {
		return dataStoreImpl.lookupData(buffs);
	}

	@Override
	public long storeData(ByteBuffer buff) throws IOException {
		return dataStoreImpl.storeData(buff);
	}

	@Override
	public long[] storeData(ByteBuffer[] buffs) throws IOException {
		return dataStoreImpl.storeData(buffs);
	}

	@Override
	public int readData(long dp, ByteBuffer buff) throws IOException {
		return dataStoreImpl.readData(dp, buff);
	}

	@Override
	public int[] readData(long[] dps, ByteBuffer[] buffs) throws IOException {
		return dataStoreImpl.readData(dps, buffs);
	}

}
