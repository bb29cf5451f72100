/*
 * Stores the file sync engine's settings as serializable fields with defaults. They cover the
 * polling interval, the sync sources, startup, tray and quit behaviour, update checks, service and
 * debug modes, and the file copy application options. Every getter and setter is a plain field
 * accessor without validation, so range and null rules are left to the code that reads them.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class FileSystemStorageSyncEngineInitializer extends DistributedEngineInitializer
{
	/**
	 * A fixed serialization ID keeps saved settings readable across compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 8542309000032021754L;

	/**
	 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
	 */
	private long sleepTime = 3600000L;
	private boolean quitAfterProcess = false;
	private boolean showSystemTrayIcon = true;
	private boolean resolveTimeDifference = true;
	/**
	 * Starts as an empty array rather than null, so readers can loop over it before any source is
	 * set.
	 */
	private FileSystemStorageSyncSourceItem[] syncItems = new FileSystemStorageSyncSourceItem[0];
	private boolean processOnStartup = false;

	//version checking variables.
	private boolean checkForUpdates = true;
	private String remoteVersionFileURL = "https://www.vendor.example/FileSystemStorageSyncEngine.version";
	private String remoteInstallerFileURL = "https://www.vendor.example/downloads/esfilesync/upgrade_es_file_sync.exe";
	//check every day.
	private long updateCheckFrequency = (1000 * 60 * 60 * 24);
	/**
	 * Stays zero until a time is stored through setLastUpdateCheck.
	 */
	private long lastUpdateCheck = 0L;
	
	private boolean serviceMode = false;
	
	private boolean debugMode = false;

	//open file copy app path.
	private String openFileCopyAppPath = null;
	private boolean autoFindFileCopyApp = true;
	
	private boolean syncFileIds = true;

	public FileSystemStorageSyncEngineInitializer()
	{
		super();
	}

	public FileSystemStorageSyncEngineInitializer(String name)
	{
		super(name);
	}

	/**
	 * Returns the stored array itself, so changes made to its elements by a caller are seen here.
	 */
	public FileSystemStorageSyncSourceItem[] getSyncItems()
	{
		return syncItems;
	}

	public void setSyncItems(FileSystemStorageSyncSourceItem[] value)
	{
		// Stores the caller's array as given. A null value replaces the empty default.
		syncItems = value;
	}

	public long getSleepTime()
	{
		return sleepTime;
	}

	public void setSleepTime(long value)
	{
		sleepTime = value;
	}

	public boolean getQuitAfterProcess()
	{
		return quitAfterProcess;
	}

	public void setQuitAfterProcess(boolean value)
	{
		quitAfterProcess = value;
	}

	public boolean getShowSystemTrayIcon()
	{
		return showSystemTrayIcon;
	}

	public void setShowSystemTrayIcon(boolean value)
	{
		showSystemTrayIcon = value;
	}

	public boolean getResolveTimeDifference()
	{
		return resolveTimeDifference;
	}

	public void setResolveTimeDifference(boolean value)
	{
		resolveTimeDifference = value;
	}

	public boolean getProcessOnStartup()
	{
		return processOnStartup;
	}

	public void setProcessOnStartup(boolean value)
	{
		processOnStartup = value;
	}

	public boolean getCheckForUpdates()
	{
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean value)
	{
		checkForUpdates = value;
	}

	public String getRemoteVersionFileURL()
	{
		return remoteVersionFileURL;
	}

	public void setRemoteVersionFileURL(String value)
	{
		remoteVersionFileURL = value;
	}

	public String getRemoteInstallerFileURL()
	{
		return remoteInstallerFileURL;
	}

	public void setRemoteInstallerFileURL(String value)
	{
		remoteInstallerFileURL = value;
	}

	public long getUpdateCheckFrequency()
	{
		return updateCheckFrequency;
	}

	public void setUpdateCheckFrequency(long value)
	{
		updateCheckFrequency = value;
	}

	public long getLastUpdateCheck()
	{
		return lastUpdateCheck;
	}

	public void setLastUpdateCheck(long value)
	{
		lastUpdateCheck = value;
	}
	
	public boolean getServiceMode()
	{
		return serviceMode;
	}

	public void setServiceMode(boolean value)
	{
		serviceMode = value;
	}
	
	public boolean getDebugMode()
	{
		return debugMode;
	}

	public void setDebugMode(boolean value)
	{
		debugMode = value;
	}
	
	public String getOpenFileCopyAppPath()
	{
		return openFileCopyAppPath;
	}
	
	public void setOpenFileCopyAppPath(String value)
	{
		openFileCopyAppPath = value;
	}
	
	public boolean getAutoFindFileCopyApp()
	{
		return autoFindFileCopyApp;
	}

	public void setAutoFindFileCopyApp(boolean value)
	{
		autoFindFileCopyApp = value;
	}
	
	public boolean getSyncFileIds()
	{
		return syncFileIds;
	}

	public void setSyncFileIds(boolean value)
	{
		syncFileIds = value;
	}
}
