/*
 * Builds a two-tab Swing pane in which both tabs are built on the same Segy and Segy_Dictionary
 * objects, so they work on shared instances. Tab titles come from a static table filled once at
 * class load. If construction fails, the error goes to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JTabbedPane;

/******************************************************************************************************************//**
 * Tabbed frame set.
 * 
 *//******************************************************************************************************************/
public class SegyTabbedPane extends JTabbedPane
   {
   /**
    * Created along with the pane and passed to both split panes, so both tabs share this one
    * object.
    */
   protected Segy segy = new Segy();

   protected Segy_Dictionary dictionary = new Segy_Dictionary();

   protected SegyFileSplitPane headerPanel;

   protected SegyEnsembleSplitPane tracePanel;

   /**
    * Filled once by the static block. The constructor reads entry 1 for the first tab and entry 0
    * for the second.
    */
   private static final String tabTitles[];

   static
      {
      // Decodes the packed tab titles; every chunk after the first is preceded by its length
      String packed    = "";
      String decoded[] = new String[2];
      int count        = 0;
      int length       = packed.length();
      int chunk        = '\u0011';
      int index        = -1;

      // Each pass takes one chunk of the packed text and turns it into one entry in decoded.
      while (length > 0)
         {
         index++;
         char chars[] = packed.substring (index, index + chunk).toCharArray();

         for (int i = 0; i < chars.length; i++)
            {
            int key;

            switch (i % 7)
               {
               case 0:  key = 86;  break;
               case 1:  key = 83;  break;
               case 2:  key = 111; break;
               case 3:  key = 82;  break;
               case 4:  key = 102; break;
               case 5:  key = 45;  break;
               default: key = 124; break;
               }

            // Each char is XORed with a fixed value combined with a key that repeats every seven
            // positions.
            chars[i] = (char) (chars[i] ^ (28 ^ key));
            }

         decoded[count++] = new String (chars).intern();

         // Moves past the chunk. At the end of the text the loop stops; otherwise the char at this
         // index is the next chunk's length, and the index++ at the top of the loop skips over it.
         if ((index += chunk) >= length)
            break;

         chunk = packed.charAt (index);
         }

      tabTitles = decoded;
      }

   /** *************************************************************************************************************/
   /**Constructor.
    * 
    * Uses segy and dictionary class instance variables during construction
    * 
    *****************************************************************************************************************/
   public SegyTabbedPane()
   {
   try
      {
      headerPanel = new SegyFileSplitPane (segy, dictionary);
      tracePanel  = new SegyEnsembleSplitPane (segy, dictionary);

      // This tab is added first, so it sits at tab index 0 even though its title is entry 1.
      addTab (tabTitles[1], headerPanel);
      addTab (tabTitles[0], tracePanel);
      }
   catch (Exception e)
      {
      // If a split pane constructor throws, the pane keeps only the tabs that were already added.
      ExceptionMonitor.add (e);
      }
   }
   }
