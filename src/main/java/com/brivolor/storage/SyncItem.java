/*
 * Serializable record of one file for synchronization: name, id, last-modified text, size and MD5
 * sum, all freely settable.
 */
package com.brivolor.storage;

import java.io.Serializable;

public class SyncItem implements Serializable {
	private static final long serialVersionUID = 6464863911006218473L;

	private String fileName = null;
	private String id = null;
	private String lastModified = null;
	/**
	 * Stays 0 until set, so 0 cannot be told apart from an unset size.
	 */
	private long size = 0L;
	private String md5Sum = null;
	
	public SyncItem() {
		
	}
	
	/**
	 * Leaves the MD5 sum null; it must be set separately through setMD5Sum.
	 */
	public SyncItem(String fileName, String id, String lastModified, long size) {
		setFileName(fileName);
		setId(id);
		setLastModified(lastModified);
		setSize(size);
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String value) {
		fileName = value;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String value) {
		id = value;
	}
	
	public String getLastModified() {
		return lastModified;
	}
	public void setLastModified(String value) {
		lastModified = value;
	}
	
	public long getSize() {
		return size;
	}
	public void setSize(long value) {
		size = value;
	}
	
	
	public String getMD5Sum() {
		return md5Sum;
	}
	public void setMD5Sum(String value) {
		md5Sum = value;
	}
	
}
