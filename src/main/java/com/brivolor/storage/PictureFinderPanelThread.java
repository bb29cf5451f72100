/*
 * Fills a date-grouped JTree with found files, one file per call. Callers queue a directory path
 * and a file name with the two add methods. Each run of process takes the oldest pair and files it
 * under year, month, day and directory nodes built from the directory's last-modified time, then
 * updates a status label. The lookup maps, tree root and label come from the caller and are shared
 * with it, so nodes made here are found again by key on later calls. construct hands the work to
 * the event thread, and the queues use this object's lock because adding and processing run on
 * different threads.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.gui.swing.SwingWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class PictureFinderPanelThread extends SwingWorker implements Runnable {
  /**
   * Pending work kept as two parallel FIFO lists: the n-th directory pairs with the n-th file
   * name, so callers must add to both in the same order.
   */
  private ArrayList parentDirs = new ArrayList();
  private ArrayList fileNames = new ArrayList();

  /**
   * Only the keys of hidden are checked; a key at any of the four granularities built in process
   * hides the entry, and a null map hides nothing.
   */
  final HashMap hidden;
  /**
   * years, months and days map yearKey, combine2 and combine3 to their tree nodes.
   */
  final HashMap years;
  final HashMap months;
  final HashMap days;
  /**
   * bottomDirectories and dates both map combine4, the first to the directory node and the second
   * to its list of file names.
   */
  final HashMap bottomDirectories;
  final DefaultMutableTreeNode root;
  final JTree tree;
  final HashMap dates;
  final JLabel statusLabel;

  public PictureFinderPanelThread(HashMap _hidden, HashMap year, HashMap month, HashMap day, HashMap bottomDirectory, DefaultMutableTreeNode _root, JTree _tree, HashMap _dates, JLabel _statusLabel) {
    super();
    hidden = _hidden;
    years = year;
    months = month;
    days = day;
    bottomDirectories = bottomDirectory;
    root = _root;
    tree = _tree;
    dates = _dates;
    statusLabel = _statusLabel;
  }



  /**
   * Locks this so a caller's thread and process never change a queue at the same time; the entry
   * is consumed only once a file name is queued too.
   */
  public void addParentDirectory(String value) {
    synchronized(this) {
      parentDirs.add(value);
    }
  }



  public void addFileName(String value) {
    synchronized(this) {
      fileNames.add(value);
    }
  }



  public void run() {
    process();
  }

  /**
   * Turns an English month name back into 1 to 12 for sorting; any other string, December
   * included, yields 12.
   */
  private int convertToIntMonth(String monthKey) {
    if(monthKey.equals("January")) {
      return 1;
    }
    if(monthKey.equals("February")) {
      return 2;
    }
    if(monthKey.equals("March")) {
      return 3;
    }
    if(monthKey.equals("April")) {
      return 4;
    }
    if(monthKey.equals("May")) {
      return 5;
    }
    if(monthKey.equals("June")) {
      return 6;
    }
    if(monthKey.equals("July")) {
      return 7;
    }
    if(monthKey.equals("August")) {
      return 8;
    }
    if(monthKey.equals("September")) {
      return 9;
    }
    if(monthKey.equals("October")) {
      return 10;
    }
    if(monthKey.equals("November")) {
      return 11;
    }
    else return 12;
  }

  /**
   * Handles at most one queued pair per call and returns null on every path.
   */
  public Object process() {
    try {
      String parentDirectory = null;
      String fileName = null;

      //Get Parent Directory
      synchronized(this) {
        // Both lists must be non-empty; otherwise the call does nothing and leaves any unmatched
        // entry queued.
        if(parentDirs.size() > 0 && fileNames.size() > 0) {
          parentDirectory = (String)parentDirs.get(0);
          parentDirs.remove(0);

          fileName = (String)fileNames.get(0);
          fileNames.remove(0);
        } else return null;
      }


      File dir = new File(parentDirectory);

      // File.lastModified gives 0 for a missing path, which files the entry under the epoch's
      // local date. getYear counts from 1900 and getMonth from 0, hence the corrections, and all
      // three use the default time zone.
      long lastMod = dir.lastModified();
      Date dt = new Date(lastMod);
      int year = dt.getYear() + 1900;
      int month = dt.getMonth() + 1;
      int day = dt.getDate();

      String yearKey = String.valueOf(year);
      String monthKey = String.valueOf(month);

      // Pads month 3 to "03" so the chain below can match it; since month is always 1 to 12,
      // exactly one branch replaces it, for example "03" becomes "March".
      if(monthKey.length() <= 1)
        monthKey = "0" + monthKey;

      if(monthKey.equals("01")) {
        monthKey = "January";
      }
      else if(monthKey.equals("02")) {
        monthKey = "February";
      }
      else if(monthKey.equals("03")) {
        monthKey = "March";
      }
      else if(monthKey.equals("04")) {
        monthKey = "April";
      }
      else if(monthKey.equals("05")) {
        monthKey = "May";
      }
      else if(monthKey.equals("06")) {
        monthKey = "June";
      }
      else if(monthKey.equals("07")) {
        monthKey = "July";
      }
      else if(monthKey.equals("08")) {
        monthKey = "August";
      }
      else if(monthKey.equals("09")) {
        monthKey = "September";
      }
      else if(monthKey.equals("10")) {
        monthKey = "October";
      }
      else if(monthKey.equals("11")) {
        monthKey = "November";
      }
      else if(monthKey.equals("12")) {
        monthKey = "December";
      }

      String dayKey = String.valueOf(day);

      // Pads day 5 to "05"; keys and labels use the two-digit form, while the sorting below parses
      // it back to 5.
      if(dayKey.length() <= 1)
        dayKey = "0"+dayKey;

      // Only the directory's own name is used, so two directories with the same name and the same
      // date share one node and one file list.
      String dirKey = dir.getName();

      // Keys run from coarse to fine: for year Y, month 3, day 5 and directory trip, combine4 is
      // Y-March-05-trip and combine2 is Y-March.
      String combine4 = yearKey + "-" + monthKey + "-" + dayKey + "-" + dirKey;
      String combine3 = yearKey + "-" + monthKey + "-" + dayKey;
      String combine2 = yearKey + "-" + monthKey;
      String combine1 = yearKey;

      //Check if hidden
      if(hidden != null&& (hidden.containsKey(combine4) || hidden.containsKey(combine3) || hidden.containsKey(combine2) || hidden.containsKey(combine1)))
        return null;

      //Year Remapping
      if(!years.containsKey(yearKey)) {
        // Each level is registered in its map before insertion, and the next level looks up its
        // parent there, so the levels must run in this order.
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(yearKey);
        years.put(yearKey,child);

        // idx defaults to the end, and the loop stops at the first child with a larger year, so
        // children stay ascending: with year children 7 and 9, year 8 goes in at index 1.
        int idx = root.getChildCount();

        for(int i = 0; i < root.getChildCount(); i++) {
          DefaultMutableTreeNode oc = (DefaultMutableTreeNode)root.getChildAt(i);
          String uo = (String)oc.getUserObject();

          if(uo != null) {
            // Root children must hold numeric strings; anything else throws, and the catch below
            // logs it.
            int iv = new Integer(uo).intValue();

            if(year < iv) {
              idx = i;
              break;
            }
          }
        }

        root.insert(child,idx);

        // expandRow ignores rows at or past the row count, and each expansion adds rows, so this
        // opens up to the first 100 visible rows.
        for(int i = 0; i < 100; i++) {
          tree.expandRow(i);
        }

        tree.repaint();
        // Nodes are inserted directly rather than through the tree model, so no insert event
        // reaches the tree; reinstalling its UI makes it show the new structure.
        SwingUtilities.updateComponentTreeUI(tree);
      }

      //Month Remapping
      if(!months.containsKey(combine2)) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)years.get(yearKey);

        DefaultMutableTreeNode child = new DefaultMutableTreeNode(monthKey);
        months.put(combine2,child);

        int idx = parent.getChildCount();

        for(int i = 0; i < parent.getChildCount(); i++) {
          DefaultMutableTreeNode oc = (DefaultMutableTreeNode)parent.getChildAt(i);
          String uo = (String)oc.getUserObject();

          if(uo != null) {
            // Month nodes hold names, so they are turned back into numbers to keep calendar order
            // rather than alphabetical order.
            int iv = convertToIntMonth(uo);

            if(month < iv) {
              idx = i;
              break;
            }
          }
        }

        parent.insert(child,idx);

        tree.repaint();
        SwingUtilities.updateComponentTreeUI(tree);
      }

      //Day Remapping
      if(!days.containsKey(combine3)) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)months.get(combine2);

        DefaultMutableTreeNode child = new DefaultMutableTreeNode(dayKey);
        days.put(combine3,child);

        int idx = parent.getChildCount();

        for(int i = 0; i < parent.getChildCount(); i++) {
          DefaultMutableTreeNode oc = (DefaultMutableTreeNode)parent.getChildAt(i);
          String uo = (String)oc.getUserObject();

          if(uo != null) {
            // Day labels such as "05" parse back to 5 for the numeric comparison.
            int iv = new Integer(uo).intValue();

            if(day < iv) {
              idx = i;
              break;
            }
          }
        }

        parent.insert(child,idx);

        tree.repaint();
        SwingUtilities.updateComponentTreeUI(tree);
      }

      //Directory Remapping
      Object obj = bottomDirectories.get(combine4);
      ArrayList al = (ArrayList)dates.get(combine4);

      // A new node is made when either map lacks the key; it is appended to the day without
      // sorting and labelled as holding one file.
      if(obj == null || al == null) {
        al = new ArrayList();
        al.add(fileName);
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)days.get(combine3);

        StringValue sv = new StringValue(combine4,dirKey + " (1 file)");
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(sv);

        bottomDirectories.put(combine4,child);
        dates.put(combine4,al);

        int idx = parent.getChildCount();
        parent.insert(child,idx);

        tree.repaint();
        SwingUtilities.updateComponentTreeUI(tree);
      }
      else {
        // Later files with the same key extend the list and relabel the node, for example "trip (2
        // files)"; nodeChanged requires the tree's model to be a DefaultTreeModel.
        DefaultMutableTreeNode child = (DefaultMutableTreeNode)obj;
        if(child != null) {
          al.add(fileName);
          StringValue sv = new StringValue(combine4,dirKey + " (" + al.size() + " files)");

          child.setUserObject(sv);
          ((DefaultTreeModel)tree.getModel()).nodeChanged(child);
          tree.repaint();
        }
      }

      // Shows only the file's last name component, not its path.
      statusLabel.setText("Found '" + new File(fileName).getName() + "'");

      return null;
    }
    catch(Throwable e) {
      // Any failure is logged and the call returns null; map entries put before the failure stay
      // in place.
      Engine.log(e);
      return null;
    }
  }





  /**
   * Runs on the worker's thread and hands the work to the event thread, which alone changes the
   * tree.
   */
  public Object construct() {
    SwingUtilities.invokeLater(this);
    return null;
  }




}
