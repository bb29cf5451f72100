package com.brivolor.storage;

import java.io.Serializable;

/**
 * One configured sync item: the local path, the remote folder or engine, the mode and its flags.
 * The defaults let an item do its mode with only the mode, the file path and the remote folder set.
 */
public class FileSystemStorageSyncSourceItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The sync mode: push, pull, smart pull, push and pull, push and smart pull or synchronize.
	 */
	private String mode = null;
	/**
	 * The local file or directory; %variables% are expanded.
	 */
	private String filePath = null;
	/**
	 * The remote folder, or a second local path when no remote storage engine is named.
	 */
	private String remoteFolder = null;
	/**
	 * The remote storage engine; empty for a file system to file system sync.
	 */
	private String remoteStorageEngineName = null;
	/**
	 * The remote folder that receives the log files after the item; null for none.
	 */
	private String remoteLogFolder = null;
	/**
	 * The type of the folders created remotely.
	 */
	private String folderType = "Folder";
	/**
	 * Whether subdirectories are synced too.
	 */
	private boolean useSubDirectories = true;
	/**
	 * Whether the first error ends the pass.
	 */
	private boolean abortOnError = false;
	/**
	 * Whether the user is asked before each file.
	 */
	private boolean confirmFileSystemCapture = false;
	/**
	 * Whether a new file whose MD5 sum is already known is skipped.
	 */
	private boolean duplicateDetection = false;
	/**
	 * Whether the content is encrypted.
	 */
	private boolean encryptionEnabled = false;
	/**
	 * Whether the user is asked for the encryption password.
	 */
	private boolean promptForEncryptionPassword = false;
	/**
	 * The encryption password; null when not known yet.
	 */
	private String encryptionPassword = null;
	/**
	 * File names that are never synced, compared ignoring case.
	 */
	private String[] fileNamesToIgnore = new String[0];
	/**
	 * The largest file pushed, in bytes; zero or less for no limit.
	 */
	private long fileSizeLimit = 0L;
	/**
	 * The least time between two runs of the item, in milliseconds; zero or less to run every pass.
	 */
	private long runFrequency = 0L;
	/**
	 * When the item last ran, in milliseconds.
	 */
	private long lastRun = 0L;
	/**
	 * Files changed after this time, in milliseconds, are smart pulled; zero or less pulls all.
	 */
	private long lastSmartPullDate = 0L;
	/**
	 * Whether the next pass copies the remote dates to the local files instead of transferring.
	 */
	private boolean refreshLocalDatesFromServer = false;
	/**
	 * Whether files missing on the remote side are pushed.
	 */
	private boolean pushNew = true;
	/**
	 * Whether changed files are pushed.
	 */
	private boolean pushUpdates = true;
	/**
	 * Whether a file is pushed when the local one is newer.
	 */
	private boolean pushByDate = true;
	/**
	 * Whether a file is pushed when the sizes differ, even if it is not newer.
	 */
	private boolean pushLocalAlways = false;
	/**
	 * Whether pushes compare with the remote data instead of the local id cache.
	 */
	private boolean pushUsingRemoteDataCheck = false;
	/**
	 * Whether files missing locally are pulled.
	 */
	private boolean pullNew = true;
	/**
	 * Whether changed files are pulled.
	 */
	private boolean pullUpdates = true;
	/**
	 * Whether a file is pulled when the remote one is newer.
	 */
	private boolean pullByDate = true;
	/**
	 * Whether a file is pulled when the sizes differ, even if it is not newer.
	 */
	private boolean pullRemoteAlways = false;
	/**
	 * Whether a local file system pull copies when the sizes differ, even if it is not newer.
	 */
	private boolean pullLocalAlways = false;
	/**
	 * Whether a smart pull pulls again the files deleted locally.
	 */
	private boolean pullDeleted = false;
	/**
	 * Whether a smart pull pulls again every file deleted locally without asking the remote side.
	 */
	private boolean pullOldDeleted = false;
	/**
	 * Whether synchronize copies the newer file rather than on any difference.
	 */
	private boolean synchronizeUpdatesByDate = true;
	/**
	 * Whether synchronize takes the local side as the master.
	 */
	private boolean synchronizeUsingLocal = false;
	/**
	 * Whether pulled encrypted files get the .esenc extension.
	 */
	private boolean addEncryptExtension = false;

	public FileSystemStorageSyncSourceItem()
	{
	}

	public String getMode()
	{
		return mode;
	}

	public void setMode(String value)
	{
		mode = value;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String value)
	{
		filePath = value;
	}

	public String getRemoteFolder()
	{
		return remoteFolder;
	}

	public void setRemoteFolder(String value)
	{
		remoteFolder = value;
	}

	public String getRemoteStorageEngineName()
	{
		return remoteStorageEngineName;
	}

	public void setRemoteStorageEngineName(String value)
	{
		remoteStorageEngineName = value;
	}

	public String getRemoteLogFolder()
	{
		return remoteLogFolder;
	}

	public void setRemoteLogFolder(String value)
	{
		remoteLogFolder = value;
	}

	public String getFolderType()
	{
		return folderType;
	}

	public void setFolderType(String value)
	{
		folderType = value;
	}

	public boolean getUseSubDirectories()
	{
		return useSubDirectories;
	}

	public void setUseSubDirectories(boolean value)
	{
		useSubDirectories = value;
	}

	public boolean getAbortOnError()
	{
		return abortOnError;
	}

	public void setAbortOnError(boolean value)
	{
		abortOnError = value;
	}

	public boolean getConfirmFileSystemCapture()
	{
		return confirmFileSystemCapture;
	}

	public void setConfirmFileSystemCapture(boolean value)
	{
		confirmFileSystemCapture = value;
	}

	public boolean getDuplicateDetection()
	{
		return duplicateDetection;
	}

	public void setDuplicateDetection(boolean value)
	{
		duplicateDetection = value;
	}

	public boolean getEncryptionEnabled()
	{
		return encryptionEnabled;
	}

	public void setEncryptionEnabled(boolean value)
	{
		encryptionEnabled = value;
	}

	public boolean getPromptForEncryptionPassword()
	{
		return promptForEncryptionPassword;
	}

	public void setPromptForEncryptionPassword(boolean value)
	{
		promptForEncryptionPassword = value;
	}

	public String getEncryptionPassword()
	{
		return encryptionPassword;
	}

	public void setEncryptionPassword(String value)
	{
		encryptionPassword = value;
	}

	public String[] getFileNamesToIgnore()
	{
		return fileNamesToIgnore;
	}

	public void setFileNamesToIgnore(String[] value)
	{
		fileNamesToIgnore = value;
	}

	public long getFileSizeLimit()
	{
		return fileSizeLimit;
	}

	public void setFileSizeLimit(long value)
	{
		fileSizeLimit = value;
	}

	public long getRunFrequency()
	{
		return runFrequency;
	}

	public void setRunFrequency(long value)
	{
		runFrequency = value;
	}

	public long getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(long value)
	{
		lastRun = value;
	}

	public long getLastSmartPullDate()
	{
		return lastSmartPullDate;
	}

	public void setLastSmartPullDate(long value)
	{
		lastSmartPullDate = value;
	}

	public boolean getRefreshLocalDatesFromServer()
	{
		return refreshLocalDatesFromServer;
	}

	public void setRefreshLocalDatesFromServer(boolean value)
	{
		refreshLocalDatesFromServer = value;
	}

	public boolean getPushNew()
	{
		return pushNew;
	}

	public void setPushNew(boolean value)
	{
		pushNew = value;
	}

	public boolean getPushUpdates()
	{
		return pushUpdates;
	}

	public void setPushUpdates(boolean value)
	{
		pushUpdates = value;
	}

	public boolean getPushByDate()
	{
		return pushByDate;
	}

	public void setPushByDate(boolean value)
	{
		pushByDate = value;
	}

	public boolean getPushLocalAlways()
	{
		return pushLocalAlways;
	}

	public void setPushLocalAlways(boolean value)
	{
		pushLocalAlways = value;
	}

	public boolean getPushUsingRemoteDataCheck()
	{
		return pushUsingRemoteDataCheck;
	}

	public void setPushUsingRemoteDataCheck(boolean value)
	{
		pushUsingRemoteDataCheck = value;
	}

	public boolean getPullNew()
	{
		return pullNew;
	}

	public void setPullNew(boolean value)
	{
		pullNew = value;
	}

	public boolean getPullUpdates()
	{
		return pullUpdates;
	}

	public void setPullUpdates(boolean value)
	{
		pullUpdates = value;
	}

	public boolean getPullByDate()
	{
		return pullByDate;
	}

	public void setPullByDate(boolean value)
	{
		pullByDate = value;
	}

	public boolean getPullRemoteAlways()
	{
		return pullRemoteAlways;
	}

	public void setPullRemoteAlways(boolean value)
	{
		pullRemoteAlways = value;
	}

	public boolean getPullLocalAlways()
	{
		return pullLocalAlways;
	}

	public void setPullLocalAlways(boolean value)
	{
		pullLocalAlways = value;
	}

	public boolean getPullDeleted()
	{
		return pullDeleted;
	}

	public void setPullDeleted(boolean value)
	{
		pullDeleted = value;
	}

	public boolean getPullOldDeleted()
	{
		return pullOldDeleted;
	}

	public void setPullOldDeleted(boolean value)
	{
		pullOldDeleted = value;
	}

	public boolean getSynchronizeUpdatesByDate()
	{
		return synchronizeUpdatesByDate;
	}

	public void setSynchronizeUpdatesByDate(boolean value)
	{
		synchronizeUpdatesByDate = value;
	}

	public boolean getSynchronizeUsingLocal()
	{
		return synchronizeUsingLocal;
	}

	public void setSynchronizeUsingLocal(boolean value)
	{
		synchronizeUsingLocal = value;
	}

	public boolean getAddEncryptExtension()
	{
		return addEncryptExtension;
	}

	public void setAddEncryptExtension(boolean value)
	{
		addEncryptExtension = value;
	}

	/**
	 * The name of the item in logs and tool tips: its mode, file path and remote folder.
	 */
	public String toString()
	{
		return mode + " '" + filePath + "' with '" + remoteFolder + "'"
			+ (((remoteStorageEngineName == null) || (remoteStorageEngineName.length() == 0)) ? "" : " on '" + remoteStorageEngineName + "'");
	}
}
