package com.brivolor.imaging;

import com.brivolor.exception.AbortInterface;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A scrollable grid of image thumbnails.
 */
public class ThumbnailPanel
{
    /**
     * The scroll pane that shows the grid.
     */
    public JScrollPane thumbnailScrollPane;

    private JPanel grid = new JPanel();

    private static final int SIZE = 90;

    public ThumbnailPanel()
    {
        thumbnailScrollPane = new JScrollPane(grid);
    }

    /**
     * Empties the grid.
     * @param count The number of thumbnails to come.
     * @param title Unused.
     * @param total The number of images in all.
     * @param columns The number of columns; less than 1 gives 1.
     * @return The scroll pane that shows the grid.
     */
    public JScrollPane setupThumbnails(int count, Object title, int total, final int columns)
    {
        final JPanel g = grid;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                g.removeAll();
                g.setLayout(new GridLayout(0, Math.max(1, columns), 4, 4));
            }
        });
        return thumbnailScrollPane;
    }

    /**
     * Adds a scaled thumbnail of each image to the grid, stopping when the abort source says so.
     * @param fileNames The image files.
     * @param abortSource Asked with the current thread before each image.
     */
    public void createThumbnailsFromImages(String[] fileNames, AbortInterface abortSource)
    {
        for (int i = 0; i < fileNames.length; i++)
        {
            if ((abortSource != null) && abortSource.abort(Thread.currentThread()))
                return;
            final JLabel l = new JLabel(new File(fileNames[i]).getName(), SwingConstants.CENTER);
            l.setVerticalTextPosition(SwingConstants.BOTTOM);
            l.setHorizontalTextPosition(SwingConstants.CENTER);
            try
            {
                BufferedImage bi = ImageIO.read(new File(fileNames[i]));
                if (bi != null)
                {
                    double s = Math.min((double) SIZE / bi.getWidth(), (double) SIZE / bi.getHeight());
                    l.setIcon(new ImageIcon(bi.getScaledInstance(Math.max(1, (int) (bi.getWidth() * s)),
                        Math.max(1, (int) (bi.getHeight() * s)), Image.SCALE_FAST)));
                }
            }
            catch (Exception e)
            {
                // An image that cannot be read keeps its name without a picture.
            }
            final JPanel g = grid;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    g.add(l);
                }
            });
        }
    }

    /**
     * Lays out and repaints the grid.
     */
    public void refreshDisplay()
    {
        final JPanel g = grid;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                g.revalidate();
                g.repaint();
            }
        });
    }
}
