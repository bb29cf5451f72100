package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.FileUtility;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Synchronises files between local folders and remote storage. Every copy, download or delete adds
 * a line to lastFilesSynced and then calls notifyFilesSynced().
 */
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener
{

	/**
	 * Holds one readable line per file copied, downloaded or deleted, in the order the work was
	 * done.
	 */
	private ArrayList lastFilesSynced = new ArrayList();

	/**
	 * Mirrors f into dest. Files are handled first, then subdirectories when recursive. The shared
	 * counter rises once per file actually copied, across the whole recursion.
	 */
	private boolean pushFileSystemIfLocalNewer(File f, File dest, boolean localAlwaysPushed, boolean recursive, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();
		if (dest.isDirectory() && f.isDirectory())
		{
			File[] sources = null;
			try {
				sources = FileUtility.getFiles(f);
				if (sources == null || sources.length <= 0)
					return false;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

			for (int x = 0; x < sources.length; x++)
			{
				File nd = null;
				try {
					// The target is dest plus the source name, so the folder layout is reproduced
					// below dest.
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				// The result of each child is ignored; only the counter and lastFilesSynced record
				// what was copied.
				pushFileSystemIfLocalNewer(sources[x], nd, localAlwaysPushed, recursive, startTag, counter);
			}

			if (recursive) {
				try {
					sources = FileUtility.getDirectories(f);
					if (sources == null || sources.length <= 0)
						return false;
				}catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

				for (int x = 0; x < sources.length; x++)
				{
					File nd = null;
					try {
						nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
					} catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
					pushFileSystemIfLocalNewer(sources[x], nd, localAlwaysPushed, recursive, startTag, counter);
				}
				return true;
			}
			else
				return true;

		}
		else if (dest.isDirectory() && f.isFile())
		{
			// A single file copied into a folder is resolved to dest/name and recursed, so the
			// file-to-file branch below does the comparison.
			File sources[] = new File[1];
			sources[0] = f;

			for (int x = 0; x < sources.length; x++)
			{
				File nd = null;
				try {
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
				pushFileSystemIfLocalNewer(sources[x], nd, localAlwaysPushed, recursive, startTag, counter);
			}

			return true;
		}
		else if (dest.isFile() && f.isDirectory())
		{
			try {
				// The throw sits inside the try only because getCanonicalPath() can throw; either
				// way a DataResourceException leaves the method.
				throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}

		// Copies only when the local file is strictly newer. Equal times are skipped: local 5000
		// and dest 5000 means no copy. A missing dest reports 0, so any dated local file is
		// copied.
		TimestampValue tv = new TimestampValue(new Timestamp(dest.lastModified()));
		boolean push = false;
		long localtime = f.lastModified();

		if (tv == null) { push = true; }
		else {
			long remotetime = tv.getValue().getTime();
			if (remotetime >= localtime) push = false;
			else push = true;
		}

		// Also push when the sizes differ.
		if (!push && localAlwaysPushed)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) push = true;
		}

		// Checked again just before writing, so a stop requested during the comparison aborts
		// without copying.
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (push) {
			try {

				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(f, dest);
				this.lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				// Gives dest the source's time, so on the next pass the times match and the file
				// is skipped unless the sizes differ.
				dest.setLastModified(f.lastModified());

				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;

	}

	/**
	 * Walks f into dest with the same layout rules as pushFileSystemIfLocalNewer. Here the time of
	 * f is compared with the time of dest.
	 */
	private boolean pullFileSystemIfRemoteNewer(File f, File dest, boolean remoteAlwaysPushed, boolean recursive, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (dest.isDirectory() && f.isDirectory())
		{
			File[] sources = null;
			try {
				sources = FileUtility.getFiles(f);
				if (sources == null || sources.length <= 0)
					return false;
			}catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

			for (int x = 0; x < sources.length; x++)
			{
				File nd = null;
				try {
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch(IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pullFileSystemIfRemoteNewer(sources[x], nd, remoteAlwaysPushed, recursive, startTag, counter);
			}

			if (recursive) {
				try {
					sources = FileUtility.getDirectories(f);
					if (sources == null || sources.length <= 0)
						return false;
				}catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

				for (int x = 0; x < sources.length; x++)
				{
					File nd = null;
					try {
						nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
					} catch(IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
					pullFileSystemIfRemoteNewer(sources[x], nd, remoteAlwaysPushed, recursive, startTag, counter);
				}
				return true;
			}
			else
				return true;
		}
		else if (dest.isDirectory() && f.isFile())
		{
			File sources[] = new File[1];
			sources[0] = f;

			for (int x = 0; x < sources.length; x++)
			{
				File nd = null;
				try {
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch(IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pullFileSystemIfRemoteNewer(sources[x], nd, remoteAlwaysPushed, recursive, startTag, counter);
			}

			return true;
		}
		else if (dest.isFile() && f.isDirectory())
		{
			try {
				throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
			} catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}

		TimestampValue tv = new TimestampValue(new Timestamp(f.lastModified()));
		boolean push = false;
		long localtime = dest.lastModified();

		if (tv == null) { push = true; }
		else {
			long remotetime = tv.getValue().getTime();
			if (remotetime >= localtime) push = false;
			else push = true;
		}

		// Also copy when the sizes differ.
		if (!push && remoteAlwaysPushed)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) push = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (push) {
			try {

				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(f, dest);
				this.lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				// Matching the times lets the next pass skip this file unless the sizes differ.
				dest.setLastModified(f.lastModified());
				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;

	}
	/**
	 * Prompts only when encryption is on, prompting is enabled and the item has no password yet.
	 * In every other case it returns null. A verified password is stored on the item, so later
	 * calls do not prompt.
	 */
	private String promptForEncryptionPassword(FileSystemStorageSyncSourceItem item) throws VetoException, DataResourceException {
		String pwd = null;
		if (item.getEncryptionEnabled() && item.getPromptForEncryptionPassword() && item.getEncryptionPassword() == null) {
			debug(this, "Prompting for encryption password...");

			while (true) {

				JPanel msg = new JPanel();
				msg.setLayout(new BorderLayout());
				JLabel ip2 = new JLabel("Password:           ");
				msg.add("West", ip2);
				JPasswordField jt = new JPasswordField();
				jt.setColumns(32);
				msg.add("East", jt);

				JPanel msg2 = new JPanel();
				msg2.setLayout(new BorderLayout());
				JLabel ip3 = new JLabel("Verify Password:           ");
				msg2.add("West", ip3);
				JPasswordField jt3 = new JPasswordField();
				jt3.setColumns(32);
				msg2.add("East", jt3);

				JPanel msg3 = new JPanel();
				msg3.setLayout(new BorderLayout());
				// The verify field is placed above the password field.
				msg3.add("North", msg2);
				msg3.add("South", msg);

				JOptionPane c = new JOptionPane(msg3);
				String[] buttons = {
						"Ok", "Cancel"
				};
				c.setOptions(buttons);

				JDialog jd2 = c.createDialog(null, "ES File Sync Encryption");
				jd2.setModal(true);
				jd2.setVisible(true);

				// Closing the window instead of pressing a button leaves a value other than "Ok",
				// which is treated like Cancel.
				java.lang.Object o = c.getValue();
				jd2.dispose();

				// A cancel never hands back an unverified password from an earlier attempt.
				if (o == null || !o.equals(buttons[0]))
					return null;

				pwd = jt.getText();
				if (pwd == null || pwd.length() <= 0) {
					// An empty entry ends the prompt with a VetoException rather than asking
					// again. Only a mismatch loops.
					throw new VetoException("Encryption requires a password.");
				}

				String pwd2 = jt3.getText();
				if (pwd2 == null || pwd2.length() <= 0) {
					throw new VetoException("Please re-type the password.  The verify didn't match.");
				}

				// The length limit is checked after both fields are filled and before they are
				// compared.
				if (pwd.length() > 32)
					throw new VetoException("The maximum length allowed is 32 characters.");

				if (pwd.equals(pwd2)) {
					item.setEncryptionPassword(pwd);
					return pwd;
				}

				GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Try Again", null, 300, 100, true);
			}
		}
		return pwd;
	}

	/**
	 * Pulls whenever the remote time differs in either direction, or the sizes differ. In
	 * syncMode, a remote file with no date is taken as removed, and the local copy is deleted.
	 */
	private boolean pullIfRemoteDifferent(RemoteStorageEngine re, boolean addEncryptExtension, File f, String fileId, boolean syncMode, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean pull = false;
		long localtime = f.lastModified();
		long remotetime = 0L;

		if (tv == null) {
			pull = false;
			if (syncMode) {
				try {
					FileUtility.delete(f, false, false);
					this.lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
					this.notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable fnf) {
					try {
						this.log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage(), "warning", re);
					} catch (IOException ioe) { }
				}
			}
			return false;
		}

		remotetime = tv.getValue().getTime();
		// Any difference triggers a pull: local 7000 and remote 6000 still downloads, so the
		// remote copy wins.
		if (remotetime != localtime) pull = true;

		// Pull when the sizes differ even if the dates match.
		if (!pull) {
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize) pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (pull) {
			try {

				// The download goes to a ".estmp" sibling and is moved over f only once complete,
				// so a failed transfer leaves f untouched.
				File tmpFile = new File(f.getCanonicalPath() + ".estmp");// a temp file for a transfer
				try {
					re.getRemoteFileBytesInPieces(tmpFile, fileId);
					pauseCheck();

					// Encrypted content is saved under a ".esenc" name. The time and file id below
					// are then recorded on that renamed file.
					if (addEncryptExtension && isESEncrypted(tmpFile)) {
						String suf = FileUtility.getSuffix(f);
						File oldf = tmpFile;
						if (suf == null || !suf.equalsIgnoreCase("esenc")) {
							f = new File(f.getCanonicalPath() + ".esenc");// Force the .esenc extension
						}
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;//to prevent delete in the finally block
					} else {
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;
					}

					this.lastFilesSynced.add(f.getCanonicalPath() + " downloaded.");
					this.notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					// Using the remote time makes the times equal on the next pass, so the file is
					// not pulled again unless the size changes.
					f.setLastModified(remotetime);
					this.putLocalFileId(f, fileId);
				} finally {
					// tmpFile is null after a successful move. Only a transfer that did not finish
					// leaves a temp file to delete.
					if (tmpFile != null && tmpFile.exists()) {
						try { FileUtility.delete(tmpFile); }
						catch (Exception ex) {
							log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
						}
					}
				}
				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;
	}

	/**
	 * Pulls only when the remote copy is strictly newer, or when sizes differ and
	 * remoteAlwaysPulled is set. A missing remote date only skips the file; it never deletes it.
	 */
	private boolean pullIfRemoteNewer(RemoteStorageEngine re, boolean addEncryptExtension, File f, String fileId, boolean remoteAlwaysPulled, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean pull = false;
		long localtime = f.lastModified();
		long remotetime = 0L;

		if (tv == null) {
			try { this.debug(this, "Skipping file '" + f.getCanonicalPath() + "' and id '" + fileId + "' because no last modified date was found."); } catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
			pull = false;
			return false;
		}

		remotetime = tv.getValue().getTime();

		// Equal times count as up to date: remote 5000 and local 5000 skips the download.
		if (remotetime <= localtime) {
			try { this.debug(this, "Skipping file '" + f.getCanonicalPath() + "' and id '" + fileId + "' the remote file has an older last modified date than the local file."); pull = false; } catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		else {
			try { this.debug(this, "Obtaining file '" + f.getCanonicalPath() + "' and id '" + fileId + "'."); } catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
			pull = true;
		}

		// Also pull when the sizes differ.
		if (!pull && remoteAlwaysPulled)
		{
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize) pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (pull) {
			try {

				String st = startTag + ": " + counter.getValue() + " files processed.  Downloading '" + f.getCanonicalPath() + "'...";
				this.updateSystemTrayToolTip(st);
				File tmpFile = new File(f.getCanonicalPath() + ".estmp");// a temp file for a transfer
				try {
					re.getRemoteFileBytesInPieces(tmpFile, fileId);
					pauseCheck();

					if (addEncryptExtension && isESEncrypted(tmpFile)) {
						String suf = FileUtility.getSuffix(f);
						File oldf = tmpFile;
						if (suf == null || !suf.equalsIgnoreCase("esenc")) {
							String oldPath = f.getCanonicalPath();
							f = new File(oldPath + ".esenc");// Force the .esenc extension
							this.debug(this, "Adding .esenc to extension of '" + oldPath + "'");
						}
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;//to prevent delete in the finally block
					} else {
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;
					}
					String msg = f.getCanonicalPath() + " downloaded.";
					this.lastFilesSynced.add(msg);
					debug(this, msg);
					this.notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					String msg2 = startTag + ": " + counter.getValue() + " files processed.";
					this.updateSystemTrayToolTip(msg2);
					f.setLastModified(remotetime);
					this.putLocalFileId(f, fileId);
				} finally {
					if (tmpFile != null && tmpFile.exists()) {
						try { FileUtility.delete(tmpFile); }
						catch (Exception ex) {
							log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
						}
					}
				}
				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;
	}

	/**
	 * Copies the remote time onto the local file and records its id without transferring any
	 * content. The counter is not increased. Returns false when the remote has no date.
	 */
	private boolean updateLocalDateFromRemote(RemoteStorageEngine re, File f, String fileId, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		if (tv != null) {
			long localtime = f.lastModified();
			long remotetime = 0L;

			remotetime = tv.getValue().getTime();
			f.setLastModified(remotetime);
			this.putLocalFileId(f, fileId);
			String st = startTag + ": " + counter.getValue() + " files processed.  Refreshed date/time for '" + f.getName() + "'...";
			this.updateSystemTrayToolTip(st);
			return true;
		}
		return false;
	}

	/**
	 * Treats dest as the remote side. It copies dest over f when dest is strictly newer, or when
	 * sizes differ and remoteAlwaysPulled is set.
	 */
	private boolean pullIfRemoteLocalFileNewer(File f, File dest, boolean remoteAlwaysPulled, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		TimestampValue tv = new TimestampValue(new Timestamp(dest.lastModified()));

		boolean pull = false;
		long localtime = f.lastModified();
		long remotetime = 0L;

		if (tv == null) {
			pull = false;
			return false;
		}

		remotetime = tv.getValue().getTime();
		if (remotetime <= localtime) pull = false;
		else pull = true;

		// Also pull when the sizes differ.
		if (!pull && remoteAlwaysPulled)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (pull) {
			try {

				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(dest, f);
				this.lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				// Gives f the time of dest, so the next pass sees equal times and skips the copy.
				f.setLastModified(dest.lastModified());
				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;
	}

}
