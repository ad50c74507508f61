/*
 * Shows the JVM system properties as a sorted two-column table of names and values. While the
 * model is being built, it also prints to standard output the items of one property's value, split
 * on another property's value. The static block fills a six-entry string table from two packed
 * sources in turn. Entries 2 and 3 are compared with property names during construction, entry 0
 * is printed as a heading, and entries 4, 5 and 1 serve as column headings.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/******************************************************************************************************************//**
 * OS Properties Table
 * 
 *********************************************************************************************************************/
public class SystemPropertiesTable extends TableWidget
   {
   /******************************************************************************************************************//**
    * Table Model
    * 
    *********************************************************************************************************************/
   protected
   class PropertiesTableModel extends AbstractTableModel
      {
      /**
       * These are parallel lists: values.get(i) is the property value for names.get(i).
       */
      protected ArrayList <String>names,
                                 values;

      /**
       * Holds six entries, three from each packed source in order. getColumnCount subtracts four
       * from this length.
       */
      private static final String columnNames[];

      static
         {
         // Decodes two packed strings; every chunk after the first of each is preceded by its length
         String decoded[] = new String[6];
         int count        = 0;
         String packed    = "";
         int length       = packed.length();
         // This is the length of the first chunk of the first source; later lengths are read from
         // the text.
         int chunk        = '/';
         int seed         = 90;
         int index        = -1;
         // Stays false while the first source is read. It is set when that source runs out, so the
         // loop moves on to the second source and stops at that source's end.
         boolean second   = false;

         while (length > 0)
            {
            index++;
            char chars[] = packed.substring (index, index + chunk).toCharArray();

            for (int i = 0; i < chars.length; i++)
               {
               int key;

               switch (i % 7)
                  {
                  case 0:  key = 115; break;
                  case 1:  key = 7;   break;
                  case 2:  key = 6;   break;
                  case 3:  key = 99;  break;
                  case 4:  key = 79;  break;
                  case 5:  key = 32;  break;
                  default: key = 30;  break;
                  }

               // The XOR seed differs between the two sources, so each is decoded with its own
               // seed and a key that repeats every seven positions.
               chars[i] = (char) (chars[i] ^ (seed ^ key));
               }

            decoded[count++] = new String (chars).intern();

            // If text remains, the char at the new index is the next chunk's length.
            if ((index += chunk) < length)
               chunk = packed.charAt (index);
            else if (second)
               break;
            else
               {
               // Switches to the second source by resetting its text, first chunk length, seed and
               // index. count is kept, so the new strings follow the first source's entries in
               // decoded.
               packed = "";
               length = packed.length();
               chunk  = '\r';
               seed   = 77;
               index  = -1;
               second = true;
               }
            }

         columnNames = decoded;
         }

      /** ****************************************************************************************************************/
      /**Create list of system property settings.
       * 
       *******************************************************************************************************************/
      public PropertiesTableModel()
         {
         names  = new ArrayList<String>();
         values = new ArrayList<String>();

         try
            {
            // Both stay empty if no property name matches, and an empty listValue skips the
            // printing below.
            String separator = "";
            String value;
            String listValue = "";

            Properties properties = System.getProperties();

            for (Object object : properties.keySet())
               {
               names.add (object.toString());
               }

            // Sorting first keeps the values added below aligned with the sorted names.
            Collections.sort (names);

            for (String name : names)
               {
               value = properties.getProperty (name);
               values.add (value);

               try
                  {
                  // The match ignores case. If several names match, the last one in sorted order
                  // wins.
                  if (name.equalsIgnoreCase (columnNames[2]))
                     separator = value;

                  if (name.equalsIgnoreCase (columnNames[3]))
                     listValue = value;
                  }
               catch (Exception e)
                  {
                  e.printStackTrace();
                  }
               }

            try
               {
               // Values of five characters or fewer are not printed. For example, a 5-char value
               // is skipped and a 6-char value is split.
               if (listValue.length() > 5)
                  {
                  ArrayList <String>list = Tools_Strings.tokenizer (listValue, separator, false);

                  // Prints a heading line, then one line for each item, then a line holding a
                  // single space.
                  System.out.println (columnNames[0]);

                  for (String item : list)
                     {
                     System.out.println (item);
                     }

                  System.out.println (" ");
                  }
               }
            catch (Exception e1)
               {
               e1.printStackTrace();
               }

            }
         catch (Exception e)
            {
            // A failure here is printed, and the lists keep whatever rows were added before it.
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
         // Six entries minus four gives two columns: name and value.
         return columnNames.length - 4;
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
            // A row outside the list returns an empty string instead of throwing.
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
               return columnNames[4];
            else if (column == 1)
               return columnNames[5];
            }
         catch (Exception e)
            {
            ExceptionMonitor.add (e);
            }

         // This heading is used for any column other than 0 and 1, or after a caught exception.
         return columnNames[1];
         }
      }

   /** ****************************************************************************************************************/
   /**Constructor.
    * 
    *******************************************************************************************************************/
   public SystemPropertiesTable()
      {
      try
         {
         // Building the model here reads the properties, and may print the list, each time a table
         // is created.
         table.setModel (new PropertiesTableModel());

         setColumnWidth (0, 400);
         setColumnWidth (1, 800);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add (e);
         }
      }
   }
