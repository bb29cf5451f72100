package com.brivolor.storage;

import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Sync engine that copies, pulls and deletes files between local folders, or between local folders
 * and a remote storage engine, and reports progress in the system tray tooltip.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener
{
	/**
	 * One readable line per action, such as "<src> copied to <dst>" or "<path> deleted.". Each
	 * line is added just before notifyFilesSynced.
	 */
	private ArrayList lastFilesSynced=new ArrayList(); 
	
	/**
	 * Pulls f toward fullpath. With no remote engine both are local paths. Returns true when f was
	 * handled, including a directory whose children were walked. The counter is shared across
	 * recursive calls, so it keeps a running total for the whole sync.
	 */
	private boolean checkForFilePull(HashMap hm,RemoteStorageEngine re,FileSystemStorageSyncSourceItem item,String fullpath,File f,String startTag,IntValue counter)
		throws DataResourceException
	{
		// Availability and pause are checked again before each later step, so a stop or pause
		// takes effect between file actions rather than only at entry.
		if(!isAvailable())
		{
			return false;
		}
		boolean processed=false;
		boolean ignore=ignoreFile(item,f);
		if(ignore)
		{
			return false;
		}
		pauseCheck();
		boolean found=false;
		String rf=item.getRemoteFolder();
		if(rf!=null)
		{
			rf=StringValue.expandString(rf,true,null,null);
		}
		//if this is a local to local folder sync
		if(re==null)
		{
			
			File dest=new File(fullpath);
			
			try
			{
				if(dest!=null&&!dest.exists()&&f.isDirectory())
				{
					if(item.getPullNew())
					{
						FileUtility.createDirectory(dest);
					}
				}
				else if(!dest.exists()&&f.isFile())
				{
					if(!item.getPullNew())
					{
						return false;
					}
					else
					{
						String st=startTag+": "+counter.getValue()+" files processed.  Copying '"+f.getName()+"'...";
						updateSystemTrayToolTip(st);	
						
						FileUtility.copy(f,dest);
						lastFilesSynced.add(f.getCanonicalPath()+" copied to "+dest.getCanonicalPath());
						notifyFilesSynced();
						
						counter.setValue(counter.getValue()+1);
						updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
						// The copy takes the source's modification time instead of the time it was
						// written.
						dest.setLastModified(f.lastModified());
						return true;
					}
				}
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
			if(!isAvailable())
			{
				return false;
			}
			pauseCheck();
			
			if(dest!=null&&dest.exists()&&dest.isFile())
			{
				if(!f.isFile())
				{
					// A file destination can only be matched by a file source.
					throw new DataResourceException("A source directory cannot point to a single file for a destination.  The destination must be a directory.");
				}
				if(item.getPullUpdates())
				{	
			
					boolean skip=false;
					if(item.getConfirmFileSystemCapture())
					{
						// A true answer from the prompt means this path is skipped.
						skip=promptForSave(fullpath);
					}
					
					if(!skip)
					{
						boolean localAlwaysPushed=item.getPullLocalAlways();
						if(localAlwaysPushed||item.getPullByDate())
						{
							processed=pullFileSystemIfRemoteNewer(f,dest,localAlwaysPushed,item.getUseSubDirectories(),startTag,counter);
							return processed;
						}
					}
				}
			}
			else
			{
				if(!dest.exists())
				{
					try
					{
						FileUtility.createDirectory(dest);
					}
					catch(ThreadDeath tdd)
					{
						throw tdd;
					}
					catch(Throwable t2)
					{
						throw new DataResourceException(t2.getMessage(),t2);
					}
					// Runs after createDirectory as well, so the path exists as a directory before
					// its children are listed.
					dest.mkdirs();	
				}
				File[] children=dest.listFiles();
				
				if(!isAvailable())
				{
					return false;
				}
				pauseCheck();

				//While a local to local folder sync
				//it is possible that the file we are
				//traversing here is not a single file
				//but a folder.
				
				//If it is indeed a folder, then we only 
				//recurse further for more files.
				//we do not do anything else here.
				if(!found&&!f.isFile())
				{
					// listFiles returns null when f is not a directory or cannot be read, so the
					// loop is guarded.
					File[] schildren=f.listFiles();
					if(schildren!=null)
					{
						for(int y=0;y<schildren.length;y++)
						{
							String fp2=null;
							if(schildren[y]!=null)
							{	
								fp2=schildren[y].getName();
								checkForFilePull(hm,re,item,fullpath+File.separator+fp2,schildren[y],startTag,counter);
							}
						}
						
					}
					//What we were looking at was a directory 
					//and we have already recursed further with it,
					//so we can bail right now and not examine anything else for what we were
					//looking at here in this first method call.
					//The rest was for the children.
					return true;
				}
				
				String nm=null;
				if(children!=null)
				{
					for(int y=0;y<children.length;y++)
					{
						if(children[y]!=null)
						{	
							nm=children[y].getName();
							// Names are compared case-insensitively, so "A.txt" in the destination
							// matches a source named "a.txt".
							if(nm.equalsIgnoreCase(f.getName()))
							{
								found=true;
								break;
							}
						}
					}
				}
				boolean skip=false;
				if(!found)
				{
		
					if(item.getConfirmFileSystemCapture())
					{
						skip=promptForSave(fullpath);
					}
					
					if(!skip)
					{
						if(!isAvailable())
						{
							return false;
						}
						pauseCheck();
						try
						{	
							if(item.getPushNew())
							{
								if(f.isFile())
								{
									// The target keeps the source's file name inside the
									// destination directory.
									File out=new File(dest.getCanonicalPath()+File.separator+f.getName());
									String st=startTag+": "+counter.getValue()+" files processed.  Copying '"+f.getName()+"'...";
									updateSystemTrayToolTip(st);	
									FileUtility.copy(f,out);
									lastFilesSynced.add(f.getCanonicalPath()+" copied to "+out.getCanonicalPath());
									notifyFilesSynced();
									counter.setValue(counter.getValue()+1);
									updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
									out.setLastModified(f.lastModified());
								}
								else if(f.isDirectory())
								{
									int count=0;
									String st=startTag+": "+counter.getValue()+" files processed.  Copying directory '"+f.getName()+"'...";
									updateSystemTrayToolTip(st);	
									// A directory copy adds the number of files it copied to the
									// counter, not 1. For example, a folder of 12 files moves the
									// counter from 5 to 17.
									count=FileUtility.copyDirectoryReturnCount(f,dest.getCanonicalPath(),item.getUseSubDirectories(),true);
									lastFilesSynced.add(f.getCanonicalPath()+" copied to "+dest.getCanonicalPath());
									notifyFilesSynced();
									counter.setValue(counter.getValue()+count);
									updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
								}
								else
								{
									return false;
								}
								
								return true;
							}	
						
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
						
						
					}
				}
				else
				{
					if(item.getConfirmFileSystemCapture())
					{
						skip=promptForSave(fullpath);
					}
					
					if(!skip)
					{
						boolean localAlwaysPushed=item.getPushLocalAlways();
						if(localAlwaysPushed||item.getPushByDate())
						{
							if(item.getPushUpdates())
							{
								processed=pushFileSystemIfLocalNewer(f,dest,localAlwaysPushed,item.getUseSubDirectories(),startTag,counter);
								return processed;
							}
						}
					}
				}
			}
		}
		else
		{
			
			// In remote mode the item's remote folder must exist, or the pull fails with an
			// exception.
			HierarchyFolder fold=re.getRemoteFolder(rf);
			if(fold == null)
				throw new DataResourceException("There is no remote folder '"+rf+"'");
			debug(this,"Obtained remote folder '"+rf+"'.");
			HierarchyObject foundFile=null;
			// When the remote folder has several entries with this name, only the most recent one
			// is compared.
			foundFile=re.getRemoteMostRecentFileChildByName(fold.getId().toString(),f.getName());
			if(foundFile!=null)
			{
				found=true;
			}
			if(!isAvailable())
			{
				return false;
			}
			pauseCheck();
			if(!found)
			{
				debug(this,"No file with name '"+f.getName()+"' could be found in remote folder '"+rf+"'.");	
			}
			else
			{
					debug(this,"Found file with name '"+f.getName()+"' in remote folder '"+rf+"'.");
					
					boolean remoteAlwaysPulled=item.getPullRemoteAlways();
					if(remoteAlwaysPulled||item.getPullByDate())
					{
						processed=pullIfRemoteNewer(re,item.getAddEncryptExtension(),f,foundFile.getId().toString(),remoteAlwaysPulled,startTag,counter);
						return processed;
					}
					else
					{
						try
						{
							debug(this,"Skipping file '"+f.getCanonicalPath()+"' in remote folder '"+rf+"' based on flags.");
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
					}
			}
		}
		return false;
	}
	
	/**
	 * Synchronizes f with the newest same-named file in the item's remote folder. Only a remote
	 * entry that is not a HierarchyFile returns true here, through the folder walk.
	 */
	private boolean checkForFileSynchronizePull(HashMap hm,RemoteStorageEngine re,FileSystemStorageSyncSourceItem item,String fullpath,File f,String startTag,IntValue counter)
		throws DataResourceException
	{
		if(!isAvailable())
		{
			return false;
		}
		pauseCheck();
		boolean processed=false;
		boolean ignore=ignoreFile(item,f);
		if(ignore)
		{
			return false;
		}
		boolean found=false;
		if(re!=null)
		{
			
			
			String rf=item.getRemoteFolder();
			if(rf!=null)
			{
				rf=StringValue.expandString(rf,true,null,null);
			}
			HierarchyFolder fold=re.getRemoteFolder(rf);
			if(fold != null)
			{
				HierarchyObject foundFile=null;
				foundFile=re.getRemoteMostRecentFileChildByName(fold.getId().toString(),f.getName());
				if(foundFile!=null)
				{
					found=true;
				}
			
				if(!isAvailable())
				{
					return false;
				}
				pauseCheck();
				if(!found)
				{
				
					try
					{
						// The local file has no counterpart in the remote folder, so it is
						// removed. A failed delete is ignored and does not stop the sync.
						FileUtility.delete(f,false,false);
					}
					catch(ThreadDeath tdd)
					{
						throw tdd;
					}
					catch(Throwable fnf)
					{
					}
				}
				else
				{
					if(!(foundFile instanceof HierarchyFile))
					{
						String rf2=item.getRemoteFolder();
						if(rf2!=null)
						{
							rf2=StringValue.expandString(rf,true,null,null);
						}
						boolean processedfolder=checkDirectoryForFileSynchronizePull(hm,re,item,rf2,fullpath,f,0,startTag,counter);
						return processedfolder;
					}
					else
					{
						// The by-date setting picks between copying only newer remote files and
						// copying any that differ.
						if((item.getSynchronizeUpdatesByDate()))
						{
							processed=pullIfRemoteNewer(re,item.getAddEncryptExtension(),f,foundFile.getId().toString(),true,startTag,counter);
						}
						else
						{
							processed=pullIfRemoteDifferent(re,item.getAddEncryptExtension(),f,foundFile.getId().toString(),true,startTag,counter);
						}
					}
				}
			}
			else
			{
				//the remote folder is gone, so delete the local folder.
				try
				{
					// A missing remote folder removes the whole local parent folder of f, not just
					// f, and counts as one processed file.
					FileUtility.delete(f.getParentFile(),false,false);
					lastFilesSynced.add(f.getParentFile().getCanonicalPath()+" deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable fnf)
				{
				}
			}
		}
		
		return false;
	}	
	
	/**
	 * Mirrors a local source into the local tree at f. The item's remote folder must hold the
	 * source path matching f, because new File(rf) needs a non-null path. When that source no
	 * longer exists, f is deleted. Recursion below calls setRemoteFolder on the shared item for
	 * every entry, so afterwards the item holds the path of the last entry visited, not the one it
	 * started with.
	 */
	private boolean checkForLocalFileSynchronizePull(HashMap hm,RemoteStorageEngine re,FileSystemStorageSyncSourceItem item,String fullpath,File f,String startTag,IntValue counter) throws DataResourceException
	{
		if(!isAvailable())
		{
			return false;
		}
		pauseCheck();
		boolean processed=false;
		boolean ignore=ignoreFile(item,f);
		if(ignore)
		{
			return false;
		}
		boolean found=false;
		//if this is a local to local folder sync
		if(re==null)
		{
			String rf=item.getRemoteFolder();
			if(rf!=null)
			{
				rf=StringValue.expandString(rf,true,null,null);
			}
			File destf=new File(rf);
			if(destf!=null&&!destf.exists()&&f.isDirectory())
			{
				try
				{
					FileUtility.delete(f,item.getUseSubDirectories(),false);
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable fnf)
				{
				}
				return true;
			}
			else if(destf!=null&&!destf.exists()&&f.isFile())
			{
				try
				{
					FileUtility.delete(f,false,false);
					
					lastFilesSynced.add(f.getCanonicalPath()+" deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable fnf)
				{
					try
					{
						log("Count not delete '"+f.getCanonicalPath()+"': "+fnf.getMessage(),"warning",re);
					}
					catch(IOException ioe)
					{
					}
				}
				return true;
			}
			else
			{
				try
				{
					
					if(f.isFile()&&destf.isFile())
					{
						if((item.getSynchronizeUpdatesByDate()))
						{
							processed=pullIfRemoteLocalFileNewer(f,destf,true,startTag,counter);
							return true;
						}
						else
						{
							processed=pullIfRemoteLocalFileDifferent(f,destf,true,startTag,counter);
							return true;
						}
					}
					else if(f.isFile()&&destf.isDirectory())
					{
						FileUtility.delete(f,false,false);
						{
							String st=startTag+": "+counter.getValue()+" files processed.  Copying '"+destf.getName()+"'...";
							updateSystemTrayToolTip(st);
							FileUtility.copy(destf,f);
							lastFilesSynced.add(destf.getCanonicalPath()+" copied to "+f.getCanonicalPath());
							notifyFilesSynced();
							counter.setValue(counter.getValue()+1);
							updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
							destf.setLastModified(f.lastModified());
						}
						return true;
					}
					else if(destf.isFile())
					{
						if(f.exists()&&f.isDirectory())
						{
							FileUtility.delete(f,false,false);
							int count=FileUtility.copyDirectoryReturnCount(destf,f.getCanonicalPath(),item.getUseSubDirectories(),true);
							lastFilesSynced.add(destf.getCanonicalPath()+" copied to "+f.getCanonicalPath());
							notifyFilesSynced();
							counter.setValue(counter.getValue()+count);
							updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
						}
						else if(!f.exists()&&f.isDirectory())
						{
							int count=FileUtility.copyDirectoryReturnCount(destf,f.getCanonicalPath(),item.getUseSubDirectories(),true);
							lastFilesSynced.add(destf.getCanonicalPath()+" copied to "+f.getCanonicalPath());
							notifyFilesSynced();
							counter.setValue(counter.getValue()+count);
							updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
						}
						else if(!f.exists())
						{
							String st=startTag+": "+counter.getValue()+" files processed.  Copying '"+destf.getName()+"'...";
							updateSystemTrayToolTip(st);
							FileUtility.copy(destf,f);
							lastFilesSynced.add(destf.getCanonicalPath()+" copied to "+f.getCanonicalPath());
							notifyFilesSynced();
							counter.setValue(counter.getValue()+1);
							updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
							destf.setLastModified(f.lastModified());
						}
						return true;
						
					}
					else
					{
						// The source listing is taken before f is created, so it reflects only the
						// source side.
						File children[]=destf.listFiles();
						
						if(!f.exists())
						{
							// A missing local directory is created before its entries are listed,
							// so the first pass sees an empty array rather than null.
							FileUtility.createDirectory(f);
							f.mkdirs();
						}
						File fz[]=f.listFiles();
						File nf=null;
						if(fz!=null)
						{
							DataResourceException dre2;
							// First pass, over local entries. A local entry whose source is
							// missing is handed to the recursive call, where the missing source
							// leads to its deletion. Directories are only descended when
							// sub-directories are enabled.
							for(int x=0;x<fz.length;x++)
							{
								try
								{
									nf=new File(destf.getCanonicalPath()+File.separator+fz[x].getName());
									if(!nf.exists())
									{
										item.setRemoteFolder(nf.getCanonicalPath());
										checkForLocalFileSynchronizePull(hm,re,item,fz[x].getCanonicalPath(),fz[x],startTag,counter);
										
									}
									else if((nf.isDirectory()&&item.getUseSubDirectories())||(nf.isFile()))
									{
										
										item.setRemoteFolder(nf.getCanonicalPath());
										checkForLocalFileSynchronizePull(hm,re,item,fz[x].getCanonicalPath(),fz[x],startTag,counter);
									}
								}	
								catch(ThreadDeath tdd)
								{
									throw tdd;
								}
								catch(DataResourceException dre3)
								{
									// With abort-on-error the failure ends the whole sync.
									// Otherwise it is logged and the loop moves on to the next
									// entry.
									if(item.getAbortOnError())
									{
										throw dre3;
									}
									else
									{
										dre2=new DataResourceException("An error occurred for '"+fz[x].getCanonicalPath()+"', but sync is continuing: "+dre3.getMessage(),dre3);
										log(dre2,"error",re);
									}
								}
								catch(Throwable t)
								{
									if(item.getAbortOnError())
									{
										throw new DataResourceException(t.getMessage(),t);
									}
									else
									{
										dre2=new DataResourceException("An error occurred for '"+fz[x].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t);
										log(dre2,"error",re);
									}
								}
							}	
						}
						
						if(children!=null)
						{
							DataResourceException dre2;
							
							// Second pass, over source entries. Each is mapped to the same name
							// under f, so files missing locally get copied in.
							for(int x=0;x<children.length;x++)
							{
								try
								{
									if(children[x].isFile())
									{
										nf=new File(f.getCanonicalPath()+File.separator+children[x].getName());
										item.setRemoteFolder(children[x].getCanonicalPath());
										checkForLocalFileSynchronizePull(hm,re,item,nf.getCanonicalPath(),nf,startTag,counter);
									}
									else if(children[x].isDirectory()&&item.getUseSubDirectories())
									{
										nf=new File(f.getCanonicalPath()+File.separator+children[x].getName());
										item.setRemoteFolder(children[x].getCanonicalPath());
										checkForLocalFileSynchronizePull(hm,re,item,nf.getCanonicalPath(),nf,startTag,counter);
									}
								}
									
								catch(ThreadDeath tdd)
								{
									throw tdd;
								}
								catch(DataResourceException dre3)
								{
									if(item.getAbortOnError())
									{
										throw dre3;
									}
									else
									{
										dre2=new DataResourceException("An error occurred for '"+children[x].getCanonicalPath()+"', but sync is continuing: "+dre3.getMessage(),dre3);
										log(dre2,"error",re);
									}
								}
								catch(Throwable t)
								{
									if(item.getAbortOnError())
									{
										throw new DataResourceException(t.getMessage(),t);
									}
									else
									{
										dre2=new DataResourceException("An error occurred for '"+children[x].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t);
										log(dre2,"error",re);
									}
								}
							}
						}
						
						
					}
					return true;
				}	
				catch(IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
			}
			
		}
		
		return false;
	}	
	
	/**
	 * True if any GUID in the map has a "<guid>.estmp" marker in this directory. An empty map
	 * always gives false.
	 */
	private boolean alreadyProcessed(HashMap guids,File directory)
		throws DataResourceException
	{
		String g;
		Collection c=guids.values();
		String[] vs=null;
		if(c!=null)
		{
			// The map's values are copied into an array before the marker checks.
			vs=(String[])c.toArray(new String[0]);
			if(vs!=null)
			{	
				for(int i=0;i<vs.length;i++)
				{
					g=vs[i];
					if(g!=null)	
					{
						try
						{
							if(FileUtility.exists(directory.getCanonicalPath()+File.separator+g+".estmp"))	
							{
								return true;
							}
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
						
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates a fresh GUID and adds it to the map before writing the one-byte "<guid>.estmp"
	 * marker. If the write fails, the GUID stays in the map. A failed write never throws; it is
	 * logged as a warning and reported as false.
	 */
	private boolean setProcessing(HashMap guids,File directory)
		throws DataResourceException
	{
		String guid=GUIDUtility.generateGUIDString();
		guids.put(guid,guid);
		byte[] bs=new byte[1];
		String fn=null;
		try
		{
			fn=directory.getCanonicalPath()+File.separator+guid+".estmp";
			FileUtility.write(fn,bs);
			return true;
		}
		catch(IOException ioe)
		{
			String m=ioe.getMessage();
			// Access-denied is recognised only by case-insensitive matching on the exception text.
			// It gets a shorter message but is otherwise handled like any other write failure.
			if(m!=null&&m.toLowerCase().indexOf("(access is denied)".toLowerCase())>=0)
			{
				String msg="Warning: Could not write temp file '"+fn+"'.  Access denied, but process unaffected.";
				debug(this,msg);
				log(msg,"warning",(RemoteStorageEngine)null);
			}
			else
			{
				String msg="Warning: Could not write temp file '"+fn+"': "+ioe.getMessage()+". Process continuing...";
				debug(this,msg);
				DataResourceException d=new DataResourceException(msg,ioe);
				log(d.getMessage(),"warning",(RemoteStorageEngine)null);
			}
			return false;
		}
	}
	
	/**
	 * Deletes only the first existing marker it finds and returns true. It returns false when none
	 * of the map's GUIDs has a marker here.
	 */
	private boolean removeProcessing(HashMap guids,File directory)
		throws DataResourceException
	{
		String g;
		Collection c=guids.values();
		String[] vs=null;
		if(c!=null)
		{
			vs=(String[])c.toArray(new String[0]);
			if(vs!=null)
			{	
				for(int i=0;i<vs.length;i++)
				{
					g=vs[i];
					if(g!=null)	
					{
						try
						{
							
							String ss=directory.getCanonicalPath()+File.separator+g+".estmp";
							if(FileUtility.exists(ss))	
							{
								FileUtility.delete(ss);
								return true;
							}
						}
						catch(FileNotFoundException fnf)
						{
							//unlikely.
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
					}
				}
			}
		}
		return false;
	}
	
	
}
