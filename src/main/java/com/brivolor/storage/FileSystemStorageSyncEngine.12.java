package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyObject;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener
{
	
	/**
	 * Rejects any file that does not resolve strictly below base. Canonical paths resolve ".." and
	 * symbolic links first, so base "/data/sync" with "/data/sync/../x" becomes "/data/x" and is
	 * refused.
	 */
	private static void checkWithinDirectory(File base, File f) throws IOException, DataResourceException
	{
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/syncold" from passing as inside
		// "/data/sync". A root path already ends with one.
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		// The length test also refuses the base directory itself.
		if(!p.startsWith(prefix) || p.length() <= prefix.length())
			throw new DataResourceException("The path '" + f.getPath() + "' is not within '" + b + "'.");
	}
	
	/**
	 * Smart pull asks the remote only for changes since the item's last smart pull date. Returns
	 * true only when the remote folder exists, and only then is that date advanced.
	 */
	private boolean checkDirectoryForFileSmartPull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter) throws DataResourceException
	{
		if(this.ignoreFile(item,directory))
			return false;
		
		long lastDate = item.getLastSmartPullDate();
		
		boolean firstCheck=false;
		
		// A date of zero or less means no smart pull has run yet. Now is used as the cutoff, and
		// the full missing-file check below runs instead.
		if(lastDate<=0)
		{
			lastDate = (long)System.currentTimeMillis();
			firstCheck=true;
		}	
		
		java.sql.Timestamp ld = new java.sql.Timestamp(lastDate);
		
		// Taken before any remote query, so files changed while this run is in progress fall after
		// the next cutoff and are seen again.
		long newTimeAfter = (long)System.currentTimeMillis();
		
		this.debug(this,"Looking for remote folder '" + folder + "'...");
		
		HierarchyFolder fold = re.getRemoteFolder(folder);
		try
		{
			java.io.File[] fs = directory.listFiles();
			// An ignore marker anywhere in the listing skips the whole directory.
			boolean ignore = this.hasIgnoreFile(fs);
			if(ignore)
				return false;
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
				
		if(fold!=null)
		{
			this.debug(this,"Found remote folder '" + fold.getName() + "'.");
			HashMap localIds = new HashMap();
			HashMap deletedIds = new HashMap();
			
			this.debug(this,"Getting local file ids from cache...");
			
			this.getLocalFileIds(directory,localIds,deletedIds,0,true);
			
			String folderId = fold.getId().toString();
			
			this.debug(this,"Checking for remote file ids modified after '" + ld.toString() + "'.");
			
			// The result is flat pairs: the id at even indexes and its modification time in
			// milliseconds at the following odd index. That is why the count is halved and the
			// loop steps by two.
			String[] ids = re.getRemoteFileIdsAndDatesModifiedAfter(folderId,ld,true);
			if(ids!=null && ids.length > 0)
			{
				this.debug(this,"Found '" + ids.length/2 + "' files modified after '" + ld + "'.");
				
				for(int i=0;i<ids.length;i+=2)
				{
					String dateTime = ids[i+1];
					
					SyncItem si = (SyncItem)localIds.get(ids[i]);
					
					if(si==null) // new file, just pull it down.
					{
						this.debug(this,"New remote file with id '" + ids[i] + "' found that wasn't in local cache.");
						
						// pull new flag
						if(item.getPullNew())
						{
							String fileId = ids[i];
							String path = re.getRemoteFilePath(fileId);
							if(path!=null)
							{
								String fn = fold.getName();
								// Only a match after position 0 is trimmed. The text after the
								// folder name is kept when at least two characters remain. For
								// example, "/Docs/sub" with folder "Docs" gives idx 1 and end 5,
								// and 5 < 8 leaves "/sub".
								int idx = path.toLowerCase().indexOf(fn.toLowerCase());
								if(idx>0)
								{
									int end = idx + fn.length();
									if(end<path.length()-1)
									{
										path = path.substring(end);
									}
								}
							}
							
							this.debug(this,"Comparing remote file with id '" + ids[i] + "'...");
							
							HierarchyFile hf = re.getRemoteFile(fileId);
							
							if(path==null) 
								path = "";
							
							try
							{
								File par = directory.getParentFile();
								if(par==null)
									par = directory;
		
								// The file is placed under the parent of the synced directory,
								// then checked so a remote path or name cannot resolve outside it.
								File f = new File(par.getCanonicalPath() + File.separator + path + File.separator + hf.getName());
								checkWithinDirectory(par,f);
								boolean skip=false;
								if(f!=null && f.exists() && f.isFile())
								{
									long localmod = f.lastModified();
									long ldtime = Long.parseLong(dateTime);
									
									// An existing local file is replaced only under pull-by-date
									// with an older local copy, or with pull-remote-always. A file
									// that does not exist yet is always pulled.
									skip=true;
									if((item.getPullByDate() && (localmod<ldtime)) || item.getPullRemoteAlways())
									{
										this.debug(this,"Overriding local file '" + f.getCanonicalPath() + "' with remote file with id '" + ids[i] + "' and name '" + hf.getName() + "'.");
										this.pullRemoteFile(re,f,fileId,startTag,counter);
									}
									else
									{
										this.debug(this,"Skipping remote file with id '" + ids[i] + "' and name '" + hf.getName() + "' because an existing local file is newer, and flags are set to give local priority.");
									}
								}
								if(!skip)
									this.pullRemoteFile(re,f,fileId,startTag,counter);
							}
							catch(IOException ioe)
							{
								throw new DataResourceException(ioe.getMessage(),ioe);
							}
						}
						else
						{
							this.debug(this,"Skipping new remote file with id '" + ids[i] + "' because getPullNew=false.");
						}
					}
					else if(item.getPullUpdates())
					{
						// existing file, see if remote file is newer in case local file was edited.
						
						String fn = si.getFileName();
						
						try
						{
							// If decoding fails, the stored name is used unchanged.
							fn = com.brivolor.io.xml.XMLUtility.decodeString(fn);
						}
						catch(Exception ex)
						{
							
						}
						
						File f = new File(fn);
						if(f!=null && f.exists() && f.isFile())
						{
							long localmod = f.lastModified();
							long ldtime = Long.parseLong(dateTime);
							
							if((item.getPullByDate() && (localmod<ldtime)) || item.getPullRemoteAlways())
							{
								String fileId = ids[i];
								this.pullRemoteFile(re,f,fileId,startTag,counter);
							}
							else
							{
								this.debug(this,"Skipping remote file with id '" + ids[i] + "' and name '" + fn + "' because an existing local file is newer, and flags are set to give local priority.");
							}
						}
					}
					else
					{
						this.debug(this,"Skipping existing remote file with id '" + ids[i] + "' because getPullUpdates=false.");
					}
				}
			}
			
			// On the first run there is no cutoff date, so the remote is asked which files are
			// absent from the comma-joined list of cached local ids. A null timestamp puts no date
			// limit on that query. With an empty cache no query is made.
			if(firstCheck)
			{
				// do a separate check for first time check to identify missing files.
				this.debug(this,"Performing first time check of missing file ids for local cache for '" + item.toString() + "'...");
				
				if(item.getPullNew())
				{
					StringBuilder sb = new StringBuilder();
					String[] keys = (String[])localIds.keySet().toArray(new String[0]);
					if(keys!=null && keys.length > 0)
					{
						for(int i=0;i<keys.length;i++)
						{
							if(i>0) sb.append(",");
							sb.append(keys[i]);
						}	
						String keystring = sb.toString();
						java.sql.Timestamp newld = null;
						ids = re.getRemoteMissingFileIdsModifiedAfter(folderId,keystring,newld,true);
						if(ids!=null)
						{
							this.debug(this,"Found '" + ids.length + " missing local cache file ids.");
														
							for(int i=0;i<ids.length;i++)
							{
								try
								{
									String fileId = ids[i];
									String path = re.getRemoteFilePath(fileId);
									if(path!=null)
									{
										String fn = fold.getName();
										int idx = path.toLowerCase().indexOf(fn.toLowerCase());
										if(idx>0)
										{
											int end = idx + fn.length();
											if(end<path.length()-1)
											{
												path = path.substring(end);
											}
										}
									}
									HierarchyFile hf = re.getRemoteFile(fileId);
									if(path==null) 
										path = "";
										
									File par = directory.getParentFile();
									if(par==null)
										par = directory;
										
									String safeDir = par.getCanonicalPath() + File.separator +  path + File.separator;
									String safeFile = com.brivolor.io.FileUtility.getSafeFileName(hf.getName());
									String fulls = safeDir + safeFile;
									File f = new File(fulls);
									checkWithinDirectory(par,f);
									pullRemoteFile(re,f,fileId,startTag,counter);
								}
								catch(ThreadDeath tdd)
								{
									throw tdd;
								}
								catch(DataResourceException dre)
								{
									// With abort-on-error set, the first failure ends the sync.
									// Otherwise it is logged and the next id is processed.
									if(item.getAbortOnError())
										throw dre;
										
									
									DataResourceException nr = new DataResourceException("An error occurred for '" + ids[i] + "', but sync is continuing: " + dre.getMessage(),dre);
									this.log(nr,"error",re);
								}
								catch(Throwable t)
								{
									if(item.getAbortOnError())
									{
										throw new DataResourceException(t.getMessage(),t);
									}
									else
									{
										DataResourceException nr = new DataResourceException("An error occurred for '" + ids[i] + "', but sync is continuing: " + t.getMessage(),t);
										this.log(nr,"error",re);
									}
								}
							}
						}
					}
				}
			}
			else if(deletedIds.keySet().size() > 0 && item.getPullDeleted())
			{
				StringBuilder sb = new StringBuilder();
				String[] keys = (String[])deletedIds.keySet().toArray(new String[0]);
				if(keys!=null && keys.length > 0)
				{
					String[] newids = new String[keys.length];
					for(int i=0;i<keys.length;i++)
					{
						// With pull-old-deleted, every locally deleted id is pulled without asking
						// the remote. Otherwise only the ids the remote reports as modified after
						// the cutoff are pulled, so the id list is built only in that case.
						if(item.getPullOldDeleted())
						{
							newids[i] = keys[i];
						}
						else
						{
							if(i>0) sb.append(",");
							sb.append(keys[i]);
						}
					}	
					String keystring = sb.toString();
					java.sql.Timestamp newld = null;
					if(!item.getPullOldDeleted())
					{
						newids = re.getRemoteMissingFileIdsModifiedAfter(folderId,keystring,ld,true);
					}
					if(newids!=null)
					{
						this.debug(this,"Found '" + newids.length + " missing local cache file ids modified after '" + ld + "'.");
														
						for(int i=0;i<newids.length;i++)
						{
							try
							{
								String fileId = newids[i];
								String path = re.getRemoteFilePath(fileId);
								if(path!=null)
								{
									String fn = fold.getName();
									int idx = path.toLowerCase().indexOf(fn.toLowerCase());
									if(idx>0)
									{
										int end = idx + fn.length();
										if(end<path.length()-1)
										{
											path = path.substring(end);
										}
									}
								}
								HierarchyFile hf = re.getRemoteFile(fileId);
								if(hf!=null)
								{
									if(path==null) 
										path = "";
										
									File par = directory.getParentFile();
									if(par==null)
										par = directory;
										
									String safeDir = par.getCanonicalPath() + File.separator +  path + File.separator;
									String safeFile = com.brivolor.io.FileUtility.getSafeFileName(hf.getName());
									String fulls = safeDir + safeFile;
									File f = new File(fulls);
									checkWithinDirectory(par,f);
									if(f!=null && f.exists() && f.isFile())
									{
										// If no remote time can be found, ldtime stays 0.
										// Pull-by-date then never replaces the local file, and
										// only pull-remote-always does.
										long ldtime = 0;
										
										long localmod = f.lastModified();
										TimestampValue dateTime = null;
										if(item.getPullByDate())
										{
											// The remote time is taken from the update time, then
											// the create time, and only then by a separate remote
											// query.
											if(hf.getLastUpdateTime()!=null && hf.getLastUpdateTime().length() > 0)
											{
												dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getLastUpdateTime()));
											}
											else if(hf.getCreateTime()!=null && hf.getCreateTime().length() > 0)
											{
												dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getCreateTime()));
											}
			
											if(dateTime==null)
											{
												dateTime = re.getRemoteFileLastModifiedDate(fileId);
											}
											if(dateTime!=null)
											{
												ldtime = dateTime.getValue().getTime();
											}
										}
										
										if((item.getPullByDate() && (localmod<ldtime)) || item.getPullRemoteAlways())
										{
											pullRemoteFile(re,f,fileId,startTag,counter);
										}
									}
									else
									{
										pullRemoteFile(re,f,fileId,startTag,counter);
									}
								}
							}
							catch(ThreadDeath tdd)
							{
								throw tdd;
							}
							catch(DataResourceException dre)
							{
								if(item.getAbortOnError())
									throw dre;
									
								
								DataResourceException nr = new DataResourceException("An error occurred for '" + newids[i] + "', but sync is continuing: " + dre.getMessage(),dre);
								this.log(nr,"error",re);
							}
							catch(Throwable t)
							{
								if(item.getAbortOnError())
								{
									throw new DataResourceException(t.getMessage(),t);
								}
								else
								{
									DataResourceException nr = new DataResourceException("An error occurred for '" + newids[i] + "', but sync is continuing: " + t.getMessage(),t);
									this.log(nr,"error",re);
								}
							}
						}
					}
				}
			}
			
			// Reached only when the remote folder exists. A missing folder returns false and
			// leaves the date unchanged.
			this.debug(this,"Updating last smart pull date to '" + newTimeAfter + "' for '" + item.toString() + "'...");
			
			item.setLastSmartPullDate((long)newTimeAfter);
			
			return true;
		}
				
		return false;
	}
	
	/**
	 * Full pull: compares every child of the remote folder with the local listing by name and
	 * recurses into subfolders. count is the recursion depth, and 0 means the top level.
	 */
	private boolean checkDirectoryForFilePull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter) throws DataResourceException
	{		
		boolean found=false;
		
		// Availability and pause are checked again before each remote child, so a stop or pause
		// takes effect between files rather than after the whole folder.
		if(!this.isAvailable())
		{
			this.debug(this,this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		if(this.ignoreFile(item,directory))
			return false;
		
		this.pauseCheck();
		
		try
		{
			java.io.File[] fs = directory.listFiles();
			boolean ignore = this.hasIgnoreFile(fs);
			if(ignore)
				return false;
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		
		HierarchyFolder fold = re.getRemoteFolder(folder);
		if(fold!=null)
		{
			// get all local files here... so that we can check if files exist locally.
			HierarchyObject[] children = re.getRemoteFolderChildren(fold.getId().toString());
			java.io.File[] fs = null;
			try
			{
				// The directory is created and listed only when new files may be pulled. Otherwise
				// the empty listing means no local file is ever matched, so the update branch
				// below is not reached either.
				if(item.getPullNew())
				{
					if(!directory.exists())
					{
						directory.mkdir();
					}
					fs = com.brivolor.io.FileUtility.getFiles(directory);
				}
				else
				{
					fs = new java.io.File[0];
				}
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
				
			if(children!=null)
			{
				if(!this.isAvailable())
				{
					this.debug(this,this.getName() + " is not available.  Process aborted.");
					return false;
				}
				this.pauseCheck();
			
				try
				{
					found=false;

					File curdir = directory;
					
					HierarchyObject[] filechildren = null;
	
					filechildren = children;
				
					if(filechildren!=null)
					{						
						for(int childIdx=0;childIdx<filechildren.length;childIdx++)
						{
							if(!this.isAvailable())
							{
								this.debug(this,this.getName() + " is not available.  Process aborted.");
								return false;
							}
							this.pauseCheck();
							
							try
							{
								String nm = filechildren[childIdx].getName();								
								found=false;
								
								java.io.File foundLocal = null;
								
								if(filechildren[childIdx] instanceof HierarchyFile)
								{																	
									// compare names to see which local files exist.
									if(fs!=null)
									{
										for(int w=0;w<fs.length;w++)
										{
											File f = fs[w];
																						
											try
											{
												fullpath = f.getCanonicalPath();
											}
											catch(IOException ioe)
											{
												throw new DataResourceException(ioe.getMessage(),ioe);
											}
											if(nm.equalsIgnoreCase(f.getName()))
											{
												found=true;
												foundLocal=f;
												break;
											}
											else if(String.valueOf(nm + ".esenc").equalsIgnoreCase(f.getName()))
											{
												boolean encrypted = re.isEncrypted(filechildren[childIdx].getId().toString());
																								
												if(encrypted)
												{
													found = true;
													foundLocal = f;
													break;
												}
											}
										}
									}
									if(!found)
									{
										// pull new files not present in local directory.
										if(item.getPullNew())
										{
											try
											{
												String safeDir = curdir.getCanonicalPath() + File.separator; 
												String safeFile = com.brivolor.io.FileUtility.getSafeFileName(nm);
												String fulls = safeDir + safeFile;
												File f = new File(fulls);
												checkWithinDirectory(curdir,f);
												pullRemoteFile(re,f,filechildren[childIdx].getId().toString(),startTag,counter);
											}
											catch(IOException ioe)
											{
												throw new DataResourceException(ioe.getMessage(),ioe);
											}
										}
									}
									else
									{
										// pull updated files from remote to local.
										boolean skip = false;
										boolean remoteAlwaysPulled = item.getPullRemoteAlways();
										
										if(item.getRefreshLocalDatesFromServer())
										{
											// When refreshing local dates reports it handled the
											// file, the update pull is skipped.
											skip = updateLocalDateFromRemote(re,foundLocal,filechildren[childIdx].getId().toString(),startTag,counter);
										}
										
										if(!skip && item.getPullUpdates() && (remoteAlwaysPulled || item.getPullByDate()))
										{
											this.pullIfRemoteNewer(re,item.getAddEncryptExtension(),foundLocal,filechildren[childIdx].getId().toString(),remoteAlwaysPulled,startTag,counter);
										}
									}
								}
								else if(filechildren[childIdx] instanceof HierarchyFolder)
								{
									if(item.getUseSubDirectories())
									{
										if(!found)
										{
											String subfullpath = null;
									
											File subcurdir = null;
									
											try
											{
												// Subfolder paths are checked like files so a remote
												// folder name cannot escape the current directory.
												subfullpath = curdir.getCanonicalPath() + File.separator + filechildren[childIdx].getName();
												subcurdir = new File(subfullpath);
												checkWithinDirectory(curdir,subcurdir);
											}
											catch(IOException ioe)
											{
												throw new DataResourceException(ioe.getMessage(),ioe);
											}
									
											// Recursion goes one level deeper. The nested result
											// is not used here.
											this.checkDirectoryForFilePull(hm,re,item,filechildren[childIdx].getId().toString(),subfullpath,subcurdir,count+1,startTag,counter);
										}
									}
								}
							}
							catch(ThreadDeath tdd)
							{
								throw tdd;
							}
							catch(DataResourceException dre)
							{
								if(item.getAbortOnError())
									throw dre;
									
								
								DataResourceException nr = new DataResourceException("An error occurred for '" + filechildren[childIdx].getId() + "', but sync is continuing: " + dre.getMessage(),dre);
								this.log(nr,"error",re);
							}
							catch(Throwable t)
							{
								if(item.getAbortOnError())
								{
									throw new DataResourceException(t.getMessage(),t);
								}
								else
								{
									DataResourceException nr = new DataResourceException("An error occurred for '" + filechildren[childIdx].getId() + "', but sync is continuing: " + t.getMessage(),t);
									this.log(nr,"error",re);
								}
							}
							
						} // for each child...
					}
					
					// The top level always returns false, and nested levels return true once their
					// children have been processed.
					if(count<1)
						return false;
					else
						return true;
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
			}	
		}
		else
		{
			// The configured remote folder name is expanded only for the error message.
			String rf = item.getRemoteFolder();
			if(rf!=null)
				rf = com.brivolor.data.StringValue.expandString(rf,true,null,null);

			throw new DataResourceException("There is no remote folder '" + rf + "'");
		}
		
		return false;
	}
	
}
