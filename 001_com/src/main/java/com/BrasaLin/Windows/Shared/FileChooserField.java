package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/******************************************************************************************************************//**
 * File Chooser Field
 * 
 *//******************************************************************************************************************/
public class FileChooserField implements DocumentListener, ActionListener
   {
   private static final String browseLabel;

   static
      {
      // Decodes the browse button label
      char chars[] = "".toCharArray();

      for (int i = 0; i < chars.length; i++)
         {
         int key;

         switch (i % 7)
            {
            case 0:  key = 35; break;
            case 1:  key = 64; break;
            case 2:  key = 64; break;
            case 3:  key = 67; break;
            case 4:  key = 13; break;
            case 5:  key = 19; break;
            default: key = 36; break;
            }

         chars[i] = (char) (chars[i] ^ (101 ^ key));
         }

      browseLabel = new String (chars).intern();
      }

   protected GenericObjectListener changeListener = new GenericObjectListener();

   public JTextField pathField = new JTextField();

   public JLabel label = new JLabel();

   public JButton browseButton = new JButton (browseLabel);

   public boolean validationEnabled = true;

   protected Color invalidColor = new Color (255, 200, 200);

   /** ****************************************************************************************************************/
   /**Constructor.
    * 
    * @param layout        Grid layout
    * @param row           Row relative to start row
    * @param labelString   Field label
    * @param listener      Listener to receive change events on this component
    * 
    *******************************************************************************************************************/
   public FileChooserField (GridLayoutWidget layout, int row, String labelString, GenericObjectListener.Listener listener)
      {
      try
         {
         label.setText (labelString);
         layout.addSimple (row, label,pathField,browseButton,0,10, 0);
         pathField.getDocument().addDocumentListener (this);
         browseButton.addActionListener (this);
         changeListener.addListener (listener);

         updateBackground();
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }
      }

   /** ****************************************************************************************************************/
   /**Get the change listener.
    * 
    * Gets the listener for path field changes due to user typing or programmatic path changes.
    * 
    * @return listener.
    * 
    *******************************************************************************************************************/
   public GenericObjectListener getChangeListener()
      {
      return changeListener;
      }

   /** ****************************************************************************************************************/
   /**Check whether file exists.
    *
    * @return true if file exists.
    * 
    *******************************************************************************************************************/
   public boolean fileExists()
      {
      try
         {
         String path = pathField.getText();

         return (Tools_FileSystem.exists_file (path));
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }

      return false;
      }

   /** ****************************************************************************************************************/
   /**Perform Action.
    *
    * Processes browse dialog via file chooser.
    * 
    * If a file name was found then sets the text in the path field accordingly.
    * 
    * @param ev   Action event
    * 
    *******************************************************************************************************************/
   @Override
   public void actionPerformed (ActionEvent ev)
      {
      try
         {
         if (ev.getSource() == browseButton)
            {
            String fileName = Tools_Chooser.getFileName();

            try
               {
               if (fileName != null)
                  pathField.setText (fileName);
               }
            catch (Exception f)
               {
               throw passThrough (f);
               }   
            }
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }
      }

   /** ****************************************************************************************************************/
   /**Update Background.
    * 
    * Updates the field background color based on file existence.
    * 
    *******************************************************************************************************************/
   protected void updateBackground()
      {
      try
         {
         if (!validationEnabled)
            {
            pathField.setBackground (Color.white);
            return;
            }

         if (!fileExists())
            pathField.setBackground (invalidColor);
         else
            pathField.setBackground (Color.white);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }
      }

    /** ****************************************************************************************************************/
   /**Insert Update the File Chooser field after it has changed.
    * 
    * @param ev   Document event
    * 
    *******************************************************************************************************************/
   @Override
   public void insertUpdate (DocumentEvent ev)
      {
      try
         {
         updateBackground();
         changeListener.broadcast (this, null);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }
      }

   /** ****************************************************************************************************************/
   /**Remove Update the File Chooser field after it has changed.
    * 
    * @param ev   Document event
    * 
    *******************************************************************************************************************/
   @Override
   public void removeUpdate (DocumentEvent ev)
      {
      try
         {
         updateBackground();
         changeListener.broadcast (this, null);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }
      }

   /** ****************************************************************************************************************/
   /**Change Update the File Chooser field after it has changed.
    * 
    * @param ev   Document event
    * 
    *******************************************************************************************************************/
   @Override
   public void changedUpdate (DocumentEvent ev)
      {
      try
         {
         updateBackground();
         changeListener.broadcast (this, null);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }
      }

   private static Exception passThrough (Exception e)
      {
      return e;
      }
   }
