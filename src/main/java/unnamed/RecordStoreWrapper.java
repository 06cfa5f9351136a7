/*
 * Wraps one MIDP RecordStore at a time behind methods that turn exceptions into plain return
 * values. open reports whether the store had to be created; addRecord returns a record ID or -1;
 * reads return null and counts return 0 when the store is closed or a call fails. open must
 * succeed before the record methods do anything, and close releases the store so that another name
 * can be opened.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreWrapper {
	private RecordStore store = null;

	private String storeName = null;

	public RecordStoreWrapper() {

		this.store = null;
		this.storeName = null;
	}

	/**
	 * 打开记录
	 * 
	 * @param recordName
	 * @return 是否新创建了记录
	 */
	public final boolean open(String recordName) {
		// While a store is open, any further open call returns false without opening the named
		// store.
		if (this.store != null) {
			recordName.equals(this.storeName);
			return false; // 已经打开了记录
		}

		try {
			// 首先打开记录
			this.store = RecordStore.openRecordStore(recordName, false);
			this.storeName = recordName;
			return false;
		} catch (Exception e) {
			try {
				// 如果记录不存在，则创建一个新的
				this.store = RecordStore.openRecordStore(recordName, true);
				this.storeName = recordName;
				return true;
			} catch (Exception ex) {

				// If both attempts fail, the wrapper stays closed and returns false, the same
				// value as for an existing store.
				this.store = null;
			}
		}

		return false;
	}

	/**
	 * 关闭记录
	 * 
	 * @return
	 */
	public final boolean close() {
		if (this.store != null) {
			try {
				this.store.closeRecordStore();
			} catch (Exception e) {
				return false;
			} finally {
				// The finally block clears the reference even when closing throws, so the wrapper
				// counts as closed and open can be called again.
				this.store = null;
			}
		}
		return true;
	}

	/**
	 * 删除记录
	 * 
	 * @param recordName
	 * @return
	 */
	public static boolean delete(String recordName) {
		boolean result = false;
		try {
			RecordStore.deleteRecordStore(recordName);
			result = true;
		} catch (RecordStoreNotFoundException e) {
			// A missing store counts as deleted. This catch must come before RecordStoreException,
			// its superclass, or it would be unreachable and fail to compile.
			result = true;
		} catch (RecordStoreException e) {
			result = false;
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * 修改记录
	 * 
	 * @param idNumber
	 * @return
	 */
	public final boolean updateRecord(byte[] contents, int idNumber) {

		boolean result = false;
		try {
			this.store.setRecord(1, contents, 0, contents.length);
			result = true;
		} catch (RecordStoreNotOpenException e) {
			result = false;
		} catch (InvalidRecordIDException e) {
			result = false;
		} catch (RecordStoreFullException e) {
			result = false;
		} catch (SecurityException e) {
			result = false;
		} catch (RecordStoreException e) {
			result = false;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * 增加一条记录
	 * 
	 * @param contents
	 * @return
	 */
	public final int addRecord(byte[] contents) {
		int recId = -1;

		try {
			// Returns the ID that RecordStore assigns, or -1 on any failure; a never-opened store
			// throws a NullPointerException here, which the last catch turns into -1.
			recId = this.store.addRecord(contents, 0, contents.length);
		} catch (RecordStoreNotOpenException e) {
			recId = -1;
		} catch (RecordStoreFullException e) {
			recId = -1;
		} catch (SecurityException e) {
			recId = -1;
		} catch (RecordStoreException e) {
			recId = -1;
		} catch (Exception e) {
			recId = -1;
		}
		return recId;
	}

	/**
	 * 得到该记录数据库中有效记录的数目
	 * 
	 * @return
	 */
	public final int getRecordCount() {
		if (this.store == null)
			return 0;

		int num = 0;
		try {
			// 首先获取记录条数
			num = this.store.getNumRecords();
		} catch (Exception e) {
			num = 0;
		}
		return num;
	}

	/**
	 * 读取某条记录
	 * 
	 * @param position
	 * @return
	 */
	public final byte[] readRecord(int position) {
		if (this.store == null)
			return null;

		byte[] contents = null;

		try {
			// An open store with no record 1 makes getRecord throw InvalidRecordIDException, which
			// is caught and yields null.
			contents = this.store.getRecord(1);
		} catch (RecordStoreNotOpenException e) {
			contents = null;
		} catch (InvalidRecordIDException e) {
			contents = null;
		} catch (RecordStoreException e) {
			contents = null;
		}

		return contents;
	}
}
