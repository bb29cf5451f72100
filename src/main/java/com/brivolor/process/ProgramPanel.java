/*
 * Swing panel with two labeled text fields, Program and Parameters, at fixed pixel positions
 * inside a scroll pane, and a button along the bottom edge. The button shows Refresh and sends the
 * action command "browse", which actionPerformed routes to browse(). The constructor also calls
 * browse() once, after the listener is attached. Callers read or fill the fields through the
 * JTextField objects the getters return.
 */
package com.brivolor.process;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ProgramPanel extends JPanel implements ActionListener
{
  private JTextField fileName=new JTextField();
  private JTextField parameters=new JTextField();
  private JScrollPane jsp=null;
  private JButton browseButton=new JButton("Refresh");
  
  public ProgramPanel()
  {
    BorderLayout bl=new BorderLayout();
    this.setLayout(bl);
    jsp=new JScrollPane();
    JPanel pan=new JPanel();
    // With a null layout, each component keeps only the size and position given by its setBounds
    // call below; without that call it would have zero size.
    pan.setLayout(null);
    JLabel fileNameLabel=new JLabel("Program: ");
    JLabel parametersLabel=new JLabel("Parameters: ");
    pan.add(fileNameLabel);
    pan.add(parametersLabel);
    pan.add(fileName);
    pan.add(parameters);
    // The labels sit in a 100-pixel column at x=5, and the fields start at x=120. The rows sit 30
    // pixels apart, at y=5 and y=35.
    fileNameLabel.setBounds(5,5,100,20);
    fileName.setBounds(120,5,250,20);
    parametersLabel.setBounds(5,35,100,20);
    parameters.setBounds(120,35,250,20);
    jsp.setViewportView(pan);
    this.add(jsp,BorderLayout.CENTER);
    JPanel buttonPanel=new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    buttonPanel.add(browseButton,BorderLayout.WEST);
    this.add(buttonPanel,BorderLayout.SOUTH);
    browseButton.setActionCommand("browse");
    browseButton.addActionListener(this);
    browse();
  }
  
  /**
   * Hides or shows only the bottom button; the text fields are unaffected.
   */
  public void setBrowseButtonVisible(boolean value)
  {
    browseButton.setVisible(value);
  }
  
  public JTextField getFileNameTextField()
  {
    return fileName;
  }
  
  public JTextField getParametersTextField()
  {
    return parameters;
  }
  
  public void browse()
  { 
  }
  
  public void actionPerformed(ActionEvent e)
  {
    String ac=e.getActionCommand();
    // The command is compared ignoring case, and a null command is ignored.
    if((ac != null)&&(ac.equalsIgnoreCase("browse")))
    {
      browse();
    }
  }
  
}
