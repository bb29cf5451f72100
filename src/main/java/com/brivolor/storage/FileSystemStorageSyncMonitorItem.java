package com.brivolor.storage;

import java.io.Serializable;

/**
 * A message from a service-mode engine to its monitor, written as [GUID]_monitor.estmp in the
 * engine's working directory: a tray message (caption and text), a tool tip (text only) or the
 * files last synced.
 */
public class FileSystemStorageSyncMonitorItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String caption = null;
	private String text = null;
	private String[] filesSynced = null;

	public FileSystemStorageSyncMonitorItem()
	{
	}

	public String getCaption()
	{
		return caption;
	}

	public void setCaption(String value)
	{
		caption = value;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String value)
	{
		text = value;
	}

	public String[] getFilesSynced()
	{
		return filesSynced;
	}

	public void setFilesSynced(String[] values)
	{
		filesSynced = values;
	}
}
