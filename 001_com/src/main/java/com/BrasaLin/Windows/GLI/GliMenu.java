package com.BrasaLin.Windows.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.GLI.GliModelPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class GliMenu implements ActionListener
{
   protected JMenu menu = new JMenu(GliMenu.STRINGS[0]);

   protected JMenuItem menuItem;

   protected boolean enabled = true;

   private static RefractionSession[] components;

   private static final String[] STRINGS;

   // Decodes the packed string table.
   static
   {
      String[] decoded = new String[3];
      int count = 0;
      String packed = "";
      int packedLength = ""
              .length();
      setComponents(null);
      char chunkLength = '\u0003';
      int position = -1;
      while (packedLength > 0)
      {
         position++;
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();
         for (int index = 0; index < chars.length; index++)
         {
            int salt;
            switch (index % 7)
            {
               case 0:           salt = 47;           break;
               case 1:           salt = 86;           break;
               case 2:           salt = 12;           break;
               case 3:           salt = 18;           break;
               case 4:           salt = 22;           break;
               case 5:           salt = 36;           break;
               default :         salt = 59;           break;
            }
            chars[index] = (char) (chars[index] ^ (80 ^ salt));
         }
         decoded[count++] = new String(chars).intern();
         if ((position += chunkLength) < packedLength)
         {
            chunkLength = packed.charAt(position);
            continue;
         }
         break;
      }
      STRINGS = decoded;
   }

   public GliMenu(JMenuBar menuBar)
   {
      try
      {

         menuBar.add(menu);
         if (enabled == false) menu.setEnabled(false);
         menuItem = createMenuItem(menu, STRINGS[1]);
      }
      catch (Exception exception)
      {
         ExceptionMonitor.add(exception);
      }
   }

   protected JMenuItem createMenuItem(JMenu menu, String s)
   {
      try
      {
         JMenuItem menuItem = new JMenuItem(s);
         menu.add(menuItem);
         menuItem.addActionListener(this);
         return menuItem;
      }
      catch (Exception exception)
      {
         ExceptionMonitor.add(exception);
      }
      return null;

   }

   @Override
   public void actionPerformed(ActionEvent actionEvent)
   {
      try
      {
         IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

        if (actionEvent.getSource()    == menuItem)
        {
           componentManager.showComponent(GliModelPanel.class.getName(), STRINGS[2], STRINGS[2], true);
        }

      }
      catch (Exception exception)
      {
         ExceptionMonitor.add(exception);
      }
         }


   public static void setComponents(RefractionSession[] v) { components = v; }

   public static RefractionSession[] getComponents() { return(components); }

}
