/*
 * Keeps each stored block as its own file in one directory, named by the unsigned hex form of the
 * first long of its MD5 hash. Two in-memory maps keyed by that long give each block's size and
 * file. The constructor rebuilds both maps from the directory, storeData adds to them, and the
 * lookups consult only the maps.
 */
package com.miribex.server;

import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;
import com.miribex.util.ReferenceTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/**
 * implements a primitive disk based DataStore, simply using a directory and
 * naming the files as their cryptographic reference values.
 */
public class SimpleDirectoryDataStore implements DataStore {
    private final File dir;
    private final DataStoreURI uri;
    
    /**
     * Both maps use Long keys; dataSizes holds Integer sizes and fileIndex holds File values.
     */
    private final HashMap dataSizes;
    private final HashMap fileIndex;
   
    
    public SimpleDirectoryDataStore(File directory) {
        dir = directory;
        dir.mkdirs();
        dataSizes = new HashMap();
        fileIndex = new HashMap();
        uri = new DataStoreURI(dir.getName());
        
        File[] files = dir.listFiles();
        for (int i=0; i<files.length;i++) {
            if (!files[i].isFile()) continue;
            String fileName = files[i].getName();
            if (!fileName.endsWith(".sfs")) continue;
            
            try {
                // Strips the four-character ".sfs" suffix and parses the rest as unsigned hex,
                // reversing Long.toHexString in storeData, so "ffffffffffffffff.sfs" maps back to
                // reference -1; names that fail to parse are printed and skipped.
                long fileID = Long.parseUnsignedLong(fileName.substring(0,fileName.length()-4),16);
                int dataSize = (int) files[i].length();

                dataSizes.put(fileID, dataSize);
                fileIndex.put(fileID, files[i]);
            } catch (Exception e){e.printStackTrace();};
        }
    }
    
    @Override
    public DataStoreURI getStoreURI() {
        return uri;
    }
    
    @Override
    public int getMaxDataSize() throws IOException{
        return Integer.MAX_VALUE ;
    }
            
    @Override
    public synchronized int getDataSize(long internalRef) throws IOException {
        Integer size = (Integer)dataSizes.get(internalRef);
        if (size == null) return -1;
        return size;
    }

    @Override
    public synchronized byte[] readData(long internalRef) throws IOException {
        File indexedFile = (File) fileIndex.get(internalRef);
        if (indexedFile == null) return null;
        return Files.readAllBytes(indexedFile.toPath());
    }

    @Override
    public synchronized long storeData(byte[] data, int offset, int length) throws IOException {
        // The hash covers only the given slice, so equal bytes give the same reference whatever
        // array holds them.
        long hash[] = ReferenceTools.generateMD5(data, offset, length);
        
        // Copies the slice out so that Files.write writes exactly length bytes.
        if (offset != 0 || data.length != length) {
            byte[] newData = new byte[length];
            System.arraycopy(data, offset, newData, 0, length);
            data = newData;
        }
        
        File dataFile = new File(dir,Long.toHexString(hash[0])+".sfs");
        File temp = new File(dir,Long.toHexString(hash[0])+".sft");
        // Written to the temp file first, so a write cut short never leaves a truncated data file
        Files.write(temp.toPath(), data);
        // Storing identical data again replaces the existing file with the same bytes.
        Files.move(temp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        
        dataSizes.put(hash[0], data.length);
        fileIndex.put(hash[0], dataFile);
        
        return hash[0];
    }

    @Override
    public synchronized long lookupData(byte[] data, int offset, int length) throws IOException {
        long hash[] = ReferenceTools.generateMD5(data, offset, length);
        
        Integer size = (Integer) dataSizes.get(hash[0]);
        // A match rests on hash[0] alone; no file contents are compared.
        if (size == null) return -1;

        return hash[0];
    }

    @Override
    public void flush() {;}
    
    @Override
    public void close() {;}
    
}
