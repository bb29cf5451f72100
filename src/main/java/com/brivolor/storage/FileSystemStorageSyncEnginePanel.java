package com.brivolor.storage;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.xml.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The settings editor of ES File Sync: the engine's settings, sync items included, as XML in an
 * editable text area.
 */
public class FileSystemStorageSyncEnginePanel extends JPanel
{
	private JTextArea text = new JTextArea(30, 90);
	private JLabel error = new JLabel(" ");
	private FileSystemStorageSyncEngineInitializer original = null;

	public FileSystemStorageSyncEnginePanel()
	{
		setLayout(new BorderLayout());
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(new JScrollPane(text), BorderLayout.CENTER);
		add(error, BorderLayout.SOUTH);
	}

	/**
	 * Shows the settings for editing until OK with text that decodes, or Cancel.
	 * @param parent The owner of the dialog, or null.
	 * @param initializer The current settings.
	 * @return The edited settings after OK, the given ones after Cancel.
	 */
	public static EngineInitializer showDialog(Component parent, FileSystemStorageSyncEngineInitializer initializer) throws DataResourceException
	{
		FileSystemStorageSyncEnginePanel p = new FileSystemStorageSyncEnginePanel();
		p.setInitializer(initializer);
		Object[] options = { "OK", "Cancel" };
		JOptionPane pane = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
		JDialog dlg = pane.createDialog(parent, "ES File Sync Settings");
		dlg.setResizable(true);
		while (true)
		{
			pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			dlg.setVisible(true);
			EngineInitializer res = p.close(pane.getValue());
			if (res != null)
			{
				dlg.dispose();
				return res;
			}
		}
	}

	void setInitializer(FileSystemStorageSyncEngineInitializer initializer) throws DataResourceException
	{
		original = initializer;
		text.setText(XMLUtility.encode(initializer));
		text.setCaretPosition(0);
	}

	/**
	 * @param choice The button chosen: "OK", or anything else for Cancel.
	 * @return The settings the dialog ends with, or null when the text does not decode; the
	 * reason is then shown under the text.
	 */
	EngineInitializer close(Object choice)
	{
		if (!"OK".equals(choice))
			return original;
		try
		{
			Object o = XMLUtility.decode(text.getText().getBytes(StandardCharsets.UTF_8));
			if (o instanceof FileSystemStorageSyncEngineInitializer)
				return (EngineInitializer) o;
			error.setText("The text is not the settings of ES File Sync.");
		}
		catch (DataResourceException dre)
		{
			error.setText(dre.getMessage());
		}
		return null;
	}
}
