package com.BrasaLin.Windows.Extra;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Shared.InputFormDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class RefractionAnalysisMenu implements ActionListener
{
   protected JMenu menu;

   protected JMenuItem menuItem;

   protected InputFormDialog parameterForm;

   private static int mode;

   private static final String[] STRINGS;

   // Decodes the packed string table in two parts with different keys.
   static
   {
      String[] decoded = new String[16];
      int count = 0;
      String packed = "";
      int packedLength = ""
              .length();
      char chunkLength = '\u0007';
      int position = -1;
      setMode(0);
      int key = 127;
      boolean secondPart = false;
      while (packedLength > 0)
      {
         position++;
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();
         for (int index = 0; index < chars.length; index++)
         {
            int salt;
            switch (index % 7)
            {
               case 0:           salt = 103;          break;
               case 1:           salt = 126;          break;
               case 2:           salt = 60;           break;
               case 3:           salt = 15;           break;
               case 4:           salt = 85;           break;
               case 5:           salt = 63;           break;
               default :         salt = 45;           break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
         }
         decoded[count++] = new String(chars).intern();
         if ((position += chunkLength) < packedLength)
         {
            chunkLength = packed.charAt(position);
            continue;
         }
         if (secondPart)
            break;
         packed = "";
         packedLength = ""
                 .length();
         chunkLength = '\b';
         position = -1;
         key = 7;
         secondPart = true;
      }
      STRINGS = decoded;
   }

   public RefractionAnalysisMenu(JMenuBar menuBar)
   {
      String[] e = STRINGS;
      menu = new JMenu(e[2]);
      try
      {
         RefractionSession.getInstance();
         menuBar.add(menu);
         menuItem = createMenuItem(menu, e[15]);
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
         SharedApplicationData.singleton().getComponentManager();

        if (actionEvent.getSource()    == menuItem)
        {
           runAnalysis();
        }

      }
      catch (Exception exception)
      {
         ExceptionMonitor.add(exception);
      }
         }


   public Table_Abstract        createTable(DatabaseConnection connection, String name, String route, double exclusion)
   {
      try
      {     String[] _e = STRINGS;
         String type = name + _e[7];
         String query_Text =
                 String.format(_e[8], route, type, name, route, Double.toString(exclusion));

         Table_Abstract table_Abstract = connection.queryTable(name, query_Text, Pecos.ALL_ROWS);
         return table_Abstract;
      }
      catch (Exception exception)
      {
         ExceptionMonitor.add(exception);
      }
      return null;
   }


   protected void runAnalysis()
   {
      try
      {
         try
         {
            if (parameterForm == null)
               parameterForm = new InputFormDialog(null, STRINGS[13], STRINGS[6], STRINGS[12]
	    , STRINGS[1]);
         }
         catch (Exception exception)
         {
            throw wrapException(exception);
         }
         parameterForm.display();
         if (parameterForm.confirmed == false)
            return;
         double binSize = parameterForm.getFieldDouble(1, 500, 100, 10000);
         parameterForm.getFieldDouble(0, 5000, 600, 10000);

         DatabaseConnection database = RefractionSession.getInstance().getDatabase();
         String[] _e = STRINGS;

         Table_Abstract shotSknxTable      = createTable(database, _e[5]
                 , _e[4], -1000);
         Table_Abstract receiverSknxTable  = createTable(database, _e[14]
                 , _e[9], -1000);

         Grid3D_Conversion Grid3D_Conversion = new Grid3D_Conversion();
         Grid3D_Conversion.setBinSize(binSize, binSize);

         RefractionSession  session = RefractionSession.getInstance();
         double inlineAngle = RefractionUtils.computeInlineAngle(session.shotTable(), session.receiverTable());
         Grid3D_Conversion.setInlineAngle(inlineAngle);

         double calculated = 2 * binSize;
         RefractionUtils.configureBins(Grid3D_Conversion, calculated);

         Guard guard = new Guard(Grid3D_Conversion);
         guard.setMode(0);

         addCorrection(shotSknxTable, guard, _e[9]);
         addCorrection(receiverSknxTable, guard, _e[9]);

         guard.configure(1, false);
         guard.apply(1);

         subtractCorrection(shotSknxTable, guard, _e[9]);
         subtractCorrection(receiverSknxTable, guard, _e[9]);
      }
      catch (Exception exception)
      {
         ExceptionMonitor.add(exception);
      }

   }

   protected void subtractCorrection(Table_Abstract table, Guard Guard_SurfaceConsistent, String attr)
   {
      int mode = getMode();
      try
      {
         String[] _e = STRINGS;
         int columnX           = table.column_indexOfColumn(_e[11]);
         int columnY           = table.column_indexOfColumn(_e[10]);
         int columnAttr  = table.column_indexOfColumn(attr);
         for (int row = 0; row < table.row_count(); ++row) {

            double x    = table.getDouble(row, columnX);
            double y    = table.getDouble(row, columnY);
            double value = table.getDouble(row, columnAttr);
            double adjustedValue = Guard_SurfaceConsistent.interpolate(x, y);
            double newValue = value - adjustedValue;
            try
            {
               table.putDouble(row, columnAttr, newValue);
            }
            catch (Exception exception)
            {
               throw wrapException(exception);
            }
            if (mode != 0)
               return;

         }
      }
      catch (Exception exception)
      {
         ExceptionMonitor.add(exception);
      }
   }

   protected void addCorrection(Table_Abstract table,
                                Guard Guard_SurfaceConsistent,
                                String attr)
   {
      int mode = getOffset();
      try
      {
         String[] _e = STRINGS;
         int columnX           = table.column_indexOfColumn(_e[0]);
         int columnY           = table.column_indexOfColumn(_e[3]);
         int columnAttr  = table.column_indexOfColumn(attr);
         for (int row = 0; row < table.row_count(); ++row)
         {
            double x            = table.getDouble(row, columnX);
            double y            = table.getDouble(row, columnY);
            double value        = table.getDouble(row, columnAttr);
            try
            {
               Guard_SurfaceConsistent.addPoint(x, y, (float) value, 1);
            }
            catch (Exception exception)
            {
               throw wrapException(exception);
            }
            if (mode == 0)
               return;

         }
      }
      catch (Exception exception)
      {
         ExceptionMonitor.add(exception);
      }
   }


   public static void setMode(int mode_)
   {
			mode = mode_;
	}

	public static int getMode()
	{
			return mode;
	}

   public static int getOffset() { if (getMode() == 0) return 120; else return 0; }

   private static java.lang.Exception wrapException(java.lang.Exception e) {

     return(e);

   }

}
