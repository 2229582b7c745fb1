/*
 * Keeps a fixed layout of RMS record stores named by their decimal index, each with a set number
 * of records built from fixed-width fields, and reads and writes those fields as big-endian
 * integers. The static block computes every store's field offsets and record size, and
 * createMissingStores builds any absent store with zeroed records. All access methods share
 * currentStore: between openStore and closeStore they use that one open store, otherwise each call
 * opens and closes the store itself. While a store is held open, callers must pass its own index,
 * because the index then only selects the field layout. Record numbers given to the methods are
 * zero-based and are shifted by one to RMS record ids.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreTable {
  public static int storeCount;
  private static RecordStore currentStore;
  private static final byte[] recordsPerStore = new byte[10];
  private static final byte[] fieldCounts = new byte[10];
  private static final byte[][] fieldSizes = new byte[10][];
  private static final byte[] recordSizes = new byte[10];
  /**
   * Sizes and offsets are bytes, so a record can hold at most 127 bytes.
   */
  private static final byte[][] fieldOffsets = new byte[10][];

  static {
    // storeCount counts these calls, so stores must be defined with consecutive indices from 0.
    defineStore(0,  1, new byte[] {1, 1});
    defineStore(1,  1, new byte[] {1});
    defineStore(2,  4, new byte[] {1});
    defineStore(3,  1, new byte[] {4});
    // Six 4-byte fields give offsets 0, 4, 8, 12, 16 and 20 and a 24-byte record, repeated in ten
    // records.
    defineStore(4, 10, new byte[] {4, 4, 4, 4, 4, 4});
    defineStore(5,  3, new byte[] {1});
    defineStore(6,  3, new byte[] {4});
    defineStore(7,  1, new byte[] {1});
  }
 
  /**
   * Offsets are running sums of the preceding field sizes; for {1, 1} they are 0 and 1, and the
   * record size is 2.
   */
  private static void defineStore(int idx, int recCount, byte[] fieldSz) {
    byte fieldCnt = (byte)fieldSz.length;
    
    fieldCounts[idx] = fieldCnt;
    recordsPerStore[idx] = (byte)recCount;
    fieldSizes[idx] = fieldSz;
    fieldOffsets[idx] = new byte[fieldCnt];
    for (int i = 1; i < fieldCnt; i++) {
      fieldOffsets[idx][i] = (byte)(fieldOffsets[idx][i - 1] + fieldSizes[idx][i - 1]);
    }
    recordSizes[idx] = (byte)(fieldOffsets[idx][fieldCnt - 1] + fieldSizes[idx][fieldCnt - 1]);
    storeCount++;
  }
  
  public static final boolean createMissingStores() {
    boolean createdAnyStore = false;
    // listRecordStores returns null when no stores exist yet, hence the null check below.
    String[] existingStores = RecordStore.listRecordStores();
    
    outer:
    for (int i = 0; i < storeCount; i++) {
      String storeName = Integer.toString(i);
      
      if (existingStores != null) {
        for (int k = existingStores.length - 1; k >= 0; k--) {
          if (storeName.equals(existingStores[k])) {
            continue outer;
          }
        }
      }
      
      // Create the missing store
      createdAnyStore = true;
      // createdAnyStore is set before creation is tried, so true is returned even if this store
      // could not be made.
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore(storeName, true);

        // Add records
        for (int k = 0; k < recordsPerStore[i]; k++) {
          // A new store numbers records from 1 in the order they are added, matching the recIdx +
          // 1 ids used below.
          byte[] rec = new byte[recordSizes[i]];

          rs.addRecord(rec, 0, rec.length);
        }
        rs.closeRecordStore();
      }
      catch (RecordStoreException e) {
        // A store left part-filled is closed and deleted, so that the next start makes it again.
        try {
          if (rs != null)
            rs.closeRecordStore();
        } catch (Exception closeFailed) {}
        try {
          RecordStore.deleteRecordStore(storeName);
        } catch (Exception deleteFailed) {}
      }
    }
    return createdAnyStore;
  }
   
  /**
   * setRecord only replaces records, so the store and all its records must already exist.
   */
  public static final void resetStore(int storeIdx) {
    RecordStore rs = null;

    try {
      rs = RecordStore.openRecordStore(Integer.toString(storeIdx), false);
      for (int i = 0; i < recordsPerStore[storeIdx]; i++) {
        // byte[] default to zero
        byte[] rec = new byte[recordSizes[storeIdx]];
                    
        rs.setRecord(i + 1, rec, 0, rec.length);
      }
      rs.closeRecordStore();
    }
    catch (RecordStoreException e) {
      // The store is closed all the same.
      try {
        if (rs != null)
          rs.closeRecordStore();
      } catch (Exception closeFailed) {}
    }
  }
  
  // If the store is not open, it is opened temporarily for the duration of the
  // read operation
  public static final byte[] readBytes(int storeIdx, int recIdx, int fieldIdx) {
    // The field starts as zeros, so any failed read returns all zero bytes.
    byte[] field = new byte[fieldSizes[storeIdx][fieldIdx]],
           record;
    boolean temporaryStore = currentStore == null;
    
    try {
      if (temporaryStore) {
        currentStore = RecordStore.openRecordStore(Integer.toString(storeIdx), false);
      }
      record = currentStore.getRecord(recIdx + 1);
      if (temporaryStore) {
        currentStore.closeRecordStore();
        currentStore = null;
      }
      System.arraycopy(record, fieldOffsets[storeIdx][fieldIdx], field, 0, field.length);
    }
    catch (Exception e) {
      // The shared reference is dropped even if openStore set it, so later calls open the store
      // temporarily.
      currentStore = null;
    }
    return field;
  }
  
  public static final void openStore(int storeIdx) {
    try {
      // If opening fails, currentStore keeps its previous value.
      currentStore = RecordStore.openRecordStore(Integer.toString(storeIdx), false);
    }
    catch (Exception e) {}
  }
  
  /**
   * storeIdx is not used; whichever store is open gets closed.
   */
  public static final void closeStore(int storeIdx) {
    try {
      if (currentStore != null) {
        currentStore.closeRecordStore();
        currentStore = null;
      }
    }
    catch (Exception e) {
      currentStore = null;
    }
  }
  
  // If the store is not open, it is opened temporarily for the duration of the
  // read operation
  public static final int[][] readIntTable(int storeIdx) {
    int i, 
        j;
    // Rows for records that could not be read stay zero.
    int[][] table = new int[recordsPerStore[storeIdx]][fieldCounts[storeIdx]];
    boolean temporaryStore;
    
    temporaryStore = currentStore == null;
    try {
      if (temporaryStore) {
        currentStore = RecordStore.openRecordStore(Integer.toString(storeIdx), false);
      }
      // Read fields from store
      for (i = 0; i < recordsPerStore[storeIdx]; i++) {
        byte[] rec = currentStore.getRecord(i + 1);
        int[] fields = table[i];

        for (j = 0; j < fieldCounts[storeIdx]; j++) {
          // Fields are read at j * 4, which matches fieldOffsets only where every field is 4 bytes
          // wide, as in stores 3, 4 and 6.
          fields[j] = DrawUtil.readIntBE(rec, j * 4);
        }
      }
      if (temporaryStore) {
        currentStore.closeRecordStore();
        currentStore = null;
      }
    }
    catch (Exception e) {
      currentStore = null;
    }
    return table;
  }
  
  public static final int readInt(int storeIdx, int recIdx, int fieldIdx) {
    byte[] fieldData = readBytes(storeIdx, recIdx, fieldIdx);
    int ret = 0;
    
    // Big-endian and unsigned below 4 bytes: {0x01, 0x02} gives 258, and a 1-byte field gives 0 to
    // 255.
    for (int i = fieldData.length - 1; i >= 0; i--) {
      ret |= (0xFF & fieldData[i]) << (8 * (fieldData.length - 1 - i));
    }
    return ret;
  }
  
  public static final boolean readBoolean(int storeIdx, int recIdx, int fieldIdx) {
    // Any other value, such as 2 or 255, reads as false.
    return readInt(storeIdx, recIdx, fieldIdx) == 1;
  }
  
  // If the store is not open, it is opened temporarily for the duration of the
  // write operation
  public static final void writeBytes(int storeIdx, int recIdx, int fieldIdx, byte[] newData) {
    byte[] record;
    boolean temporaryStore;
    
    temporaryStore = currentStore == null;
    try {
      if (temporaryStore) {
        currentStore = RecordStore.openRecordStore(Integer.toString(storeIdx), false);
      }
      record = currentStore.getRecord(recIdx + 1);
      // Only the field's bytes change and the rest of the record is written back as read; a
      // newData shorter than the field makes arraycopy throw before setRecord, so nothing is
      // written.
      System.arraycopy(newData, 0, record, fieldOffsets[storeIdx][fieldIdx], fieldSizes[storeIdx][fieldIdx]);
      currentStore.setRecord(recIdx + 1, record, 0, record.length);
      if (temporaryStore) {
        currentStore.closeRecordStore();
        currentStore = null;
      }
    }
    catch (Exception e) {
      currentStore = null;
    }
  }
  
  public static final void writeInt(int storeIdx, int recIdx, int fieldIdx, int newValue) {
    int fieldSize = fieldSizes[storeIdx][fieldIdx];
    byte[] fieldData = new byte[fieldSize];
    
    for (int i = fieldSize - 1; i >= 0; i--) {
      // Only the low fieldSize bytes are kept: 300 in a 1-byte field is stored as 44.
      fieldData[fieldSize - 1 - i] = (byte)(newValue >>> (8 * i));
    }
    writeBytes(storeIdx, recIdx, fieldIdx, fieldData);
  }
  
  // If the store is not open, it is opened temporarily for the duration of the
  // write operation
  public static final void writeIntTable(int storeIdx, int[][] data) {
    int i, 
        k;
    boolean temporaryStore;
    
    temporaryStore = currentStore == null;
    try {
      if (temporaryStore) {
        currentStore = RecordStore.openRecordStore(Integer.toString(storeIdx), false);
      }
      for (i = 0; i < recordsPerStore[storeIdx]; i++) {
        // Records are rebuilt at fieldCount * 4 bytes; data needs one row per record, each with
        // fieldCount ints.
        k = fieldCounts[storeIdx] * 4;
        
        byte[] rec = new byte[k];
        int[] fields = data[i];
        
        for (int j = 0; j < fieldCounts[storeIdx]; j++) {
          DrawUtil.writeIntBE(rec, j * 4, fields[j]);
        }
        currentStore.setRecord(i + 1, rec, 0, k);
      }
      if (temporaryStore) {
        currentStore.closeRecordStore();
        currentStore = null;
      }
    }
    catch (Exception e) {
      currentStore = null;
    }
  }
}
