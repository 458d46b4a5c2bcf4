package com.miribex.server;

import com.miribex.store.DataBlockStore;
import com.miribex.store.DataStoreURI;
import com.miribex.util.ReferenceTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/**
 * Simple directory based Data Block Store
 */
public class SimpleDirectoryDataBlockStore implements DataBlockStore {

	// Storage directory
	private final File dir;
	
	// URI to identify this store
	private final DataStoreURI uri;
	
	// Map of data references to data block sizes
	private final HashMap dataSizes;
	
	// Map of data references to file references
	private final HashMap fileIndex;
	
	/**
	 * Create a Simple directory data block store
	 * 
	 * @param dir
	 */
	public SimpleDirectoryDataBlockStore (File dir) {
		// The directory is created if absent, so an empty store starts with no blocks.
		this.dir=dir;
		dir.mkdirs();
		dataSizes=new HashMap();
		fileIndex=new HashMap();
		
		// Reference files in the specified directory, and calculate data reference blocks
		uri=new DataStoreURI(dir.getName());
		File[] files=dir.listFiles();
		for (int i=0; i<files.length; i++) {
			if (files[i].isFile()) {
				String name=files[i].getName();
				if (name.endsWith(".sfs")) {
					try {
						// The name without its four-character ".sfs" suffix is the reference in
						// hex; "1a.sfs" gives 26. Names that fail to parse are skipped by the
						// catch below.
						long ref=Long.parseUnsignedLong(name.substring(0,name.length()-4),16);
						int size=(int) files[i].length();
						dataSizes.put(ref,size);
						fileIndex.put(ref,files[i]);
					} catch (Exception e) {
						// Skip non-standard files
						e.printStackTrace();
					}
				}	
			}
		}
	}


	@Override
	public DataStoreURI getStoreURI() {
		return uri;
	}

	@Override
	public int getMaxBlockSize() {
		return Integer.MAX_VALUE;
	}

	@Override
	public synchronized int getBlockSize(long dataReference) throws IOException {
		Integer val=(Integer) dataSizes.get(dataReference);
		// -1 means no block is known for this reference.
		if (val==null) return -1;
		return val;
	}

	@Override
	public synchronized int readDataBlock(long dataReference, byte[] buffer, int offset, int length) throws IOException {
		File file=(File) fileIndex.get(dataReference);
		if (file==null) return -1;
		byte[] raw=Files.readAllBytes(file.toPath());
		// Copies the smallest of the file length, the space after offset and the requested length;
		// a 10-byte file, 8-byte buffer, offset 2 and length 100 give 6.
		int toRead=Math.min(raw.length,Math.min(buffer.length-offset,length));
		System.arraycopy(raw, 0, buffer, offset, toRead);
		return toRead;
	}

	@Override
	public synchronized long storeDataBlock(byte[] buffer, int offset, int length) throws IOException {
		long[] md5=ReferenceTools.generateMD5(buffer,offset,length);
		// Files.write writes the whole array, so a slice is copied into an exact-length array
		// first.
		if (offset!=0||(buffer.length!=length)) {
			byte[] temp=new byte[length];
			System.arraycopy(buffer, offset, temp, 0, length);
			buffer=temp;
		}
		// The reference is the first long of the MD5. Identical content maps to the same file
		// name, and toHexString output parses back through parseUnsignedLong on restart.
		File dataFile=new File(dir,Long.toHexString(md5[0])+".sfs");
		File tempFile=new File(dir,Long.toHexString(md5[0])+".sft");
		// Written to the temp file first, so a write cut short never leaves a truncated data file
		Files.write(tempFile.toPath(), buffer);
		
		Files.move(tempFile.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		
		dataSizes.put(md5[0], buffer.length);
		fileIndex.put(md5[0], dataFile);
		return md5[0];
	}

	@Override
	public synchronized long lookupDataBlock(byte[] buffer, int offset, int length) throws IOException {
		long[] md5=ReferenceTools.generateMD5(buffer,offset,length);
		// Only the in-memory index is checked, not the directory.
		if (dataSizes.get(md5[0])!=null) return md5[0];
		return -1L;
	}

	@Override
	public void close() {
		// Nothing to do
	}

	@Override
	public void flush() {
		// Nothing to do
	}
}
