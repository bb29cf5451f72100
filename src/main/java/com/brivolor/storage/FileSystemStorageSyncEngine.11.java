package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {
  private java.lang.Object criticalSection = new java.lang.Object ();
  private java.util.ArrayList lastFilesSynced = new java.util.ArrayList ();

  /*
   * Compares a local directory with its remote folder: pushes new or changed local files, deletes remote entries that
   * no longer exist locally and recurses into subdirectories
   *
   * @return If a file was modified, returns true
   */
  private boolean checkDirectoryForFileSynchronizePush (java.util.HashMap hs, com.brivolor.storage.RemoteStorageEngine mle, com.brivolor.storage.FileSystemStorageSyncSourceItem si, String parentId, String fullpath, java.io.File directory, String tooltipTxt, com.brivolor.data.IntValue cnt)
      throws com.brivolor.exception.DataResourceException {
    if (isAvailable () == false) {
      debug (this, getName () + " is not available.  Process aborted.");

      return false;
    }
    pauseCheck ();

    boolean ignoreit = ignoreFile (si, directory);

    if (ignoreit == true)
    {
      return false;
    }

    boolean mod = false;

    try {
      java.io.File[] files = null;
      try {
        files = com.brivolor.io.FileUtility.getFiles (directory);
      }
      catch (java.io.IOException ie2) {
        throw new com.brivolor.exception.DataResourceException (ie2.getMessage (), ie2);
      }

      if ((files != null) && (files.length > 0)) {
        if (isAvailable () == false) {
          debug (this, getName () + " is not available.  Process aborted.");

          return false;
        }
        boolean ignore = hasIgnoreFile (files);

        if (ignore == true) {
          return false;
        }
        pauseCheck ();

        java.io.File[] subdirs = null;

        if (si.getUseSubDirectories ()) {
          try {
            subdirs = com.brivolor.io.FileUtility.getDirectories (directory, false);
          }
          catch (java.io.IOException ie2) {
            throw new com.brivolor.exception.DataResourceException (ie2.getMessage (), ie2);
          }
        }
        if ((((files != null) && (files.length > 0)) || ((subdirs != null) && (subdirs.length > 0)))) {
          if (isAvailable () == false) {
            debug (this, getName () + " is not available.  Process aborted.");

            return false;
          }
          pauseCheck ();

          boolean found = false;
          com.brivolor.hierarchy.HierarchyFolder fold = mle.getRemoteFolder (parentId);

          if (fold != null) {
            com.brivolor.hierarchy.HierarchyObject debug = mle.getRemoteMostRecentFolderChildByName (fold.getId ().toString (), directory.getName ());
            com.brivolor.hierarchy.HierarchyObject[] f2 = null;

            if ((files != null) && (files.length > 0)) {
              if (debug != null) {
                found = true;
                fold = (com.brivolor.hierarchy.HierarchyFolder)debug;
              }
              if (isAvailable () == false) {
                debug (this, getName () + " is not available.  Process aborted.");

                return false;
              }
              pauseCheck ();
              if (found == false) {
                String ft = si.getFolderType ();

                if (ft != null) {
                  ft = com.brivolor.data.StringValue.expandString (ft, true, null, null);
                }
                com.brivolor.hierarchy.HierarchyFolderType hft = mle.getRemoteFolderType (ft);

                if (hft == null) {
                  throw new com.brivolor.exception.DataResourceException ("There is no folder type '" + ft + "'");
                }
                String newfold = directory.getName ();
                String subid = mle.saveNewFolder (newfold, fold.getId ().toString (), hft.getId ().toString ());

                if (isAvailable () == false) {
                  debug (this, getName () + " is not available.  Process aborted.");

                  return false;
                }
                pauseCheck ();
                fold = mle.getRemoteFolder (subid);
                com.brivolor.hierarchy.HierarchyObject[] temp = {fold};

                f2 = null;
              } else {
                f2 = mle.getRemoteFolderChildren (fold.getId ().toString ());
              }

              for (int x = 0; x < files.length; x++) {
                if (isAvailable () == false) {
                  debug (this, getName () + " is not available.  Process aborted.");

                  return false;
                }
                pauseCheck ();
                try {
                  boolean foundit = false;

                  found = false;
                  java.io.File f = files[x];

                  try {
                    fullpath = f.getCanonicalPath ();
                  }
                  catch (java.io.IOException ie2) {
                    throw new com.brivolor.exception.DataResourceException (ie2.getMessage (), ie2);
                  }
                  com.brivolor.hierarchy.HierarchyObject rfile = null;
                  int cnter = 0;

                  if (f2 != null) {
                    for (int b = 0; b < f2.length; b++) {
                      if (f2[b] != null) {
                        String name = f2[b].getName ();

                        if (name.equalsIgnoreCase (f.getName ())) {
                          if (f2[b] instanceof com.brivolor.hierarchy.HierarchyFile) {
                            found = true;
                            rfile = f2[b];
                            cnter++;

                            break;
                          }
                        }
                      }
                    }

                  }
                  if (cnter > 1) {
                    throw new com.brivolor.exception.DataResourceException ("Push failed: There is more than one child named '" + rfile.getName () + "' in '" + fold.getId () +
                            "'");
                  }
                  if (!found) {
                    com.brivolor.data.TimestampValue timestamp = new com.brivolor.data.TimestampValue ();
                    long sizeRemote = 0L;
                    com.brivolor.data.LongValue longvalue = new com.brivolor.data.LongValue (0L);
                    long sizeLocal = 0L;
                    String remoteFileId = getLocalFileId (mle, f, true, timestamp, longvalue);

                    if (remoteFileId != null) {
                      rfile = new com.brivolor.hierarchy.HierarchyFile (new com.brivolor.data.GUIDId (remoteFileId));
                      found = true;
                    }
                  }
                  if (!found) {
                    String ext = com.brivolor.io.FileUtility.getSuffix (f);

                    if ((ext != null) && ((ext.equalsIgnoreCase ("estmp")) || (ext.equalsIgnoreCase ("esold")) || (ext.equalsIgnoreCase ("writing")) || (ext.equalsIgnoreCase ("essync"))
                            || (ext.equalsIgnoreCase ("tmp")))) {
                      continue;
                    }
                    String folderId = fold.getId ().toString ();
                    String id = pushLocalFile (mle, f, folderId, tooltipTxt, cnt, si);

                    if (id != null) {
                      mod = true;
                    }
                  } else {
                    String folderId = null;

                    if (fold != null) {
                      folderId = fold.getId ().toString ();
                    } else {
                      folderId = parentId;
                    }
                    if (si.getSynchronizeUpdatesByDate ()) {
                      mod = pushIfLocalNewer (mle, si, folderId, f, rfile.getId ().toString (), true, tooltipTxt, cnt, true, 0L, 0L);
                    } else {
                      mod = pushIfLocalDifferent (mle, si, folderId, f, rfile.getId ().toString (), true, tooltipTxt, cnt);
                    }
                  }
                }
                catch (ThreadDeath dcd) {
                  throw dcd;
                }
                catch (com.brivolor.exception.DataResourceException ioe) {
                  if (si.getAbortOnError ()) {
                    throw ioe;
                  }
                  com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + files[x].getCanonicalPath () +
                        "', but sync is continuing: " + ioe.getMessage (), ioe);

                  log (ioe2, "error", mle);
                }
                catch (Throwable e) {
                  if (si.getAbortOnError ()) {
                    throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
                  }
                  com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + files[x].getCanonicalPath () +
                        "', but sync is continuing: " + e.getMessage (), e);

                  log (ioe2, "error", mle);
                }
              }
              if (f2 != null) {
                for (int y = 0; y < f2.length; y++) {
                  if (f2[y] != null) {
                    try {
                      String name = f2[y].getName ();

                      found = false;
                      if (f2[y] instanceof com.brivolor.hierarchy.HierarchyFile) {
                        for (int x = 0; x < files.length; x++) {
                          java.io.File f = files[x];
                          if (name.equalsIgnoreCase (f.getName ()) == true) {
                            found = true;

                            break;
                          }
                        }
                        if (found == false) {
                          mle.deleteRemoteObject (f2[y].getId ().toString ());
                          lastFilesSynced.add (f2[y].getId () + " deleted from the server.");
                          notifyFilesSynced ();
                          cnt.setValue (cnt.getValue () + 1);
                          updateSystemTrayToolTip (tooltipTxt + ": " + cnt.getValue () + " files processed.");

                          if (isAvailable () == false) {
                            debug (this, getName () + " is not available.  Process aborted.");

                            return false;
                          }
                          pauseCheck ();
                        }
                      } else {
                        for (int x = 0; x < subdirs.length; x++) {
                          java.io.File f = subdirs[x];
                          if (name.equalsIgnoreCase (f.getName ()) == true) {
                            found = true;

                            break;
                          }
                        }
                        if (found == false) {
                          mle.deleteRemoteObject (f2[y].getId ().toString ());
                          lastFilesSynced.add (f2[y].getId () + " deleted from the server.");
                          notifyFilesSynced ();
                          cnt.setValue (cnt.getValue () + 1);
                          updateSystemTrayToolTip (tooltipTxt + ": " + cnt.getValue () + " files processed.");

                          if (isAvailable () == false) {
                            debug (this, getName () + " is not available.  Process aborted.");

                            return false;
                          }
                          pauseCheck ();
                        }
                      }
                    }
                    catch (ThreadDeath dcd) {
                      throw dcd;
                    }
                    catch (com.brivolor.exception.DataResourceException ioe) {
                      if (si.getAbortOnError ()) {
                        throw ioe;
                      }
                      com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + f2[y].getId () + "', but sync is continuing: " +
                            ioe.getMessage (), ioe);

                      log (ioe2, "error", mle);
                    }
                    catch (Throwable e) {
                      if (si.getAbortOnError ()) {
                        throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
                      }
                      com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + f2[y].getId () + "', but sync is continuing: " +
                            e.getMessage (), e);

                      log (ioe2, "error", mle);
                    }
                  }
                }

              }

            }

            if (si.getUseSubDirectories ()) {
              if ((subdirs != null) && (subdirs.length > 0)) {
                for (int x = 0; x < subdirs.length; x++) {
                  if (isAvailable () == false) {
                    debug (this, getName () + " is not available.  Process aborted.");

                    return false;
                  }
                  pauseCheck ();
                  String np = null;
                  try {
                    try {
                      np = subdirs[x].getCanonicalPath ();
                    }
                    catch (java.io.IOException ie2) {
                      throw new com.brivolor.exception.DataResourceException (ie2.getMessage (), ie2);
                    }
                    boolean foundit = false;

                    if (f2 != null) {
                      for (int b = 0; b < f2.length; b++) {
                        if ((f2[b] instanceof com.brivolor.hierarchy.HierarchyFolder) && (f2[b].getName ().equalsIgnoreCase (subdirs[x].getName ()))) {
                          mod = checkDirectoryForFileSynchronizePush (hs, mle, si, fold.getId ().toString (), np, subdirs[x], tooltipTxt, cnt);
                          foundit = true;

                          break;
                        }
                      }
                    }

                    if (!foundit) {
                      mod = checkDirectoryForFileSynchronizePush (hs, mle, si, fold.getId ().toString (), np, subdirs[x], tooltipTxt, cnt);
                    }
                  }
                  catch (ThreadDeath dcd) {
                    throw dcd;
                  }
                  catch (com.brivolor.exception.DataResourceException ioe) {
                    if (si.getAbortOnError ()) {
                      throw ioe;
                    }
                    com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + subdirs[x].getCanonicalPath () +
                            "', but sync is continuing: " + ioe.getMessage (), ioe);

                    log (ioe2, "error", mle);
                  }
                  catch (Throwable e) {
                    if (si.getAbortOnError ()) {
                      throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
                    }
                    com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + subdirs[x].getCanonicalPath () +
                            "', but sync is continuing: " + e.getMessage (), e);

                    log (ioe2, "error", mle);
                  }

                }

              }

            }

          } else {
            String rf = si.getRemoteFolder ();

            if (rf != null) {
              rf = com.brivolor.data.StringValue.expandString (rf, true, null, null);
            }
            throw new com.brivolor.exception.DataResourceException ("There is no remote folder '" + rf + "'");
          }

        } else {
          return false;
        }

      } else {
        com.brivolor.hierarchy.HierarchyFolder fold = mle.getRemoteFolder (parentId);

        if (fold != null) {
          com.brivolor.hierarchy.HierarchyObject ho = mle.getRemoteMostRecentFolderChildByName (fold.getId ().toString (), directory.getName ());

          if ((ho != null) && (ho instanceof com.brivolor.hierarchy.HierarchyFolder)) {
            fold = (com.brivolor.hierarchy.HierarchyFolder)ho;
            if (isAvailable () == false) {
              debug (this, getName () + " is not available.  Process aborted.");

              return false;
            }
            pauseCheck ();
            mle.deleteRemoteObject (fold.getId ().toString ());
            lastFilesSynced.add (fold.getId () + " deleted from the server.");
            notifyFilesSynced ();
            cnt.setValue (cnt.getValue () + 1);
            updateSystemTrayToolTip (tooltipTxt + ": " + cnt.getValue () + " files processed.");

            return true;
          }

        }

        return false;
      }
    }
    catch (java.io.IOException ioe) {
      throw new com.brivolor.exception.DataResourceException (ioe.getMessage (), ioe);
    }

    return mod;
  }

  private java.util.HashMap getLocalFileIds (java.io.File f, java.util.HashMap hs, java.util.HashMap hs2, int cnt, boolean delete)
      throws com.brivolor.exception.DataResourceException {
    String path = null;

    try {
      path = getWorkingDirectory () + java.io.File.separator + "ids.essync";
    }
    catch (java.lang.Exception e) {
      throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
    }
    hs = getLocalFileIds (f, hs, hs2, cnt, delete, false, path);
    try {
      path = f.getCanonicalPath () + java.io.File.separator + "ids.essync";
    }
    catch (java.lang.Exception e) {
      throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
    }

    hs = getLocalFileIds (f, hs, hs2, cnt, delete, true, path);

    return hs;
  }

  private java.util.HashMap getLocalFileIds (java.io.File orig, java.util.HashMap hs, java.util.HashMap hs2, int cnt, boolean delete, boolean recurse, String path)
      throws com.brivolor.exception.DataResourceException {
    if (cnt >= 30) {
      return hs;
    }
    try {
      synchronized (criticalSection) {
        if (com.brivolor.io.FileUtility.exists (path)) {
          byte[] b = com.brivolor.io.FileUtility.read (path);
          com.brivolor.storage.SyncItem[] c = (com.brivolor.storage.SyncItem[])com.brivolor.io.xml.XMLUtility.decode (b);

          if (c != null) {
            java.io.File parentFile = new java.io.File (path);

            for (int x = 0; x < c.length; x++) {
              String fn = c[x].getFileName ();

              try {
                fn = com.brivolor.io.xml.XMLUtility.decodeString (fn);
                c[x].setFileName (fn);
              }
              catch (java.lang.Exception e) {
              }
              if (com.brivolor.io.FileUtility.exists (fn)) {
                hs.put (c[x].getId (), c[x]);
              } else {
                hs2.put (c[x].getId (), c[x]);
                if (delete) {
                  removeLocalFileId (parentFile, c[x].getId ());
                }

              }

            }

          }

        }

        if (recurse) {
          java.io.File[] files = orig.listFiles ();

          if (files != null) {
            for (int x = 0; x < files.length; x++) {
              if (files[x].isDirectory ()) {
                String newPath = files[x].getCanonicalPath () + java.io.File.separator + "ids.essync";

                hs = getLocalFileIds (files[x], hs, hs2, cnt + 1, delete, recurse, newPath);
              }
            }
          }
        }

        return hs;
      }
    }
    catch (java.io.IOException e) {
      throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
    }
  }
}
