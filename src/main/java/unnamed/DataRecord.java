package unnamed;

/**
 * Game data record with array-based storage.
 * 
 * Structure
 * - values = integer data; type 2 records get a smaller array, the type is kept in values[20]
 * - shorts = short values
 * - bytes = byte values
 *
 */
public final class DataRecord {
    
    public int[] values;
    public DataRecord parent; // parent in hierarchy
    DataRecord[] children; // children records
    String[] names; // string data
    public byte[] bytes; // byte data
    public short[] shorts; // short data
    
    public DataRecord(int type) {
        
        // Fixed at 30 child slots.
        children = new DataRecord[30];
        
        // values[20] holds the type, so both sizes (29 and 133) must stay above 20.
        if(type == 2) { values = new int[29]; }
        else { values = new int[133]; }
        
        values[20] = type;
    }
        
}
