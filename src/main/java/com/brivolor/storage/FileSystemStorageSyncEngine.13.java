package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.gui.swing.WindowlessWindow;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener
{
  private ArrayList lastFilesSynced = new ArrayList();

  private boolean checkDirectoryForFileSynchronizePull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter) throws DataResourceException
  {
    boolean found = false;

    if (ignoreFile(item, directory))
      return false;

    try
    {
      File[] fs = directory.listFiles();
      boolean ignore  = hasIgnoreFile(fs);
      if (ignore)
        return false;
    }
    catch (IOException ioe)
    {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    

    HierarchyFolder fold = re.getRemoteFolder(folder);
    if (fold != null)
    {
      HierarchyObject[] children = re.getRemoteFolderChildren(fold.getId().toString());
      File[] fs = null;
      File[] subs = null;
      try
      {
        if (!directory.exists())
          directory.mkdir();
          
        fs = FileUtility.getFiles(directory);
        subs = FileUtility.getDirectories(directory, false);
      }
      catch (IOException ioe)
      {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }
      if (children != null)
      {
        for (int y = 0; y < children.length; y++)
        {
          found = false;

          File curdir = directory;

          HierarchyObject[] filechildren = null;
          if (count <= 0)          
            filechildren =  re.getRemoteFolderChildren(children[y].getId().toString());
          else
            filechildren = children;

          if (filechildren != null && filechildren.length > 0)
          {
            for (int a = 0; a < filechildren.length; a++)
            {
              String nm = filechildren[a].getName();

              found = false;
              File foundLocal = null;
              if (filechildren[a] instanceof HierarchyFile)
              {
                if (fs != null)
                {
                  for (int w = 0; w < fs.length; w++)
                  {
                    File f = fs[w];
                    try
                    {
                      fullpath = f.getCanonicalPath();                    
                    }
                    catch (IOException ioe)
                    {
                      throw new DataResourceException(ioe.getMessage(), ioe);
                    }
                    HierarchyObject foundFile = null;
                    if (nm.equalsIgnoreCase(f.getName()))
                    {
                      found = true;
                      foundFile = filechildren[a];
                      foundLocal = f;
                      break;
                    }
                  }
                }
  
                if (!found)
                {
                  try
                  {
                    String safeDir = curdir.getCanonicalPath() + File.separator;
                    String safeFile = FileUtility.getSafeFileName(nm);
                    String fulls = safeDir + safeFile;
                    File f = new File(fulls);
                    pullRemoteFile(re, f, filechildren[a].getId().toString(), startTag, counter);
                  }
                  catch (IOException ioe)
                  {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                  }
                }
                else 
                {
                  if (item.getSynchronizeUpdatesByDate())
                    pullIfRemoteNewer(re, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), true, startTag, counter);
                  else
                    pullIfRemoteDifferent(re, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), true, startTag, counter);
                }
              }
              else if ((filechildren[a] instanceof HierarchyFolder) && (item.getUseSubDirectories() && !found))
              {
                String subfullpath = null;
                File subcurdir = null;
                try
                {
                  String dirPath = curdir.getCanonicalPath();
                  String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                  subfullpath = dirPath + File.separator + filechildren[a].getName();
                  subcurdir = new File(subfullpath);
                  if (!subcurdir.getCanonicalPath().startsWith(dirPrefix))
                    continue;
                }
                catch (IOException ioe)
                {
                  throw new DataResourceException(ioe.getMessage(), ioe);
                }
                checkDirectoryForFileSynchronizePull(hm, re, item, filechildren[a].getId().toString(), subfullpath, subcurdir, count + 1, startTag, counter);
              }
            }

            for (int w = 0; w < fs.length; w++)
            {
              File f = fs[w];
              try
              {
                fullpath = f.getCanonicalPath();                    
              }
              catch (IOException ioe)
              {
                throw new DataResourceException(ioe.getMessage(), ioe);
              }
              found = false;
              for (int a = 0; a < filechildren.length; a++)
              {
                String nm = filechildren[a].getName();
                try
                {
                  fullpath = f.getCanonicalPath();                    
                }
                catch (IOException ioe)
                {
                  throw new DataResourceException(ioe.getMessage(), ioe);
                }
                if (nm.equalsIgnoreCase(f.getName()) && (filechildren[a] instanceof HierarchyFile))
                {
                  found = true;
                  break;
                }
              }

              if (!found)
              {
                try
                {
                  FileUtility.delete(f, false, false);
                  lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
                  notifyFilesSynced();
                  counter.setValue(counter.getValue() + 1);
                  updateSystemTrayToolTip(startTag  + ": " + counter.getValue() + " files processed.");
                }
                catch (ThreadDeath tdd)
                {
                  throw tdd;
                }
                catch (Throwable t)
                {
                  log(t, "error", re);
                }
              }
            }
            for (int w = 0; w < subs.length; w++)
            {
              File f = subs[w];
              try
              {
                fullpath = f.getCanonicalPath();                    
              }
              catch (IOException ioe)
              {
                throw new DataResourceException(ioe.getMessage(), ioe);
              }

              found = false;
              for (int a = 0; a < filechildren.length; a++)
              {
                String nm = filechildren[a].getName();
                try
                {
                  fullpath = f.getCanonicalPath();                    
                }
                catch (IOException ioe)
                {
                  throw new DataResourceException(ioe.getMessage(), ioe);
                }
                if (nm.equalsIgnoreCase(f.getName()) && (filechildren[a] instanceof HierarchyFolder))
                {
                  found = true;
                  break;
                }
              }

              if (!found)
              {
                try
                {
                  FileUtility.delete(f, false, false);
                  lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
                  notifyFilesSynced();
                  counter.setValue(counter.getValue() + 1);
                  updateSystemTrayToolTip(startTag  + ": " + counter.getValue() + " files processed.");
                }
                catch (ThreadDeath tdd)
                {
                  throw tdd;
                }
                catch (Throwable t)
                {
                  log(t, "error", re);
                }
              }
            }
          }
          else
          {
            
            for (int w = 0; w < fs.length; w++)
            {
              try
              {
                FileUtility.delete(fs[w], false, false);
                lastFilesSynced.add(fs[w].getCanonicalPath() + " deleted.");
                notifyFilesSynced();
                counter.setValue(counter.getValue() + 1);
                updateSystemTrayToolTip(startTag  + ": " + counter.getValue() + " files processed.");
              }
              catch (ThreadDeath tdd)
              {
                throw tdd;
              }
              catch (Throwable t)
              {
                log(t, "error", re);
              }
            }
            for (int w = 0; w < subs.length; w++)
            {
              try
              {
                FileUtility.delete(subs[w], false, false);
                lastFilesSynced.add(subs[w].getCanonicalPath() + " deleted.");
                notifyFilesSynced();
                counter.setValue(counter.getValue() + 1);
                updateSystemTrayToolTip(startTag  + ": " + counter.getValue() + " files processed.");
              }
              catch (ThreadDeath tdd)
              {
                throw tdd;
              }
              catch (Throwable t)
              {
                log(t, "error", re);
              }
            }
          }
          if (count >= 1)
            return true;
        }
      }
      return false;
    }
    else
    {
      String rf = item.getRemoteFolder();
      if (rf != null)
        rf = StringValue.expandString(rf, true, null, null);
        
      throw new DataResourceException("There is no remote folder '" + rf + "'");
    }
  }


  private void removeFilesSafely(String[] fileNames)
  {
    for (int i = 0; i < fileNames.length; i++)
    {
      if (fileNames[i] != null && FileUtility.exists(fileNames[i]))
      {
        try
        {
          FileUtility.delete(fileNames[i], false, false);
        }
        catch (Throwable t)
        {
          log(t, "warning", (RemoteStorageEngine)null);
        }
      }
    }
  }


  public static String getStaticInitializerString()
  {
    try
    {
      EngineInitializer ei = null;
      ei = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
      return XMLUtility.encode(ei);
    }
    catch (BaseException ie)
    {
    }
    return null;
  }


  public static EngineInitializer getStaticInitializer()
  {
    try
    {
      EngineInitializer ei = null;
      ei = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
      return ei;
    }
    catch (BaseException ie)
    {
    }
    return null;
  }


  public static String getVersion()
  {
    return "1.3.9";
  }


  public boolean checkForNewVersion() throws DataResourceException
  {
    if (getCheckForUpdates())
    {
      boolean updateCheck = true;

      String installerFile = getRemoteInstallerFileURL();
      if (installerFile != null && installerFile.length() > 0)
      {
        boolean newVersion = false;
        try
        {
          newVersion = hasNewVersion();
        }
        catch (Exception ex)
        {
          String m = BaseException.getStringFromThrowable(ex);
          if (m != null && m.toLowerCase().indexOf("filenotfound".toLowerCase()) >= 0)
          {
            setLastUpdateCheck(System.currentTimeMillis());
            saveProperties();
            return false;
          }
          updateCheck = false;
          log(ex, "warning", (RemoteStorageEngine)null);
        }
        if (newVersion)
        {
          HyperTextTransferProtocol hp = new HyperTextTransferProtocol(installerFile, installerFile);  

          boolean installerExists = false;
          int con = 0;
          try
          {
            con = hp.getContentLength(installerFile, null, null);
          }
          catch (DataResourceException ex)
          {
            // A missing installer (404) is not an error.
            String m = ex.getMessage();
            if (m == null || m.toLowerCase().indexOf("404".toLowerCase()) < 0)
              throw ex;
          }
          if (con > 0)
            installerExists = true;

          if (installerExists)
          {
            JPanel msg = new JPanel();
            msg.setLayout(new BorderLayout());
            JLabel ip2 = new JLabel("A new version of ES File Sync exists.  Do you want to download and install the new version?");
            msg.add("Center", ip2);
            JPanel msg3 = new JPanel();
            msg3.setLayout(new BorderLayout());
            msg3.add("South", msg);
            WindowlessWindow ww2 = new WindowlessWindow("ES File Sync Update");
            JOptionPane c = new JOptionPane(msg3);
            String[] buttons2 = {"Ok", "Cancel"};
            c.setOptions(buttons2);
            JDialog jd2 = c.createDialog(ww2, "ES File Sync Update");
            jd2.setModal(true);

            jd2.setVisible(true);
            Object o = c.getValue();
            jd2.dispose();
            try
            {
              if (o != null && o.equals(buttons2[0]))
              {
                updateCheck = false;
                byte[] bs = hp.doGet();
                if (bs != null && bs.length > 0)
                {
                  String tf = FileUtility.getTempDirectory();
                  try
                  {
                    int last = installerFile.lastIndexOf('/');
                    if (last > 0 && last < (installerFile.length() - 1))
                    {
                      String fileName = installerFile.substring(last + 1);
                      tf = tf + File.separator + fileName;
                    }
                    else
                    {
                      tf = tf + File.separator + "es_file_sync_update";
                    }
                
                    FileUtility.write(tf, bs);
                    try
                    {
                      setLastUpdateCheck(System.currentTimeMillis());
                      saveProperties();
                      Desktop.getDesktop().open(new File(tf));                      
                    }
                    catch (Exception ex)
                    {
                      log(ex, "error", (RemoteStorageEngine)null);
                    }
                  }
                  catch (IOException ioe)
                  {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                  }
                }
                return true;
              }
            }
            finally
            {
              ww2.dispose();
            }
          }
        }
      }
      if (updateCheck)
      {
        setLastUpdateCheck(System.currentTimeMillis());
        saveProperties();
      }
    }
    return false;
  }


  public boolean hasNewVersion() throws DataResourceException
  {
    String versionFile = getRemoteVersionFileURL();
    if (versionFile != null && versionFile.length() > 0)
    {
      HyperTextTransferProtocol hp = new HyperTextTransferProtocol(versionFile, versionFile);  
      byte[] bs = hp.doGet();
      if (bs != null && bs.length > 0)
      {
        String s = new String(bs);
        String thisVersion = getVersion();
        thisVersion = StringValue.replaceAll(thisVersion, "v", "");
        thisVersion = StringValue.replaceAll(thisVersion, " ", "");
        thisVersion = StringValue.replaceAll(thisVersion, "a", "");
        thisVersion = StringValue.replaceAll(thisVersion, "b", "");
        thisVersion = StringValue.replaceAll(thisVersion, "beta", "");
        thisVersion = StringValue.replaceAll(thisVersion, "alpha", "");

        s = StringValue.replaceAll(s, "v", "");
        s = StringValue.replaceAll(s, " ", "");
        s = StringValue.replaceAll(s, "a", "");
        s = StringValue.replaceAll(s, "b", "");
        s = StringValue.replaceAll(s, "beta", "");
        s = StringValue.replaceAll(s, "alpha", "");
        String[] split = StringValue.splitIntoSubstrings(s, ".");
        String[] thisSplit = StringValue.splitIntoSubstrings(thisVersion, ".");

        int thisMajor = 1,
        thisMinor = 1, 
        thisMinorMinor = 1,
        remoteMajor = 0, 
        remoteMinor = 0,
        remoteMinorMinor = 0;

        try
        {
          thisMajor = Integer.parseInt(thisSplit[0]);
          thisMinor = Integer.parseInt(thisSplit[1]);
          thisMinorMinor = Integer.parseInt(thisSplit[2]);
        
          remoteMajor = Integer.parseInt(split[0]);
          remoteMinor = Integer.parseInt(split[1]);
          remoteMinorMinor = Integer.parseInt(split[2]);
  
          if (remoteMajor > thisMajor)
            return true;
          else if (remoteMajor != thisMajor)
            return false;
          else if (remoteMinor > thisMinor)
            return true;
          else if (remoteMinor != thisMinor)
            return false;
          else if (remoteMinorMinor > thisMinorMinor)
            return true;
          else
            return false;
        }
        catch (Exception ex2)
        {
          //Unsupported version format.
          return false;
        }
      }
    }
    return false;
  }


  @Override
  public String getLicenseName()
  {
    return "File System Storage Sync Engine";
  }


  public static void main(String[] args)
  {
    try
    {
      System.setProperty("apple.awt.textantialiasing", "on");       

      XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory()); //default.
  
      SkinLookAndFeelObject.init(); 
      if (args == null || args.length < 1)
      {
        String[] defaultName = {"File System Storage Sync Engine"};
        main(defaultName);
        System.exit(0);
      }
  
      boolean quitAfter = false;
      String outputDir = null;
      boolean importDialog = false;
      boolean settings = false;
      boolean monitor = false;
  
      if (args.length > 0)
      {
        for (int i = 0; i < args.length; i++)
        {
          if (args[i] != null)
          {
            if (args[i].equalsIgnoreCase("-process"))
            {
              args = (String[]) (String[]) ArrayUtility.removeFromArray(args, i);
              quitAfter = true;
              if (args.length > i)
              {
                outputDir = args[i];
                args = (String[]) (String[]) ArrayUtility.removeFromArray(args, i);
              }
              break;
            }
            else if (args[i].equalsIgnoreCase("-processdialog"))
            {
              args = (String[]) (String[]) ArrayUtility.removeFromArray(args, i);
              importDialog = true;
              break;
            }
            else if (args[i].equalsIgnoreCase("-settings"))
            {
              args = (String[]) (String[]) ArrayUtility.removeFromArray(args, i);
              settings = true;
              quitAfter = true;
              break;
            }
            else if (args[i].equalsIgnoreCase("-monitor"))
            {
              args = (String[]) (String[]) ArrayUtility.removeFromArray(args, i);
              monitor = true;
              break;
            }
          }
        }
      }
      LicenseEngine.mp = "pde";
      LicenseEngine.productVersion = getVersion();
      String np = XMLEngine.getEngineXMLFullPathName(args[0]);
      if (np != null)
        XMLEngine.setXMLDirectory(np);
      String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
      Log.initialize(lftmp);

      SkinLookAndFeelObject.init(); 

      try
      {
        try
        {
          try
          {
            Splash.hide();              
          }
          catch (Throwable t)
          {
          }

          LicenseEngine.addAutoLicense(args[0]);
          FileSystemStorageSyncEngine ie = null;
          try
          {
            ie = new FileSystemStorageSyncEngine(args[0]);
            if (quitAfter)
              ie.setQuitAfterProcess(true);
          }
          finally
          {
            LicenseEngine.removeAutoLicense(args[0]);
          }
  
          String lf = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + ie.getName() + ".log";
          Log.initialize(lf);
  
          if (monitor)
          {
            ie.monitor();
            System.exit(0);
          }
          
          if (settings)
          {
            ie.showPropertiesDialog();
            if (quitAfter)
              System.exit(0);
          }
  
          if (quitAfter)
            ie.startFileSystemStorageSync(true, false);
          else
            ie.startFileSystemStorageSync(true);
        }
        catch (FriendlyException fe)
        {
          throw fe;
        }
      }
      catch (Throwable e)
      {
        throw e;
      }
      System.exit(0);
    }
    catch (Throwable t)
    {
      Engine.log(t);
      GUIEngine.showFriendlyErrorDialog(t, "ES File Sync");
    }
  }
}
