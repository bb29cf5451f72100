package com.brivolor.storage;

import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.security.EncryptionUtility;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This class implements the storage sync logic.
 */

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {
	
	private boolean paused = false;
	
	/**
	 * This holds one readable line for each file deleted, copied, uploaded or downloaded.
	 */
	private ArrayList lastFilesSynced = new ArrayList();

	// This method copies 'dest' over the local file if the size or last
	// modified times are different. Returns true if the file was copied.
	private boolean pullIfRemoteLocalFileDifferent(File f, File dest, boolean syncMode, String startTag, IntValue counter) throws DataResourceException {

		if (!this.isAvailable()) {
			this.debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		this.pauseCheck();
		
		TimestampValue tv = new TimestampValue(new Timestamp(dest.lastModified()));

		boolean pull = false;

		long localtime = f.lastModified();
		long remotetime = 0;

		if (tv == null) {
			pull = false;
			if (syncMode) {
				// delete the local, because the remote no longer exists...
				try {
					FileUtility.delete(f, false, false);
					
					this.lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
					this.notifyFilesSynced();
					
					// The shared counter goes up once per delete, copy, upload or download, and
					// the tray tooltip shows the running total.
					counter.setValue(counter.getValue() + 1);
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable fnf) {
					try { this.log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage(),"warning",(RemoteStorageEngine)null); } catch (IOException ioe) { }
				}
			}
			return false;
		}
		else {
			remotetime = ((TimestampValue)tv).getValue().getTime();
			// Times must match exactly to the millisecond. Any difference copies 'dest' over the
			// local file, even when the local file is newer.
			if (remotetime != localtime) {
				pull = true;
			}
		}

		if (!pull) {
			// check the size as well...
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) {
				pull = true;
			}
		}
		
		// Availability is checked again before any copy. Returning false here counts as nothing
		// copied.
		if (!this.isAvailable()) {
			this.debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		this.pauseCheck();

		if (pull) {
			
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(dest, f);
				
				this.lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				this.notifyFilesSynced();
				
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

				// The local time is copied from 'dest' so both files compare equal on the next
				// pass.
				f.setLastModified(dest.lastModified());
				return true;
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
		return false;
	}

	// This method pushes the local file if the size or last modified times
	// are different. Returns true if the file was uploaded.
	private boolean pushIfLocalDifferent(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folderId, File f, String fileId, boolean alwaysPushLocal, String startTag, IntValue counter) throws DataResourceException {

		if (!this.isAvailable()) {
			this.debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		if (this.ignoreFile(item, f)) {
			return false;
		}
		
		this.pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean push = false;

		long localtime = f.lastModified();

		HierarchyFolder fold = null;

		// If 'tv' is null then it does not exist...
		if (tv == null) {
			// directory (folder) probably does not exist, so try to get the folder
			if (folderId == null) {
				String rf = item.getRemoteFolder();
				if (rf != null) {
					rf = StringValue.expandString(rf,true,null,null);
				}
				fold = re.getRemoteFolder(rf);
			}
			else {
				fold = re.getRemoteFolder(folderId);
			}
			push = true;
		}
		else {
			long remotetime = ((TimestampValue)tv).getValue().getTime();
			if (remotetime != localtime) {
				push = true;
			}
		}

		// Sizes are compared only when alwaysPushLocal is set. Otherwise equal timestamps alone
		// mean no upload.
		if (!push && alwaysPushLocal) {
			// check the size as well...
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize) {
				push = true;
			}
		}
		
		if (!this.isAvailable()) {
			this.debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		this.pauseCheck();

		if (push) {
			boolean ok = this.sizeCheck(item, f);
			if (ok) {
				try {
					if (fold != null) {
						// then it is a new file...
						// ...make sure to remove the local file id first
						removeLocalFileId(f,fileId);
						fileId = this.pushLocalFile(re, f, fold.getId().toString(), startTag, counter, item);
					}
					else {
						String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";
						this.updateSystemTrayToolTip(st);
						try {
							boolean compression = false;
							// An update in place is compressed from 8192 bytes (8 KiB) up, while a
							// new upload in pushLocalFile needs 512*1024 = 524288 bytes.
							if (f.length() >= (8192)) {
								compression = true;
							}
							re.streamSaveFile(fileId, f.getName(), f.getCanonicalPath(), compression);
						}
						catch (DataResourceException ex) {
							String m = ex.getMessage();
							boolean resave = false;
							if (m != null) {
								m = m.toLowerCase();
								// The message is lowercased and must contain both phrases; only
								// this case retries the upload as a new file, and any other
								// failure is rethrown.
								if ((m.indexOf("in order to save the bytes.") >= 0) && (m.indexOf("could not obtain file") >= 0)) {
									resave = true;
								}
							}
							
							if (!resave) {
								throw ex;
							}
							
							// The folder is resolved the same way as when the remote timestamp was
							// missing.
							if (fold == null) {
								// directory (folder) probably does not exist, so try to get the folder
								if (folderId == null) {
									String rf = item.getRemoteFolder();
									if (rf != null) {
										rf = StringValue.expandString(rf,true,null,null);
									}
									fold = re.getRemoteFolder(rf);
								}
								else {
									fold = re.getRemoteFolder(folderId);
								}
							}
							
							if (fold == null) {
								throw new DataResourceException("Could not obtain the remote folder with id '" + folderId + "'.");
							}
							
							// ...make sure to remove the local file id first
							removeLocalFileId(f,fileId);
							// The retry creates a new remote file, so fileId is replaced by the id
							// that pushLocalFile returns, and that id is what the modified-time
							// lookup below uses.
							fileId = this.pushLocalFile(re, f, fold.getId().toString(), startTag, counter, item);
						}
					}
					this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
					this.notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					TimestampValue tv2 =  re.getRemoteFileLastModifiedDate(fileId);
					if (tv2 != null) {
						f.setLastModified(((TimestampValue)tv2).getValue().getTime());
					}
					// When a folder was resolved, pushLocalFile has already stored the new id, so
					// the id is stored here only after an update in place.
					if (fold == null) {
						this.putLocalFileId(f,fileId);
					}
					return true;
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
			}
			// This is reached only when sizeCheck rejected the file, because a successful upload
			// returns above.
			try {
				debug(this,"Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
		return false;
	}
	
	private boolean isESEncrypted(byte[] bytes) throws IOException {
		return EncryptionUtility.isESEncrypted(bytes);
	}
	
	private boolean isESEncrypted(File file) throws IOException {
		return EncryptionUtility.isESEncrypted(file);
	}
	
	private String pushLocalFile(RemoteStorageEngine re, File f, String folderId, String startTag, IntValue counter, FileSystemStorageSyncSourceItem item) throws DataResourceException {
		
		boolean ok = this.sizeCheck(item, f);
		if (ok) {
			this.pauseCheck();
			try {
				byte[] bs = FileUtility.read(f, 6L);
				String suf;
				String nm = f.getName();
				// Only the first 6 bytes are read to detect encryption. Encrypted files get
				// ".esenc" added to the remote name unless the suffix already matches it, ignoring
				// case. The local file keeps its name.
				if (this.isESEncrypted(bs)) {
					suf = FileUtility.getSuffix(f);
					if ((suf == null) || (!suf.equalsIgnoreCase("esenc"))) {
						nm += ".esenc";
					}
				}
				debug(this, "Pushing local file '" + f.getCanonicalPath() + "'...");
				String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				boolean compression = false;
				if (f.length() >= (512*1024)) {
					compression = true;
				}
				String fileId = re.streamSaveNewFile(folderId, null, nm, f.getCanonicalPath(), false, null, compression);
				this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				this.pauseCheck();
				TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
				if (tv != null) {
					f.lastModified();
					long rem = ((TimestampValue)tv).getValue().getTime();
					f.setLastModified(rem);
				}
				this.putLocalFileId(f,fileId);
				this.pauseCheck();
				return fileId;
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
		try {
			debug(this,"Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		// Null means the file was skipped for size and nothing was uploaded.
		return null;
	}		
	
	private String pullRemoteFile(RemoteStorageEngine re, File f, String fileId, String startTag, IntValue counter) throws DataResourceException {
		this.pauseCheck();
		try {
			String st = startTag + ": " + counter.getValue() + " files processed.  Downloading '" + f.getCanonicalPath() + "'...";
			this.updateSystemTrayToolTip(st);
			// The download goes to a sibling ".estmp" file first and is moved over the local file
			// only after it completes, so a failed download never replaces the existing local
			// copy.
			File tmpFile = new File(f.getCanonicalPath() + ".estmp");
			try {
				re.getRemoteFileBytesInPieces(tmpFile, fileId);
				this.pauseCheck();
				TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
				this.pauseCheck();
				long remotetime = ((TimestampValue)tv).getValue().getTime();
				FileUtility.move(tmpFile, f, true);
				// Clearing the reference tells the finally block that the move happened, so only a
				// leftover temp file is deleted.
				tmpFile = null;
				this.lastFilesSynced.add(f.getCanonicalPath() + " downloaded.");
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				// The local modified time is set to the remote one after the move, so the next
				// comparison finds equal times and does not transfer the file again.
				f.setLastModified(remotetime);
				this.putLocalFileId(f,fileId);
			}
			finally {
				if (tmpFile != null && tmpFile.exists()) {
					try {
						FileUtility.delete(tmpFile);
					}
					catch (Exception ex) {
						this.log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file","warning",re);
					}
				}
			}
			return fileId;
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
	}

	private boolean promptForSave(String fn) {
		
		Object[] options = {"OK", "CANCEL"};
		
		Component parent = null;
		
		JLabel panel = new JLabel("Do you want to process '" + fn + "'?");
		JOptionPane jpz = new JOptionPane(panel);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd = jpz.createDialog(null, "ES File Sync");
		GUIUtility.setAlwaysOnTop(jd,true);
		jd.setVisible(true);
		Object reslt = jpz.getValue();
		
		// Any outcome other than choosing "OK", including closing the dialog, leaves the result at
		// a non-OK value.
		int result = 1;
		if (reslt != null && reslt.equals(options[0])) {
			result = JOptionPane.OK_OPTION;
		}

		// true when the user did not choose OK
		if (result != JOptionPane.OK_OPTION) {
			return true;
		}
		return false;
	}

	// This method causes the current thread to pause until the paused
	// flag is set to false.
	private void pauseCheck() {
		// This polls once a second. It returns either when the flag is cleared or when the engine
		// becomes unavailable, so callers recheck isAvailable afterwards.
		if (this.paused) {
			while (true) {
				if (!this.isAvailable()) {
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {}
				if (!this.paused) {
					return;
				}
			}
		}
	}

	private void debug(FileSystemStorageSyncEngine engine, String value) {
		if (engine.getDebugMode()) {
			String[] levels = engine.getLogLevels();
			boolean found = false;
			
			// Null log levels count as empty. "Debug" is appended once when no level matches,
			// ignoring case.
			if (levels == null) {
				levels = new String[] { };
			}
			
			for (int i = 0; i < levels.length; i++) {
				if (levels[i] != null && levels[i].equalsIgnoreCase("debug")) {
					found = true;
					break;
				}
			}
			if (!found) {
				levels = (String[])ArrayUtility.incrementArraySize(levels);
				levels[levels.length - 1] = "Debug";
				engine.setLogLevels(levels);
			}
			engine.log(value, "Debug");
		}
	}
	
}
