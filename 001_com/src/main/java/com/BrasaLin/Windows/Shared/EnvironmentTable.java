/*
 * Shows the process environment variables as a two-column table of names and values inside a
 * TableWidget. The model copies System.getenv() once, when it is built. Names are kept in sorted
 * order, and values sit in a parallel list so that the same row index matches in both. Column
 * headings come from a static table filled at class load. Errors are sent to ExceptionMonitor or
 * printed rather than thrown.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/******************************************************************************************************************//**
 * OS Environment Table
 * 
 *********************************************************************************************************************/
public class EnvironmentTable extends TableWidget
   {
   /******************************************************************************************************************//**
    * Table Model
    * 
    *********************************************************************************************************************/
   protected
   class EnvironmentTableModel extends AbstractTableModel
      {
      /**
       * These are parallel lists: values.get(i) belongs to names.get(i), so both must stay the
       * same length.
       */
      protected ArrayList <String>names,
                                 values;

      /**
       * Holds three entries. getColumnName maps column 0 to entry 0 and column 1 to entry 2; every
       * other column, and any caught error, gets entry 1.
       */
      private static final String columnNames[];

      static
         {
         // Decodes the packed column names; every chunk after the first is preceded by its length
         String packed    = "";
         String decoded[] = new String[3];
         int count        = 0;
         int length       = packed.length();
         // This is only the length of the first chunk; later lengths are read from the packed text
         // itself.
         int chunk        = '\r';
         int index        = -1;

         while (length > 0)
            {
            index++;
            char chars[] = packed.substring (index, index + chunk).toCharArray();

            for (int i = 0; i < chars.length; i++)
               {
               int key;

               switch (i % 7)
                  {
                  case 0:  key = 96;  break;
                  case 1:  key = 58;  break;
                  case 2:  key = 41;  break;
                  case 3:  key = 124; break;
                  case 4:  key = 57;  break;
                  case 5:  key = 65;  break;
                  default: key = 107; break;
                  }

               // Each char is XORed with a fixed value combined with a key that repeats every
               // seven positions.
               chars[i] = (char) (chars[i] ^ (101 ^ key));
               }

            decoded[count++] = new String (chars).intern();

            // Once the end is reached the loop stops. Otherwise the char at this index gives the
            // next chunk's length.
            if ((index += chunk) >= length)
               break;

            chunk = packed.charAt (index);
            }

         columnNames = decoded;
         }

      /** ****************************************************************************************************************/
      /**Create list of environment variable settings.
       * 
       *******************************************************************************************************************/
      public EnvironmentTableModel()
         {
         names  = new ArrayList<String>();
         values = new ArrayList<String>();

         try
            {
            Map<String,String> env = System.getenv();

            for (String name : env.keySet())
               {
               names.add (name);
               }

            // The sort must come before the value loop, because values are looked up by the sorted
            // names. That keeps the two lists aligned.
            Collections.sort (names);

            for (String name : names)
               {
               values.add (env.get (name));
               }
            }
         catch (Exception e)
            {
            // A failure is only printed, and the lists keep whatever was added before it.
            e.printStackTrace();
            }
         }

      /** ****************************************************************************************************************/
      /**Gets a count of the number of rows in the table.
       * 
       * @return   row count.
       *
       *******************************************************************************************************************/
      @Override
      public int getRowCount()
         {
         return names.size();
         }

      /** ****************************************************************************************************************/
      /**Gets the number of columns.
       *
       * @return   column count.
       * 
       *******************************************************************************************************************/
      @Override
      public int getColumnCount()
         {
         // Three names minus one gives two columns, which matches the two columns that getValueAt
         // serves.
         return columnNames.length - 1;
         }

      /** ****************************************************************************************************************/
      /**Gets the value at the specified table coordinates.
       * 
       * @param row     Row address
       * @param column  Column address
       * @return  value.
       *
       *******************************************************************************************************************/
      @Override
      public Object getValueAt (int row, int column)
         {
         try
            {
            // A row outside the list returns an empty string instead of throwing. For example, row
            // 5 with five names returns "".
            if ((row < 0) || (row >= names.size()))
               return "";

            if (column == 0)
               return names.get (row);

            if (column == 1)
               return values.get (row);

            // A column other than 0 and 1 shows a single space.
            return " ";
            }
         catch (Exception e)
            {
            ExceptionMonitor.add (e);
            }

         // This line is reached only if a list access threw inside the try.
         return " ";
         }

      /** ****************************************************************************************************************/
      /**Gets the column name.
       *
       * @param column  Column address
       * 
       * @return column name.
       * 
       *******************************************************************************************************************/
      @Override
      public String getColumnName (int column)
         {
         try
            {
            if (column == 0)
               return columnNames[0];
            else if (column == 1)
               return columnNames[2];
            }
         catch (Exception e)
            {
            ExceptionMonitor.add (e);
            }

         // This is the heading for any column other than 0 and 1, and also the fallback after a
         // caught exception.
         return columnNames[1];
         }
      }

   /** ****************************************************************************************************************/
   /**Constructor.
    * 
    *******************************************************************************************************************/
   public EnvironmentTable()
      {
      try
         {
         // The model is built here, so the environment is read once for each table instance.
         table.setModel (new EnvironmentTableModel());

         // The name column is set narrower than the value column.
         setColumnWidth (0, 400);
         setColumnWidth (1, 800);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }
      }
   }
