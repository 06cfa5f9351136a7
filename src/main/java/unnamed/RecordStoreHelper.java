/*
 * Wraps a single MIDP RecordStore held in store. open binds it by name, creating it if missing.
 * The read, write, append and count methods then act on it until close releases it, and the static
 * delete works by name without an open store. Failures come back as return values (false, -1, 0 or
 * null) instead of exceptions.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 描述：RMS数据操作类
 *
 */
public final class RecordStoreHelper{

    private javax.microedition.rms.RecordStore store = null;
    private String storeName = null;


    /**
     * Returns true only when the store was newly created. False means one of three things: the
     * store already existed, this helper already holds an open store (nothing is opened then), or
     * both attempts failed.
     */
    public final boolean open(String recordName){
        if (store != null) {
            recordName.equals(storeName);
            return false;
        }
        // The first attempt does not create, so an existing store is reused.
        try {
            store = RecordStore.openRecordStore(recordName, false);
            storeName = recordName;
            // 存在
            return false;
        }
        catch (Exception ex) {
        }
        try {
            store = RecordStore.openRecordStore(recordName, true);
            storeName = recordName;
            // 新建的
            return true;
        }
        catch (Exception ex) {
        }
        // Both attempts failed, so later calls see no open store.
        store = null;
        // 新建失败
        return false;
    }


    public final boolean close(){
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            return false;
        }
        finally{
            // Cleared in finally, so the helper can be reopened even when closing throws.
            store = null;
        }
        return true;
    }


    /**
     * A store that does not exist counts as deleted, so the result is true unless RMS reports
     * another failure.
     */
    public static boolean delete(String recordName){
        try {
            RecordStore.deleteRecordStore(recordName);
            return true;
        }
        catch (RecordStoreNotFoundException rmse) {
            // no recordStore, Ok!
            return true;
        }
        catch (RecordStoreException rmse) {
            return false;
        }
        catch (Exception ex) {
            return false;
        }
    }


    /**
     * Replaces the contents of record ID 1 with buffer. Returns false on any exception, including
     * when no store is open, because the null dereference falls into the last catch.
     */
    public final boolean writeRecord(byte[] buffer, int id){
        try {
            store.setRecord(1, buffer, 0, buffer.length);
            return true;
        }
        catch (RecordStoreNotOpenException rmse) {
        }
        catch (InvalidRecordIDException rmse) {
        }
        catch (RecordStoreFullException rmse) {
        }
        catch (SecurityException rmse) {
        }
        catch (RecordStoreException rmse) {
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns the new record ID from addRecord, or -1 when adding fails for any reason. RMS record
     * IDs start at 1, so -1 cannot be mistaken for a real record.
     */
    public final int appendRecord(byte[] buffer){
        int id = -1;
        try {
            id = store.addRecord(buffer, 0, buffer.length);
        }
        catch (RecordStoreNotOpenException rmse) {
        }
        catch (RecordStoreFullException rmse) {
        }
        catch (SecurityException rmse) {
        }
        catch (RecordStoreException rmse) {
        }
        catch (Exception ex) {
        }
        return id;
    }


    /**
     * Reports 0 for an empty store, and also when no store is open or counting fails.
     */
    public final int getRecordCount(){
        if (store == null) {
            return 0;
        }
        try {
            return store.getNumRecords();
        }
        catch (Exception ex) {
        }
        return 0;
    }


    /**
     * Returns the bytes of record ID 1, or null when no store is open or RMS throws one of the
     * caught exceptions.
     */
    public final byte[] readRecord(int index){
        if (store == null) {
            return null;
        }
        try {
            return store.getRecord(1);
        }
        catch (RecordStoreNotOpenException rmse) {
        }
        catch (InvalidRecordIDException rmse) {
        }
        catch (RecordStoreException rmse) {
        }
        return null;
    }
}
