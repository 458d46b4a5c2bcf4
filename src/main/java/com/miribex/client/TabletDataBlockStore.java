package com.miribex.client;

import com.miribex.store.DataStoreURI;
import com.miribex.util.ReferenceTools;

import java.io.IOException;

/**
 * Data block store implementation using a local tablet store. Optionally, data read from
 * the tablet is checked for consistency.
 *
 *
 */
public class TabletDataBlockStore extends AbstractDataBlockStore {
  /**
   * Tablet store
   */
  protected TabletStore store;
  
  /**
   * If true, check data during retrievals from the tablet store
   */
  protected boolean checkData;
  
  /**
   * Create a new data block store backed by an open tablet store. Retrieved data is checked
   * in this case.
   * 
   * @param store Tablet store
   * @param dsURI Data store URI
   */
  public TabletDataBlockStore(TabletStore store, DataStoreURI dsURI) {
    this(store,dsURI,true);
  }
  
  /**
   * Create a new data block store backed by an open tablet store.
   * 
   * @param store Tablet store
   * @param dsURI Data store URI
   * @param checkData If true, check data during retrievals from the tablet store
   */
  public TabletDataBlockStore(TabletStore store, DataStoreURI dsURI, boolean checkData) {
    // The block size limit is read once from the store. TabletStore returns -1 unless a subclass
    // overrides getMaxEntrySize.
    super(store.getMaxEntrySize(),dsURI);
    this.store=store;
    this.checkData=checkData;
  }
  
  /**
   * Get actual size of a data block
   * 
   * @param dataReference Data block reference
   * @throws IOException If an error occurs while interacting with the data store
   */
  @Override
  public int getBlockSize(long dataReference) throws IOException {
    checkValidDataReference(dataReference);
    return store.getDataSize(dataReference);
  }
  
  /**
   * Read data block 
   * 
   * @param dataReference Data block reference
   * @param buffer Buffer for data block data
   * @param offset Offset within buffer to write data block
   * @param length Length within buffer for data block
   * @return Number of bytes read from data block
   * 
   * @throws IOException If an error occurs while interacting with the data store
   */
  @Override
  public int readDataBlock(long dataReference, byte[] buffer, int offset, int length) throws IOException {
    checkValidDataReference(dataReference);
    
    // length is not passed to store.readData, so the buffer from offset must already hold the
    // whole block.
    if (!checkData)
      return store.readData(dataReference, buffer, offset, null);
    
    long[] md5Buffer=new long[2];
    int result=store.readData(dataReference, buffer, offset, md5Buffer);
    // A zero or negative result means nothing was read, so there is nothing to verify.
    if (result<=0) return result;
    
    // Compares the checksum reported by the store with one computed over the bytes actually read;
    // a mismatch throws IOException.
    TabletStore.checkMD5(md5Buffer, buffer,offset,result);
    return result;
  }
  
  @Override
  public long storeDataBlock(byte[] buffer, int offset, int length) throws IOException {
    long[] md5=ReferenceTools.generateMD5(buffer, offset, length);
    // Passes reference 0 straight to the single-item storeData; the array forms of storeData would
    // skip a 0 reference.
    return store.storeData(0,md5[0],md5[1],buffer,offset,length);
  }
  
  @Override
  public long lookupDataBlock(byte[] buffer, int offset, int length) throws IOException {
    long[] md5=ReferenceTools.generateMD5(buffer, offset, length);    
    return store.lookupData(1, 0, md5[0], md5[1], buffer, offset, length);
  }
  
  /**
   * Sync changes to the underlying data store
   * 
   * @throws IOException If an error occurs while interacting with the data store
   */
  @Override
  public void flush() throws IOException {
    store.flush();
  }
  
  /**
   * Close data block store
   * 
   * @throws IOException If an error occurs while interacting with the data store
   */
  @Override
  public void close() throws IOException {
    // The base class is closed before the tablet store it reads from.
    super.close();
    store.close();
  }
}
