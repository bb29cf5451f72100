package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.AbortInterface;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.gui.swing.SwingWorker;
import com.brivolor.imaging.JAIDecoderUtility;
import com.brivolor.imaging.ThumbnailPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class PictureFinderPanel extends JPanel implements  FileListener , AbortInterface , ActionListener
{
	/** String that lets the end user know we're waiting for them to click the search button. */
	private String                  BEGIN                       = "Please click 'Search' to begin searching for pictures...";
	
	/** shared label to indicate the status of the current search. */
	final JLabel				    statusLabel					 = new JLabel();

	/** shared button to indicate we are searching. */
	final JButton                  searchButton            	 = new JButton();

	/** Label that indicates we're searching. */
	JLabel							infoLabel					= new JLabel();
	
	/** Label that indicates background progress (spinning wheel). */
	JLabel							progressLabel				= new JLabel();

	/** Panel for assembling and displaying the images found. */
	ThumbnailPanel                  thumbnailPanel              = new ThumbnailPanel ();

	/** Indicates whether this search has been cancelled. */
	private  boolean                cancelled                   = false;

	/** Collection of the dates and all matching images associated with that. */
	private  HashMap                dates                       = null;

	/** Collection of the directories that have pictures underneath them. */
	private  HashMap                children                    = null;

	/** Collection of the values that we've hidden. */
	private  HashMap                hidden                      = null;

	/** The last thumbnail search thread we've spawned off. */
	private  Thread                 previousThumbnailThread     = null;

	/** The hashmap that keeps track of every year encountered. */
	private HashMap year = null;

	/** The hashmap that keeps track of every month encountered (by year). */
	private HashMap month = null;

	/** The hashmap that keeps track of every day encountered (by month). */
	private HashMap day = null;
	private HashMap bottomDirectory = null;

	/** Currently selected files. */
	private ArrayList      selectedFiles             = new ArrayList   ();

	Thread searchThread = null;
	final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Discovered pictures");
	final JTree tree = new JTree (root);
	JScrollPane thumbnailScrollPane = null;
	ArrayList threads = new ArrayList ();
	HashMap abortThreads = new HashMap ();

	/** Marks all drawing threads as aborted and removes the thumbnail view. */
	public void abortDrawingThreads ()
	{
		// Only when a thumbnail panel is shown: every tracked drawing thread is flagged, then the
		// panel is detached. The panel uses absolute positioning, so it is revalidated and
		// repainted to redraw the area it covered.
		if  (thumbnailScrollPane != null)
		{
			for (int y=0;y<threads.size();y++)
				abortThreads.put (threads.get (y) , threads.get (y));

			this.remove (thumbnailScrollPane);
			this.invalidate ();
			this.validate ();
			this.repaint ();
		}
	}

	/**
	 * Answers whether a drawing thread should stop. It returns true only once per flagged source
	 * and drops it from both collections.
	 */
	public boolean abort (Object source)
	{
		if  (abortThreads.containsKey (source))
		{
			abortThreads.remove (source);
			threads.remove      (source);
			return true;
		}
		return false;
	}

	private JButton pauseButton;
	private boolean pause = false;

	/**
	 * Toggles the search and the spinner between suspended and running. It is only reachable once
	 * a search has started, because the pause button is enabled there; before that searchThread
	 * and progressThread are null.
	 */
	private void pauseFileSearch ()
	{
		if  (pause)
		{
			pauseButton.setText ("Pause");
			pause = false;
			searchThread.resume    ();
			progressThread.resume ();
			infoLabel.setText      ("Searching...");
		}
		else
		{
			pauseButton.setText ("Resume");
			pause = true;
			searchThread.suspend ();
			progressThread.suspend ();
			infoLabel.setText      ("Search paused.");
			progressLabel.setText  ("");
		}
	}



	private JButton hideButton;
	/** Button to hide the selected node and all of its children, or the file contents only. */
	private JButton                hideSelectionButton;

	/** Button to delete the selected node and all of its children, or the file contents only. */
	private JButton                deleteSelectionButton;

	/** Button to copy the selected node and all of its children, or the file contents only. */
	private JButton                copySelectionButton;

	/** Cleans up the view tree after things are deleted. */
	private void removeEmptyParents (DefaultMutableTreeNode dm)
	{
		// Walks up at most four levels: day, month, year, then the node above the year. Each level
		// is detached only when it has no children left. An empty node passed in is treated as a
		// day, so it needs a month parent and a year grandparent.
		TreeNode parentNode = dm;

		if  (parentNode != null)
		if  (parentNode.getChildCount () <= 0)
		{
			DefaultMutableTreeNode pn = (DefaultMutableTreeNode)parentNode;
			Object val = pn.getUserObject ();

			if  (val != null)
			{
				String v = val.toString ();
				
				DefaultMutableTreeNode p = (DefaultMutableTreeNode)pn.getParent ();
				String v2 = p.getUserObject ().toString ();
				p = (DefaultMutableTreeNode)p.getParent ();
				String v3 = p.toString ();
				
				// The day key joins the year, month and day labels with dashes; labels 2010, 03
				// and 15 give "2010-03-15". It must match the keys the day map was filled with, or
				// the entry stays behind.
				String key = v3 + "-" + v2 + "-" + v;
				day.remove (key);
			}

			// Take the parent before detaching, because removeFromParent clears the node's parent
			// link.
			parentNode = parentNode.getParent ();
			pn.removeFromParent ();

			if  (parentNode != null)
			if  (parentNode.getChildCount () <= 0)
			{
				pn = (DefaultMutableTreeNode)parentNode;
				val = pn.getUserObject ();

				if  (val != null)
				{
					DefaultMutableTreeNode p = pn;
					String v2 = p.getUserObject ().toString ();
					p = (DefaultMutableTreeNode)p.getParent ();
					String v3 = p.toString ();

					// Month keys drop the day part, so labels 2010 and 03 give "2010-03".
					String key = v3 + "-" + v2;
					month.remove (key);
				}

				parentNode = parentNode.getParent ();
				pn.removeFromParent ();

				if  (parentNode != null)
				if  (parentNode.getChildCount () <= 0)
				{
					pn = (DefaultMutableTreeNode)parentNode;
					val = pn.getUserObject ();

					if  (val != null)
					{
						DefaultMutableTreeNode p = pn;

						String v3 = p.toString ();

						String key = v3;
						year.remove (key);
					}

					parentNode = parentNode.getParent ();
					pn.removeFromParent ();

					// If the year's parent is left empty it is detached too; no map is keyed at
					// this level.
					if  (parentNode != null)
					if  (parentNode.getChildCount () <= 0)
					{
						pn = (DefaultMutableTreeNode)parentNode;
						parentNode = parentNode.getParent ();
						pn.removeFromParent ();
					}

				}
			}
		}
	}

	/**
	 * Adds the name of every dated node on each selected path to hidden, removes it from display
	 * and prunes parents left empty.
	 */
	private void hideSelection (ActionEvent e)
	{
		// Hide every dated node along the selected paths.
		TreePath[] tpz = tree.getSelectionPaths ();

		infoLabel.setText ("");

		if  (tpz != null)
		if  (tpz.length > 0)
		for (int x=0;x<tpz.length;x++)
		{
			TreePath tp = tpz [x];

			Object[] res = tp.getPath ();

			if  (res != null)
			for (int i=0;i<res.length;i++)
			{
				if  (res [i] != null)
				if  (res [i] instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode dm = (DefaultMutableTreeNode)res [i];

					Object val = dm.getUserObject ();

					if  (val != null)
					if  (val instanceof StringValue)
					{
						String v = ((StringValue)val).getName ();

						if  (hidden == null)
							hidden = new HashMap ();

						// Drawing threads are flagged before the tree changes, so no loader keeps
						// drawing thumbnails for removed nodes.
						abortDrawingThreads ();
						hidden.put (v , v);

						// Remove this node in display.
						DefaultMutableTreeNode parent =
							(DefaultMutableTreeNode)dm.getParent ();

						dm.removeFromParent ();

						// Remove any empty parents that may still be dangling around.
						removeEmptyParents (parent);

						tree.repaint ();
						SwingUtilities.updateComponentTreeUI (tree);
					}
				}
			}
		}

		// Reset everything else.
		this.tree.setSelectionRow (0);

		// Reset these values.
		hideSelectionButton.setEnabled (false);
		deleteSelectionButton.setEnabled (false);
		copySelectionButton.setEnabled (false);
	}

	/**
	 * Deletes every file in the current selection after a YES confirmation, then removes the
	 * selected dated nodes from the tree.
	 */
	private void deleteSelection (ActionEvent e)
	{
		int count = 0;

		synchronized (selectedFiles)
		{
			count = selectedFiles.size ();
		}

		// Try to find out if the end user really wants to do this.
		JPanel ip = new JPanel ();

		JLabel jl = new JLabel ("Are you sure you want to permanently delete " + count + " files?");
		ip.add (jl);

		// Make sure we should do this.
		Object[] options = { "YES" , "NO" };

		// Show the confirmation dialog to the user.
		JOptionPane jpz = new JOptionPane (ip);
		jpz.setMessageType (JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType  (JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions     (options);
		jpz.setInitialValue (options [0]);
		JDialog jd = jpz.createDialog (null , "Confirm Delete");
		GUIUtility.setAlwaysOnTop (jd , true);
		jd.setVisible (true);

		Object choice = jpz.getValue ();

		int result = JOptionPane.NO_OPTION;

		// Closing the dialog or choosing NO leaves the result at NO_OPTION, so nothing is deleted.
		if  (choice != null)
			if  (choice.equals (options [0]))
				result = JOptionPane.YES_OPTION;

		if  (result != JOptionPane.YES_OPTION)
			return;

		// Actually delete all the selected files.
		synchronized (selectedFiles)
		{
			// A failure on one file is logged and the loop moves on to the next.
			for (int j=0;j<selectedFiles.size ();j++)
			try
			{
				String fn = (String)selectedFiles.get (j);
				String sn = new File (fn).getName    ();
				statusLabel.setText ("Deleted '" + sn + "'");
				FileUtility.delete (fn);
			}
			catch (Throwable t)
			{
				Engine.log (t);
			}

			// The total counts every selected file, including any whose delete failed.
			statusLabel.setText ("Deleted " + selectedFiles.size () + " files.");

			selectedFiles.clear ();
		}

		// Remove every dated node along the selected paths from the display.
		TreePath[] tpz2 = tree.getSelectionPaths ();

		infoLabel.setText ("");

		if  (tpz2 != null)
		if  (tpz2.length > 0)
		for (int x=0;x<tpz2.length;x++)
		{
			TreePath tp = tpz2 [x];

			Object[] res = tp.getPath ();

			if  (res != null)
			for (int i=0;i<res.length;i++)
			{
				if  (res [i] != null)
				if  (res [i] instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode dm = (DefaultMutableTreeNode)res [i];

					Object val = dm.getUserObject ();

					if  (val != null)
					if  (val instanceof StringValue)
					{
						String v = ((StringValue)val).getName ();

						if  (hidden == null)
							hidden = new HashMap ();

						abortDrawingThreads ();
						hidden.put (v , v);

						// Remove this node in display.
						DefaultMutableTreeNode parent =
							(DefaultMutableTreeNode)dm.getParent ();

						dm.removeFromParent ();

						// Remove any empty parents that may still be dangling around.
						removeEmptyParents (parent);

						tree.repaint ();
						SwingUtilities.updateComponentTreeUI (tree);
					}
				}
			}
		}

		// Reset everything else.
		this.tree.setSelectionRow (0);

		// Reset these values.
		deleteSelectionButton.setEnabled (false);
		hideSelectionButton.setEnabled  (false);
		copySelectionButton.setEnabled  (false);
	}

	/** Copies the currently selected files to the directory that the user chooses. */
	private void copySelection (ActionEvent e)
	{
		JFileChooser jf = new JFileChooser ();
		jf.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);

		int      choice = jf.showDialog (this , "Select Directory");
		File     f      = jf.getSelectedFile  ();

		if  ((choice != JFileChooser.APPROVE_OPTION) || (f == null))
			return;

		// The license check comes after the directory chooser, so demo users see the chooser
		// before the refusal.
		if  (LicenseEngine.isDemoLicensedStatic ())
			{
                GUIEngine.showMessage ("You must purchase a license from Acme Pixel Works for this feature." , "Upgrade Required");
                return;
			}

		String directory = null;

		try
		{
			directory = f.getCanonicalPath ();
		}
		catch (Throwable t)
		{
			Engine.log (t);
			return;
		}

		synchronized (selectedFiles)
		{

			// Copy all the selected files.
			for (int j=0;j<selectedFiles.size ();j++)
			{
				try
				{
					String fn = (String)selectedFiles.get (j);
					String sn = new File (fn).getName    ();

					// Found files may have no extension, so the target name goes through
					// fixFileExtension before copying.
					sn = JAIDecoderUtility.fixFileExtension (fn, sn);

					statusLabel.setText ("Copied '" + sn + "'");

					// The target is the chosen directory plus the short name; a name already taken
					// gets a number in front, so sources with the same name are all kept.
					String target = directory + File.separator + sn;
					for (int n=2;new File (target).exists ();n++)
						target = directory + File.separator + n + "_" + sn;
					FileUtility.copy (fn , target);
				}
				catch (Throwable t)
				{
					Engine.log (t);
				}

			}

			statusLabel.setText ("Successfully copied " + selectedFiles.size () + " files to '" + directory + "'.");

			selectedFiles.clear ();
		}

		// Remove every dated node along the selected paths from the display.
		TreePath[] tpz = tree.getSelectionPaths ();

		infoLabel.setText ("");

		if  (tpz != null)
		if  (tpz.length > 0)
		for (int x=0;x<tpz.length;x++)
		{
			TreePath tp = tpz [x];

			Object[] res = tp.getPath ();

			if  (res != null)
			for (int i=0;i<res.length;i++)
			{
				if  (res [i] != null)
				if  (res [i] instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode dm = (DefaultMutableTreeNode)res [i];

					Object val = dm.getUserObject ();

					if  (val != null)
					if  (val instanceof StringValue)
					{
						String v = ((StringValue)val).getName ();

						if  (hidden == null)
							hidden = new HashMap ();

						abortDrawingThreads ();
						hidden.put (v , v);

						// Remove this node in display.
						DefaultMutableTreeNode parent =
							(DefaultMutableTreeNode)dm.getParent ();

						dm.removeFromParent ();

						// Remove any empty parents that may still be dangling around.
						removeEmptyParents (parent);

						tree.repaint ();
						SwingUtilities.updateComponentTreeUI (tree);
					}
				}
            }
		}

		// Reset everything else.
		this.tree.setSelectionRow (0);

		// Reset these values.
		deleteSelectionButton.setEnabled (false);
		hideSelectionButton.setEnabled  (false);
		copySelectionButton.setEnabled  (false);
	}

	/** Called when an item in the list has been clicked or drawn if it hasn't already. */
	private void treeItemSelected (TreeSelectionEvent e)
	{
		// Disable the selection buttons.
		hideSelectionButton.setEnabled (false);
		copySelectionButton.setEnabled (false);
		deleteSelectionButton.setEnabled (false);

		// Now, we need to clear up the previous thumbnail thread - if any.
		if  (previousThumbnailThread != null)
		{
			try
			{
				previousThumbnailThread.stop ();
			}
			catch (Throwable t)
			{
				// Ignore errors here.
			}
			previousThumbnailThread = null;
		}

		// Create a separate worker thread to process and display all the thumbnails.
		final PictureFinderPanel me = this;

		Thread td = new Thread ()
		{
			public void run ()
			{
				// Clear the current selection.
				synchronized (selectedFiles)
				{
					selectedFiles.clear ();
				}

				// Only show details for the selected item.
				infoLabel.setText ("Scanning for thumbnail images to display...");

				TreePath[] tps = tree.getSelectionPaths ();
                
				// See if the tree is selected.
				if  (tps != null)
				if  (tps.length > 0)
				{
					for (int z=0;z<tps.length;z++)
					{
						Object[] res = tps [z].getPath ();

						if  (res != null)
						for (int i=0;i<res.length;i++)
						{
							if  (res [i] != null)
							if  (res [i] instanceof DefaultMutableTreeNode)
							{
								DefaultMutableTreeNode dm = (DefaultMutableTreeNode)res [i];

								Object val = dm.getUserObject ();

								// No dates map means no search has run yet, so there is nothing to
								// show.
								if  (dates == null)
									return;

								if  (val != null)
								if  (val instanceof StringValue)
								{
									String v = ((StringValue)val).getName ();
									java.util.ArrayList al = (java.util.ArrayList)dates.get (v);

									// Find all thumbnails under this directory.
									if  (al != null)
									if  (al.size () > 0)
									{
										hideSelectionButton.setEnabled     (true);
										deleteSelectionButton.setEnabled   (true);
										copySelectionButton.setEnabled     (true);

										// Setup the names for display.
										String[] fileNames = (String[])al.toArray (new String [ 0 ]);

										// clear all the previous images found
										if        (thumbnailScrollPane !=     null)
											me.remove (thumbnailScrollPane);

										synchronized (selectedFiles)
										{
											// Add the filenames to the current selection.
											for (int j=0;j<fileNames.length;j++)
												selectedFiles.add (fileNames [ j ]);
										}
									}
								}
							}
		                }
					}

					// No files for the selection: flag the drawing threads and remove the old
					// thumbnails before returning.
					if  (selectedFiles.size () <= 0) // no files for this directory!
					{
						// clear everything up.
						if  (thumbnailScrollPane != null)
						{
							// Do this before we try to fill display
							for (int x=0;x<threads.size ();x++)
								abortThreads.put (threads.get (x) , threads.get (x));

							me.remove (thumbnailScrollPane);
							me.invalidate ();
							me.validate ();
							me.repaint ();
						}

						return;
					}


					// create a worker to process and display all the thumbnails
					SwingWorker sw = new SwingWorker ()
					{
						/** Background process for loading the areas of the thumbnail panel. */
						public Object construct ()
						{
							int columns = 6;
							// One column per 100 pixels of panel width; a 750 pixel wide panel
							// gives 7 columns, and under 100 pixels gives 0. The starting value of
							// 6 is always overwritten.
							columns = me.getWidth () / 100;

							// Create the thumbnails.
							thumbnailScrollPane =
							thumbnailPanel.setupThumbnails (
									selectedFiles.size (),
									null ,
									selectedFiles.size (),
									columns);

							// draw a border around the panel
							thumbnailScrollPane.setBorder (new EtchedBorder ());

							// display the thumbnail panel
							thumbnailScrollPane.setBounds (133 , 177, me.getWidth () - 150, me.getHeight () - 200);
							add (thumbnailScrollPane);
							// Register this drawing thread, then flag every other one, so only the
							// newest selection keeps drawing.
							threads.add (Thread.currentThread ());

							// Abort all other threads.
							for (int i=0;i<threads.size ();i++)
							{
								// Approved if not us.
								if  (threads.get (i) != Thread.currentThread ())
									abortThreads.put (threads.get (i) , threads.get (i));
							}

							try
							{
								// Retrieve all the thumbnails and add them.
								thumbnailPanel.createThumbnailsFromImages (((String[])selectedFiles.toArray (new String [ 0 ])) , me);
							}
							finally
							{
								// Runs whether loading finishes or throws, so this thread never
								// stays flagged or tracked.
								abortThreads.remove (Thread.currentThread ());
								threads.remove (Thread.currentThread ());
							}

							// show the thumbnail panel
							thumbnailPanel.refreshDisplay ();
							me.invalidate ();
							me.validate ();
							me.repaint ();
							infoLabel.setText ("");
							
							return null;
						}
					};

					// start the drawing
					try
					{
						// construct is called directly, so the thumbnails load on this selection
						// thread rather than on a separate worker.
						sw.construct ();
					}
					catch (Throwable t) { t.printStackTrace (); }
				}
			}
		};

		td.start ();
		// Kept so the next selection can stop this loader.
		previousThumbnailThread = td;
	}

	private PictureFinderPanelThread sw = null;

	/**
	 * Indicates to the FileEngine a new file has been found.
	 *
	 * @param       parentDirectory             Parent directory the child is found in.
	 *
	 * @param       fileName                    Actual filename of the matching file found.  Note
	 *                                          fileNames may not have extensions.
	 */
	public void fileFound (final String parentDirectory , final String fileName)
	throws DataResourceException, VetoException
	{
		// Once the search is cancelled every further callback is refused with a VetoException
		// instead of being queued.
		if  (cancelled)
			throw new VetoException ();

		// Only the first found file creates and starts the worker, handing it the shared maps,
		// tree and status label; later files are appended to its queue and the same runnable is
		// posted to the event thread again.
		if  (sw == null)
		{
			sw = new PictureFinderPanelThread (hidden , year , month , day , bottomDirectory , root , tree , dates , statusLabel);

			sw.addParentDirectory (parentDirectory);
			sw.addFileName (fileName);
			sw.start ();
		}
		else
		{
			sw.addParentDirectory (parentDirectory);
			sw.addFileName (fileName);

			// The thread should NOT be destroyed upon completion!
			SwingUtilities.invokeLater (sw);
		}
	}




	public void hide (Object source , String actionCommand)
	{
	}

	/**
	 * Fetch target action
	 *
	 * @param       source                      Source object for the event.
	 *
	 * @param       actionCommand               Text string for the command to run.
	 */
	public void search (Object source , String actionCommand)
	{
		// The button's action command doubles as the panel state: "Search" starts a search,
		// anything else cancels the running one.
		if  (searchButton.getActionCommand () == "Search")
		{
			final JLabel finalProgressLabel = progressLabel;

			progressThread = new Thread ()
			{
				final Runnable updateProgress = new Runnable ()
				{
					int counter = 0;

					public void run ()
					{
						// The counter runs 0 to 7, showing \ | / - twice; at 7 it is set to -1 and
						// the increment brings it back to 0. With a 100 ms sleep each character
						// stays up 100 ms.
						if  (counter <= 0)
							finalProgressLabel.setText ("\\");
						else
						if  (counter == 1)
							finalProgressLabel.setText ("|");
						else
						if  (counter == 2)
							finalProgressLabel.setText ("/");
						else
						if  (counter == 3)
							finalProgressLabel.setText ("-");
						else
						if  (counter == 4)
							finalProgressLabel.setText ("\\");
						else
						if  (counter == 5)
							finalProgressLabel.setText ("|");
						else
						if  (counter == 6)
							finalProgressLabel.setText ("/");
						else
						if  (counter == 7)
						{
							finalProgressLabel.setText ("-");
							counter = -1;
						}

						counter ++;
					}
				};

				public void run ()
				{
					// Loops until the thread is interrupted or stopped; the label update is posted
					// to the event thread.
					while (true)
					{
						SwingUtilities.invokeLater (updateProgress);

						try
						{
							Thread.sleep (100);
						}
						catch (Throwable t)
						{
							return;
						}
					}
				}
			};

			// A daemon thread, so the spinner never keeps the JVM alive on its own.
			progressThread.setDaemon (true);
			progressThread.start     ();

			// Set this back to a pre-search mode.
			infoLabel.setText          ("Searching...");

			// Reset the per-search state. Hidden names are cleared, so nodes hidden in an earlier
			// search can show again. The tree is emptied, and the next found file starts a new
			// worker that is handed these new maps, hidden included.
			cancelled     = false;
			dates         = new HashMap ();
			hidden        = new HashMap ();
			children      = new HashMap ();
			sw            = null;
			root.removeAllChildren ();
			((DefaultTreeModel)tree.getModel ()).reload ();

			year = new HashMap ();
			month = new HashMap ();
			day = new HashMap ();
			bottomDirectory = new HashMap ();

			final PictureFinderPanel me = this;

			// Proceed on another thread to avoid this being too long.
			searchThread = new Thread ()
			{
				public void run ()
				{
					// Switching the command to "Cancel" makes the next click cancel this search.
					searchButton.setText ("Cancel");
					searchButton.setActionCommand ("Cancel");

					statusLabel.setText ("Beginning search for pictures...");

					File[] roots = File.listRoots ();

					ArrayList al = new ArrayList ();

					String desc = null;

					// Use the file system view just to get the system type.
					for (int i=0;i<roots.length;i++)
					{
						// The description text depends on the platform. Roots with no description,
						// a "local disk" description in any case, or a blank one are searched; all
						// others are skipped.
						desc = FileSystemView.getFileSystemView ().getSystemTypeDescription (roots [i]);

						// Only include local disks or roots without a type description.
						if  (desc == null)
                            {
                                try
                                {
                                    String s = roots [i].getCanonicalPath ();
                                    al.add (s);
                                }
                                catch (Throwable t) { Engine.log (t); }
                            }
						else
						if  ((desc != null)
						&&   (desc.equalsIgnoreCase ("local disk") || desc.trim ().equalsIgnoreCase ("")))
							try
							{
								String s = roots [i].getCanonicalPath ();
								al.add (s);
							}
							catch (Throwable t) { Engine.log (t); }
					}

					// Setup the files.
					String[] dirs  = (String[])(al.toArray (new String [ 0 ]));

					// Image types to search for.
					String[] types =
					{
						"image/tiff" ,
						"image/jpeg" ,
						"image/gif" ,
						"image/bmp" ,
						"image/png" ,
						"image/jpeg2000" ,
						"image/pnm"
					};

					// Directories to skip.
					String[] directoriesToIgnore =
					{
						"temporary internet files"
					};

					// Minimum file size for images.
					int minimumFileSize = 15000;

					try
					{
						FileListener[] fl =
						{
							me
						};

						FileEngine.findFiles (
								dirs ,
								types ,
								fl ,
								directoriesToIgnore ,
								minimumFileSize);

						// Indicate we're done; the spinner stops.
						progressThread.interrupt ();
						infoLabel.setText     ("");
						statusLabel.setText   ("Finished searching.");
						infoLabel.setText     ("Finished searching.");

						// Straighten up the buttons.
						searchButton.setText       ("Search");
						// After a completed search both buttons are disabled, so no further search
						// can start from this panel.
						searchButton.setEnabled    (false);
						pauseButton.setEnabled (false);
					}
					catch (Throwable t)
					{
						Engine.log (t);
					}
				}
            };

			// start the search
			searchThread.start ();

			// Indicate we can pause the view.
			pauseButton.setEnabled (true);
		}
		else
		{
			// cancel
			FileEngine.cancelFind ();

			// A paused search is resumed, so its walk sees the cancel and ends.
			if (pause)
				pauseFileSearch ();

			try
			{
				progressThread.stop ();
			        }
			catch (Throwable t) { }

			// Set this back to a pre-search mode.
			infoLabel.setText          (BEGIN);

			// Change the actual button name.
			searchButton.setText    ("Search");
			searchButton.setActionCommand ("Search");

			// Set the text of the ready status for end user information.
			statusLabel.setText   ("Search cancelled.");

			// Set this flag so the callback knows.
			cancelled = true;

			pauseButton.setEnabled (false);

			progressLabel.setText ("");
		}

		return;
	}

	public static String getVersion   ()
	{
		return "1.0.6";
	}

	public String getLicenseName ()
	{
		return "Picture Finder Engine";
	}

	private Thread progressThread = null;

	public PictureFinderPanel ()
	{
		// setup the dimensions of the panel
		setPreferredSize (new Dimension (750 , 572));
		this.setSize (725 , 572);
		// Null layout: every child is placed by absolute bounds, and the resize listener below
		// moves them.
		this.setLayout (null);

		infoLabel.setDoubleBuffered (true);
		infoLabel.setText ("" + BEGIN);
		infoLabel.setBounds (10 , 10 , 331 , 16);
		add (infoLabel);

		progressLabel.setDoubleBuffered (true);
		progressLabel.setText ("");
		progressLabel.setBounds (30 , 25 , 331 , 16);
		add (progressLabel);

		// setup a button to start or cancel the search
		searchButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				search (e.getSource () ,  e.getActionCommand ());
			}
		});

		searchButton.setDoubleBuffered (true);
		searchButton.setText           ("Search");
		searchButton.setBounds         (10 , 93 , 106 , 26);
		searchButton.setActionCommand  ("Search");
		add                            (searchButton);

		statusLabel.setHorizontalTextPosition (JLabel.CENTER);
		statusLabel.setDoubleBuffered (true);
		statusLabel.setHorizontalAlignment (JLabel.CENTER);
		statusLabel.setBounds         (10 , 40 , 580 , 16);
		add (statusLabel);

		hideButton = new JButton ();
		hideButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				hide (e.getSource () ,  e.getActionCommand ());
			}
		});

		hideButton.setDoubleBuffered (true);
		hideButton.setActionCommand ("Hide");
		hideButton.setText ("Hide Group");
		hideButton.setBounds (10 , 172, 106, 26);
                
		// setup a scroller for the tree
		JScrollPane treeScrollPane = new JScrollPane ();
		treeScrollPane.setBounds (133, 80, 457, 91);
		add (treeScrollPane);
		treeScrollPane.setViewportView (tree);
                
                // listen for selections in the tree
		tree.addTreeSelectionListener (new TreeSelectionListener ()
		{
			public void valueChanged (TreeSelectionEvent e)
			{
				treeItemSelected (e);
			}
		});

		copySelectionButton = new JButton ();
		copySelectionButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				copySelection (e);
			}
		});
		copySelectionButton.setText ("Copy Pictures");
		copySelectionButton.setBounds (10 , 481, 106, 26);
		copySelectionButton.setEnabled (false);
		copySelectionButton.setToolTipText ("Copies the selected pictures to a location you specify.  The pictures are still kept at the old location as well.");
		add (copySelectionButton);

		hideSelectionButton = new JButton ();
		hideSelectionButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				hideSelection (e);
			}
		});
		hideSelectionButton.setText ("Hide Pictures");
		hideSelectionButton.setBounds (10 , 511, 106, 26);
		hideSelectionButton.setEnabled (false);
		hideSelectionButton.setToolTipText ("Hides the selected pictures from this current search.  This simply helps you filter out pictures you've already looked at.");
		add (hideSelectionButton);

		deleteSelectionButton = new JButton ();
		deleteSelectionButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				deleteSelection (e);
			}
		});
		deleteSelectionButton.setText ("Delete Pictures");
		deleteSelectionButton.setBounds (10 , 541, 106, 26);
		deleteSelectionButton.setEnabled (false);
		deleteSelectionButton.setToolTipText ("Permanently deletes the selected pictures from your drives.  Only use this if you are sure you don't want or need the pictures.");
		add (deleteSelectionButton);

		pauseButton = new JButton ();
		pauseButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				pauseFileSearch ();
			}
		});

		pauseButton.setText ("Pause");
		pauseButton.setBounds (10 , 125, 106, 26);
		pauseButton.setEnabled (false);
		add (pauseButton);

		// Adjust the panel size of the file tree and thumbnail panel
		// whenever the bounds of the main panel change.
		final Component me = this;

		this.addHierarchyBoundsListener
		(
			new HierarchyBoundsListener ()
			{
				public void ancestorMoved   (HierarchyEvent e)
				{
				}

				public void ancestorResized (HierarchyEvent e)
				{
					Component c = treeScrollPane;
					// The tree is kept 300 pixels narrower than the panel.
					c.setBounds (c.getX (), c.getY (), me.getWidth () - 300, c.getHeight ());
                        
					c = copySelectionButton;
					// The three action buttons are anchored 120, 90 and 60 pixels above the
					// bottom; at a height of 572 they sit at 452, 482 and 512.
					c.setBounds (c.getX (), me.getHeight () - 120, c.getWidth (), c.getHeight ());
                        
					c = hideSelectionButton;
					c.setBounds (c.getX (), me.getHeight () - 90, c.getWidth (), c.getHeight ());
                        
					c = deleteSelectionButton;
					c.setBounds (c.getX (), me.getHeight () - 60, c.getWidth (), c.getHeight ());
                        
					c = thumbnailPanel.thumbnailScrollPane;
					c.setBounds (c.getX (), c.getY (), me.getWidth () - 150, me.getHeight () - 200);
				}
			}
		);
	}

	/**
	 * Simple starter program.
	 *
	 * @param       args                    Arguments passed in from the command line.
	 */
	public static void main (String[] args)
	{
		try
		{
                        // Must run first, because the log path below is built from the XML
                        // directory.
                        XMLEngine.setXMLDirectory (FileUtility.getWorkingDirectory ());

			// Load all the default configuration goo.
			SkinLookAndFeelObject.init             ();

			// Tell what version of the product we are.
			LicenseEngine.mp = "pfe";
			LicenseEngine.productVersion = getVersion ();

                        String lftmp =                    XMLEngine.getXMLDirectory ()
                                    + File.separator + "logs"
                                    + File.separator +        "main"
                                    + ".log";

                        // Setup a log file for this session.
                        Log.initialize (lftmp);

			SkinLookAndFeelObject.init ();

			// Proactively destroy any splash screen.
			try
			{
				Splash.hide ();
			}
			catch (Throwable t)
			{
				// Ignore errors here.
			}

			final PictureFinderPanel pp = new PictureFinderPanel ();
			JFrame jf = new JFrame ();

			// Add a menu bar.
			JMenuBar jmb = new JMenuBar ();
			jf.setJMenuBar (jmb);
			JMenu jm = new JMenu ("Help");
			jmb.add     (jm);
			JMenuItem ji = new JMenuItem ("About");
			ji.setActionCommand ("about");
			ji.addActionListener (pp);
			jm.add (ji);

			// Add the panel.
			jf.add     (pp);
			jf.pack    ();
			jf.setTitle ("ES Picture Finder");
			jf.setVisible (true);
			jf.addWindowListener
			(
				new WindowListener ()
				{
					public void windowOpened (WindowEvent e)
					{
					}


					public void windowClosing (WindowEvent e)
					{
						// Closing the window ends the whole process with status 1.
						System.exit (1);
					}

					public void windowClosed (WindowEvent e)
					{
						System.exit (1);
					}

					public void windowIconified (WindowEvent e)
					{
					}

					public void windowDeiconified (WindowEvent e)
					{
					}

					public void windowActivated (WindowEvent e)
					{
					}

					public void windowDeactivated (WindowEvent e)
					{
					}
				}
			);

			// Hang this thread up so it doesn't die until the user closes the window.
			while (true)
				try { Thread.sleep (60000); } catch (Throwable t) { }
		}
		catch (Throwable t)
		{
			Engine.log (t);
			GUIEngine.showFriendlyErrorDialog (t , "the ES Picture Finder Panel");
		}
	}

	/**
	 * Only the "about" command is handled, in any case; the About dialog is modal.
	 */
	public void actionPerformed (final ActionEvent e)
	{
		String ac = e.getActionCommand ();

            if  (ac != null)
            if  (ac.equalsIgnoreCase ("about"))
            {
                PictureFinderAboutPanel ap = new PictureFinderAboutPanel ();
                String msg =
                        "ES Picture Finder Engine"
                        + "\n\n"
                        + "Version " + getVersion () + "\n\n"
                        + "Copyright \u00A9 2005-2014 Acme Pixel Works.  All rights reserved.\n"
                        + "http://www.acmepixel.example";

                ap.setText (msg);

                JOptionPane jpz = new JOptionPane (ap);
                jpz.setMessageType (JOptionPane.PLAIN_MESSAGE);
                jpz.setOptionType  (JOptionPane.YES_NO_OPTION);

                Object[] options = { "OK" };
                jpz.setOptions (options);

                JDialog jd = jpz.createDialog (PictureFinderPanel.this , "About");
                jd.setModal (true);
                jd.setVisible (true);

                return;
            }

}
}
