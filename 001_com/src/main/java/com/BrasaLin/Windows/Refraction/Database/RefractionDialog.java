/*
 * Builds a modal dialog that replaces values in one chosen column of the session's receiver and
 * shot tables, then writes each changed table back to the database. Check boxes pick which tables
 * feed the calculation and which tables get rewritten. A radio pair picks between a value-range
 * mode and a polygon mode. In range mode, values outside a min/max window are replaced, first from
 * a Guard interpolator loaded with in-range points and then by an inverse-distance average of
 * in-range points. In polygon mode, values at points inside the session polygon are replaced from
 * points outside it, and a per-table difference report is exported. Every user action re-runs
 * validateInputs, which gates the run button.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Listens to its own buttons and check boxes through actionPerformed, and to the column combo
 * through handleGenericObjectListener. Both paths end in validateInputs, so the run button's state
 * follows the current selections.
 */
public class RefractionDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
   /**
    * Decoded once in the static initializer. Every label, message and column name in the dialog is
    * read from here by index, so reordering entries changes both the shown text and which table
    * columns are accessed.
    */
   private static final String[] strings;
   
   /**
    * Session singleton fetched in the constructor; it supplies the polygon, the two tables, the
    * Guard factory and the project path.
    */
   protected RefractionSession refraction;
   
   protected JButton closeButton; 
   protected JButton runButton;
   
   /**
    * Output selections: tables whose column is rewritten and saved to the database.
    */
   protected JCheckBox shotOutputCheck;
   protected JCheckBox receiverOutputCheck;

   /**
    * Input selections: tables whose rows supply the source values for interpolation.
    */
   protected JCheckBox shotCheck;
   protected JCheckBox receiverCheck;
   
   /**
    * When selected, runSelectedMethod skips the Guard pass and runs only the direct replacement
    * pass.
    */
   protected JCheckBox overwriteCheck;
   
   protected ComboStringListWrapper columnCombo; 
   
   protected JRadioButton rangeRadio;
   protected JRadioButton gridRadio;
   protected ButtonGroup radioGroup;
   
   protected LinearLayoutWidget optionsPanel;

   protected JLabel infoLabel;
   
   protected JTextField minField;
   protected JTextField maxField;
   
   protected JLabel messageLabel;
   
   /**
    * Shared accumulator for the inverse-distance average. interpolateTable and filterTable reset
    * both fields before each target point and the accumulate methods add to them, so these calls
    * must not interleave.
    */
   protected double weightedSum = 0.0D;
   /**
    * Reset to 1.0E-40 per point rather than zero, so the division never divides by zero. When no
    * source row contributes, 0.0 / 1.0E-40 gives 0.0, and that is the value written.
    */
   protected double weightTotal = 0.0D;
   
   
   /**
    * Creates every widget before the try block, so the fields are non-null even if the session
    * lookup throws. Layout and listener wiring happen inside the try.
    */
   public RefractionDialog()
   { 
      super(); 
      
      closeButton = new JButton(strings[52]);
      runButton = new JButton(strings[11]);
      
      shotOutputCheck = new JCheckBox(strings[38]);
      receiverOutputCheck = new JCheckBox(strings[35]);
      
      shotCheck = new JCheckBox(strings[4]);
      receiverCheck = new JCheckBox(strings[6]);

      overwriteCheck = new JCheckBox(strings[34]);

      columnCombo = new ComboStringListWrapper();
      
      rangeRadio = new JRadioButton(strings[8]);
      gridRadio = new JRadioButton(strings[2]);
      radioGroup = new ButtonGroup();
      
      infoLabel = new JLabel(" ");
      
      minField = new JTextField(strings[3]);
      maxField = new JTextField(strings[28]);
      
      messageLabel = new JLabel(strings[9]);
      
      weightedSum = 0.0D;
      weightTotal = 0.0D;
      
      try 
      {
         refraction = RefractionSession.getInstance();
         
         PolygonPaintable polygon = refraction.getPolygonPaintable();
         
         // Set the content-pane layout.
         getContentPane().setLayout(new BorderLayout());
         
         // Create the main layout object.
         LinearLayoutWidget rootPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

         // Create shot and receiver check boxes.
         LinearLayoutWidget tableSubPanel = rootPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[31], 0);
         tableSubPanel.addComponent(shotCheck, 0);
         tableSubPanel.addComponent(receiverCheck, 0);
         shotCheck.addActionListener(this);
         // Both input boxes start checked, and so do both output boxes below, so refreshColumnList
         // first offers only the columns common to both tables.
         shotCheck.setSelected(true);
         receiverCheck.addActionListener(this);
         receiverCheck.setSelected(true);
         
         // Create column-name panel. 
         LinearLayoutWidget columnSubPanel = rootPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[24], 0);
         columnSubPanel.addComponent(columnCombo, 0);
         columnSubPanel.addComponent(messageLabel, 0);
         columnCombo.listener().addListener(this);
         // The preferred entry is set before refreshColumnList fills the combo at the end of the
         // constructor.
         columnCombo.setPreferredSelected(strings[19]);

         // Add range and grid radio buttons to layout.  
         LinearLayoutWidget algorithmSubPanel = rootPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[53], 0);
         algorithmSubPanel.addComponent(rangeRadio, 0);
         algorithmSubPanel.addComponent(gridRadio, 0);
         gridRadio.addActionListener(this);
         rangeRadio.addActionListener(this);
         radioGroup.add(rangeRadio);
         radioGroup.add(gridRadio);
         // Range mode is the default. Polygon mode can be picked only when the session polygon
         // reports itself valid at construction time.
         rangeRadio.setSelected(true);
         gridRadio.setEnabled(refraction.getPolygonPaintable().isValid());
         
         // Add min/max panels to layout.
         optionsPanel = rootPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[32], 0);
         String title = strings[51]; 
         optionsPanel.addComponent(new JLabel(title), 0);
         optionsPanel.addComponent(infoLabel, 0);
         // Two label/field rows, min in row 0 and max in row 1.
         GridLayoutWidget gridLayout = optionsPanel.createGridLayoutWidget(3, 0);
         gridLayout.addSimple(0, new JLabel(strings[41]), minField);
         gridLayout.addSimple(1, new JLabel(strings[56]), maxField);
         
         // Add remaining object to the layout manager. 
         tableSubPanel = rootPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[22], 0);
         tableSubPanel.addComponent(shotOutputCheck, 0);
         tableSubPanel.addComponent(receiverOutputCheck, 0);
         shotOutputCheck.addActionListener(this);
         shotOutputCheck.setSelected(true);
         receiverOutputCheck.addActionListener(this);
         receiverOutputCheck.setSelected(true);
         rootPanel.addComponent(overwriteCheck, 0);
         
         // Create a button-panel.
         LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
         buttonPanel.addStretch(10);
         buttonPanel.addComponent(runButton, 0);
         buttonPanel.addComponent(closeButton, 0);
         buttonPanel.addStretch(10);
         runButton.addActionListener(this);
         closeButton.addActionListener(this);
         
         // Add the panels to content pane.
         getContentPane().add(rootPanel, strings[54]);
         getContentPane().add(buttonPanel, strings[17]);
         
         // Finish up.
         setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);
         pack();
         // Fills the column combo and runs the first validation, which sets the message label and
         // the run button state before the dialog is shown.
         refreshColumnList();
         setTitle(strings[14]);
         setLocationRelativeTo(null);
         // Because the dialog is application-modal, setVisible(true) blocks until the dialog is
         // disposed, so requestFocus runs only after it closes.
         setVisible(true);
         requestFocus();
      } 
      catch (Exception e) 
      { 
         ExceptionMonitor.add(e); 
      }
   }

   
   /**
    * Chooses the column source from the union of the input and output selections. Shot only reads
    * the shot table's columns and receiver only reads the receiver table's. Both takes the
    * intersection, so the chosen column exists in each table. With no box checked the list stays
    * null and the combo is disabled, which validateInputs then reports.
    */
   protected void refreshColumnList()
   {
      try
      {
         boolean receiverOn = (receiverCheck.isSelected() || receiverOutputCheck.isSelected());
         boolean shotOn = (shotCheck.isSelected() || shotOutputCheck.isSelected());
         
         ArrayList<String> columnList = null;
         
         // Get only the shot columns.
         if (shotOn && !(receiverOn))
            columnList = getDatabase().getColumnNames(strings[48]);
         
         // Get only the receiver columns. 
         if (receiverOn && !(shotOn))
            columnList = getDatabase().getColumnNames(strings[21]);
         
         // Get the column names for both the shot and receiver tables.
         if (shotOn && receiverOn)
            columnList = getDatabase().intersectColumns(strings[15], strings[42]);

         // Add the column names to the list.
         columnCombo.setEnabled(columnList != null);
         if (columnList != null)
            columnCombo.setStringArray(columnList);
         
         // Perform other validation checks.
         validateInputs();
      } 
      catch (Exception e) 
      { 
         ExceptionMonitor.add(e); 
      }
   }
   
   
   /**
    * Range mode with the Guard: loads every in-range, unflagged row of the selected input tables.
    * It then replaces the out-of-range values in each selected output table with the Guard's
    * estimate and saves that column. Example: with min 1000 and max 3000, a row holding 250 is
    * rewritten, while a row holding 1800 is kept and also feeds the Guard.
    */
   protected void applyPrimaryRefraction()
   {
      try
      {
         // Validate the inputs. 
         boolean success = validateInputs();
         if (!(success))
            return;

         // Get the column name.
         String columnName = columnCombo.getSelectedString();
         
         // Get the min and max values.
         double minValue = Tools_Widget.extractDouble(minField, 0.0D, -1.0E30D, 1.0E30D);
         double maxValue = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E30D, 1.0E30D);
         
         // Validate min and max range. 
         if (minValue >= maxValue)
         {
            messageLabel.setText(strings[33]);
            messageLabel.setForeground(Color.red);
            return;
         }
         
         // Make sure there is enough information to run.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         Guard guard = refraction.createGuard();
         // The Guard is cleared and prepared before any addPoint call made by
         // countGridPointsInRange.
         guard.clear();
         guard.prepare();
         
         // Count the number of points in range. 
         int points = 0;
         if (receiverCheck.isSelected()) points += countGridPointsInRange(refraction.receiverTable(), guard);
         if (shotCheck.isSelected()) points += countGridPointsInRange(refraction.shotTable(), guard);
         if (points < 1)
         {
            messageLabel.setText(strings[55]);
            messageLabel.setForeground(Color.red);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
         }

         // Interpolate receiver points. 
         guard.setSmoothing(5);
         if (receiverOutputCheck.isSelected())
         {
            applyGridFunction(refraction.receiverTable(), guard);
            // Each table is saved right after it is changed, so an exception in the shot pass
            // leaves the receiver changes already saved.
            getDatabase().updateTable(refraction.receiverTable(), columnName); 
         }

         // Interpolate shot points.
         if (shotOutputCheck.isSelected())
         {
            applyGridFunction(refraction.shotTable(), guard);
            getDatabase().updateTable(refraction.shotTable(), columnName); 
         }
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
      
      // A separate try, so the cursor is reset even when the main block threw.
      try
      {
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
   }

   
   /**
    * Polygon mode with the Guard: feeds every row lying outside the polygon from the selected
    * input tables, whatever its value or flag. exportGridTable then replaces the values inside the
    * polygon in each selected output table, and that table is saved.
    */
   protected void applySecondaryRefraction()
   {
      try
      {
         // Validate the inputs. 
         boolean success = validateInputs();
         if (!(success))
            return;

         // Get the column name.
         String columnName = columnCombo.getSelectedString();
         
         // Make sure there is enough information to run.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         Guard guard = refraction.createGuard();
         guard.clear();
         guard.prepare();
         
         // Count the number of exterior points. 
         int points = 0;
         if (receiverCheck.isSelected()) points += countGridPoints(refraction.receiverTable(), guard);
         if (shotCheck.isSelected()) points += countGridPoints(refraction.shotTable(), guard);
         if (points < 1)
         {
            messageLabel.setText(strings[43]);
            messageLabel.setForeground(Color.red);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
         }

         // Interpolate receiver points. 
         guard.setSmoothing(1);
         if (receiverOutputCheck.isSelected())
         {
            exportGridTable(refraction.receiverTable(), guard);
            getDatabase().updateTable(refraction.receiverTable(), columnName); 
         }

         // Interpolate shot points.
         if (shotOutputCheck.isSelected())
         {
            exportGridTable(refraction.shotTable(), guard);
            getDatabase().updateTable(refraction.shotTable(), columnName); 
         }
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
      
      try
      {
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   
   /**
    * Dispatches on the radio pair. Unless overwrite is checked, the Guard pass runs first and the
    * inverse-distance pass second, both rewriting the same column; with overwrite checked, only
    * the second pass runs. When the project list is non-null, the method returns after the Guard
    * pass without running the second pass.
    */
   protected void runSelectedMethod()
   {
      // Fetched before the try, so the list is known before any table work starts.
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Validate the column name.
         boolean success = validateInputs();
         if (!(success))
            return;
         
         // Using gridded algorithm.
         if (gridRadio.isSelected())
         {
            if (!(overwriteCheck.isSelected()))
            {
               applySecondaryRefraction();
               if (properties == null) return;
            }
            saveReceiverAndShotTables();
         }
         
         // Using range algorithm.
         else if (rangeRadio.isSelected()) 
         {
            if (!(overwriteCheck.isSelected()))
            {
               applyPrimaryRefraction();
               if (properties == null) return;
            }
            saveInterpolatedTables();
         }
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
   }
   

   /**
    * Inverse-distance replacement for range mode: each row whose value lies outside [min, max]
    * gets the weighted average of in-range, unflagged rows from the selected input tables.
    * accumulateFilteredWeights builds that average in the shared accumulators. When an output
    * table is also an input table, a rewritten row whose new value falls in range can serve as a
    * source for later rows.
    */
   protected void interpolateTable(Table_Abstract table)
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Get the polygon object.
         PolygonPaintable polygon = refraction.getPolygonPaintable();
         
         // Get the column name and column indices.
         String columnName = columnCombo.getSelectedString();
         double minValue = Tools_Widget.extractDouble(minField, 0.0D, -1.0E30D, 1.0E30D);
         double maxValue = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E30D, 1.0E30D);
         
         int ix = table.column_indexOfColumn(strings[1]);
         int iy = table.column_indexOfColumn(strings[18]);
         int iz = table.column_indexOfColumn(columnName);

         // Interpolate all values outside the range.
         for (int r = 0; r < table.row_count(); r++)
         {
            // Get the row value.
            double value = table.getDouble(r, iz);
            
            // Get the current row's (x, y) values.
            double x = table.getDouble(r, ix);
            double y = table.getDouble(r, iy);
            
            // Stop early when a project list is present.
            if (properties != null) 
               return;
            
            if (value < minValue || value > maxValue)
            {
               weightedSum = 0.0D;
               // Reset for each target row; see weightTotal for why it does not start at zero.
               weightTotal = 1.0E-40D;
               if (receiverCheck.isSelected()) accumulateFilteredWeights(refraction.receiverTable(), x, y);
               if (shotCheck.isSelected()) accumulateFilteredWeights(refraction.shotTable(), x, y); 
               
               // Replace the value with the interpolated value. 
               double interpolatedValue = (weightedSum / weightTotal);
               table.putDouble(r, iz, interpolatedValue);
            }
         }
      }
      catch (Exception e)
      { 
         ExceptionMonitor.add(e); 
      }
   }
      
   
   /**
    * Polygon-mode replacement: each row inside the polygon gets the inverse-distance average of
    * the unflagged rows outside it, collected by accumulateWeights. Sources lie outside and
    * targets inside, so rewriting a row never changes the values later rows draw from.
    */
   protected void filterTable(Table_Abstract table)
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Get the polygon object.
         PolygonPaintable polygon = refraction.getPolygonPaintable();
         
         // Get the column name and column indices.
         String columnName = columnCombo.getSelectedString();
         double minValue = Tools_Widget.extractDouble(minField, 0.0D, -1.0E30D, 1.0E30D);
         double maxValue = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E30D, 1.0E30D);
         
         int ix = table.column_indexOfColumn(strings[26]);
         int iy = table.column_indexOfColumn(strings[36]);
         int iz = table.column_indexOfColumn(columnName);

         // Recompute all values inside the polygon.
         for (int r = 0; r < table.row_count(); r++)
         {
            // Get the row value.
            double value = table.getDouble(r, iz);
            
            // Get the current row's (x, y) values.
            double x = table.getDouble(r, ix);
            double y = table.getDouble(r, iy);
            
            // Stop early when a project list is present.
            if (properties != null) 
               return;
            
            // Switch on point inside or outside of polygon.
            if (polygon.containsPoint(x, y))
            {
               weightedSum = 0.0D;
               weightTotal = 1.0E-40D;
               if (receiverCheck.isSelected()) accumulateWeights(refraction.receiverTable(), x, y);
               if (shotCheck.isSelected()) accumulateWeights(refraction.shotTable(), x, y); 
               
               // Replace the value with the interpolated value. 
               double interpolatedValue = (weightedSum / weightTotal);
               table.putDouble(r, iz, interpolatedValue);
            }
         }
      }
      catch (Exception e)
      { 
         ExceptionMonitor.add(e); 
      }
   }
   

   
   /**
    * Second pass of polygon mode: runs filterTable on each selected output table and saves the
    * column after each one.
    */
   protected void saveReceiverAndShotTables()
   {
      try
      {
         // Validate the inputs. 
         boolean success = validateInputs();
         if (!(success))
            return;

         // Get the column name.
         String columnName = columnCombo.getSelectedString();
         
         // Unlike the other runners, this one sets the wait cursor right after validation, since
         // it has no further early return before the work.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         
         // Filter receiver points. 
         if (receiverOutputCheck.isSelected())
         {
            filterTable(refraction.receiverTable());
            getDatabase().updateTable(refraction.receiverTable(), columnName); 
         }

         // Filter shot points.
         if (shotOutputCheck.isSelected())
         {
            filterTable(refraction.shotTable());
            getDatabase().updateTable(refraction.shotTable(), columnName); 
         }
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
      
      try
      {
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
   }
   

   
   /**
    * Second pass of range mode: repeats the min/max check, then runs interpolateTable on each
    * selected output table and saves the column after each one.
    */
   protected void saveInterpolatedTables()
   {
      try
      {
         // Validate the inputs. 
         boolean success = validateInputs();
         if (!(success))
            return;

         // Get the column name.
         String columnName = columnCombo.getSelectedString();
         
         // Get the min and max values.
         double minValue = Tools_Widget.extractDouble(minField, 0.0D, -1.0E30D, 1.0E30D);
         double maxValue = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E30D, 1.0E30D);
         
         // Validate min and max range. 
         if (minValue >= maxValue)
         {
            messageLabel.setText(strings[49]);
            messageLabel.setForeground(Color.red);
            return;
         }
         
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         
         // Interpolate receiver points. 
         if (receiverOutputCheck.isSelected())
         {
            interpolateTable(refraction.receiverTable());
            getDatabase().updateTable(refraction.receiverTable(), columnName); 
         }

         // Interpolate shot points.
         if (shotOutputCheck.isSelected())
         {
            interpolateTable(refraction.shotTable());
            getDatabase().updateTable(refraction.shotTable(), columnName); 
         }
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
      
      try
      {
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   
   /**
    * Adds one target point's contributions from table into the shared accumulators. Only rows
    * outside the polygon whose boolean in the strings[30] column is false count. The weight is 10
    * / (10 + d²) with d the planar distance, so a coincident row weighs 1 and a row at dx 3, dy 4
    * weighs 10 / 35 ≈ 0.286. Weights fall off with the squared distance but never reach zero.
    */
   protected void accumulateWeights(Table_Abstract table, double x0, double y0)
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Get the column name.
         String columnName = columnCombo.getSelectedString();
         
         // Get the column indices.
         PolygonPaintable polygon = refraction.getPolygonPaintable();
         
         int ix = table.column_indexOfColumn(strings[26]);
         int iy = table.column_indexOfColumn(strings[36]);
         int id = table.column_indexOfColumn(strings[30]);
         int iz = table.column_indexOfColumn(columnName);
         
         // Calculate the inverse distance average.
         for (int i = 0; i < table.row_count(); i++) 
         {
            // Get the data value.
            double dataValue = table.getDouble(i, iz);
            
            // Get the 'x' and 'y' position value.
            double xi = table.getDouble(i, ix);
            double yi = table.getDouble(i, iy);
            
            // Stop early when a project list is present.
            if (properties != null) 
               return;
            
            // Use only flagged-off points outside the polygon.
            if (!(polygon.containsPoint(xi, yi)) && (!(table.getBool(i, id))))
            {
               // Calculate the inverse distance.
               double dx = (x0 - xi);
               double dy = (y0 - yi);
               // Softening constant: a larger value flattens the falloff, and a smaller one lets
               // nearby rows dominate.
               double offR = 10.0D;
               double factor = (offR / (offR + (dx * dx) + (dy * dy)));
               
               // Accumulate the data value. 
               weightedSum += (factor * dataValue);
               weightTotal += factor;
            }
         }
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   
   /**
    * Uses the same weighting as accumulateWeights but selects source rows by value instead of
    * location. Only rows with min <= value <= max and a false boolean in the strings[39] column
    * contribute. Min and max are re-read from the fields on every call, which is once per target
    * row.
    */
   protected void accumulateFilteredWeights(Table_Abstract table, double x0, double y0)
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Get the column name.
         String columnName = columnCombo.getSelectedString();
         
         // Get the min and max values.
         double minValue = Tools_Widget.extractDouble(minField, 0.0D, -1.0E30D, 1.0E30D);
         double maxValue = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E30D, 1.0E30D);
         
         // Get the column indices.
         int ix = table.column_indexOfColumn(strings[26]);
         int iy = table.column_indexOfColumn(strings[36]);
         int is = table.column_indexOfColumn(strings[39]);
         int iz = table.column_indexOfColumn(columnName);
         
         // Calculate the inverse distance average.
         for (int i = 0; i < table.row_count(); i++) 
         {
            // Get the current value.
            double value = table.getDouble(i, iz);
            
            // Stop early when a project list is present.
            if (properties != null) 
               return;
            
            // Inclusive at both ends, the complement of the out-of-range test used for targets, so
            // in one pass a row is either a source or a target, never both.
            if (value >= minValue && value <= maxValue)
            {
               // Get the 'x' and 'y' position value.
               if ((!(table.getBool(i, is))))
               {
                  // Calculate the inverse distance.
                  double dx = (x0 - table.getDouble(i, ix));
                  double dy = (y0 - table.getDouble(i, iy));
                  double offR = 10.0D;
                  double factor = (offR / (offR + (dx * dx) + (dy * dy)));
                  
                  // Accumulate the data value. 
                  weightedSum += (factor * value);
                  weightTotal += factor;
               }
            }
         }
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
   }

   
   /**
    * Guard-based replacement for range mode: rows whose value is outside [min, max] get
    * guard.interpolate at their position, and in-range rows are left alone. The Guard must already
    * hold its points and smoothing, which applyPrimaryRefraction sets up before calling this.
    */
   protected void applyGridFunction(Table_Abstract table, Guard guard)
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Get the column name and column indices.
         String columnName = columnCombo.getSelectedString();
         double minValue = Tools_Widget.extractDouble(minField, 0.0D, -1.0E30D, 1.0E30D);
         double maxValue = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E30D, 1.0E30D);
         
         int ix = table.column_indexOfColumn(strings[26]);
         int iy = table.column_indexOfColumn(strings[36]);
         int iz = table.column_indexOfColumn(columnName);
         
         // Interpolate all values outside the range.
         for (int r = 0; r < table.row_count(); r++)
         {
            // Get the row value.
            double value = table.getDouble(r, iz);
            
            // Stop early when a project list is present.
            if (properties != null) 
               return;
            
            if (value < minValue || value > maxValue)
            {
               double x = table.getDouble(r, ix);
               double y = table.getDouble(r, iy);
               // The float result widens to double on putDouble, so replaced values carry only
               // float precision.
               float newValue = guard.interpolate(x, y);
               
               // Replace the value with the interpolated value. 
               table.putDouble(r, iz, newValue);
            }
         }
      }
      catch (Exception e)
      { 
         ExceptionMonitor.add(e); 
      }
   }
   
   
   /**
    * Polygon-mode Guard pass: rewrites the value of every row inside the polygon with the Guard
    * estimate. Each rewritten row is also recorded in a new in-memory table holding line and
    * station numbers, position, the two values and their difference, plus a flag column when the
    * source has one. That report is exported as a file under the project path and is not written
    * to the database.
    */
   protected void exportGridTable(Table_Abstract table, Guard guard)
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Get the column name and column indices.
         PolygonPaintable polygon = refraction.getPolygonPaintable();
         String columnName = columnCombo.getSelectedString();
         
         // Create the new table.
         String tableName = table.name();
         Table_Abstract newTable = new Table_Memory();
         newTable.setName(tableName);
         
         // -9999 marks a missing flag column.
         int newFlagIndex = -9999;
         
         // Add the new columns.
         int linenumberIndex = newTable.column_append(strings[20], DataType.Int);
         int stationIndex = newTable.column_append(strings[40], DataType.Int);
         int velocityIndex = newTable.column_append(columnName, DataType.Double);
         int newVelocityIndex = newTable.column_append(columnName + strings[45], DataType.Double);
         int deltaVelocityIndex = newTable.column_append(strings[7], DataType.Double);
         int xIndex = newTable.column_append(strings[26], DataType.Double);
         int yIndex = newTable.column_append(strings[36], DataType.Double);
         
         // Check for the flag column.
         int oldFlagIndex = -9999;
         if (table.column_exists(strings[44]))
         {
            oldFlagIndex = table.column_indexOfColumn(strings[12]);
            newFlagIndex = newTable.column_append(strings[12], DataType.Int);
         }
         
         // Get the column indices.
         int ilinenumber = table.column_indexOfColumn(strings[46]);
         int istation = table.column_indexOfColumn(strings[16]);
         
         int ix = table.column_indexOfColumn(strings[26]);
         int iy = table.column_indexOfColumn(strings[36]);
         
         int iz = table.column_indexOfColumn(columnName);
         
         // Recompute all values inside the polygon.
         for (int i = 0; i < table.row_count(); i++)
         {
            // Save the current value.
            double oldVelocity = table.getDouble(i, iz);

            // Get the current location.
            double x = table.getDouble(i, ix);
            double y = table.getDouble(i, iy);
            
            // Stop early when a project list is present.
            if (properties != null) 
               return;
            
            // Ignore all exterior points.
            if (polygon.containsPoint(x, y))
            {
               // Interpolate the value inside the polygon.
               float newVelocity = guard.interpolate(x, y);
               table.putDouble(i, iz, newVelocity);

               // Get the cell values.
               int linenumber = table.getInt(i, ilinenumber);
               int station = table.getInt(i, istation);
               
               // Update the new table.
               int row = newTable.row_increment();
               newTable.putInt(row, linenumberIndex, linenumber);
               newTable.putInt(row, stationIndex, station);
               newTable.putDouble(row, xIndex, x);
               newTable.putDouble(row, yIndex, y);
               
               // Update the new and old values. 
               newTable.putDouble(row, velocityIndex, newVelocity);
               newTable.putDouble(row, newVelocityIndex, oldVelocity);
               // Example: an estimate of 1500.0 over an old 1450.0 stores a difference of 50.0;
               // the sign is new minus old.
               newTable.putDouble(row, deltaVelocityIndex, (newVelocity - oldVelocity));
               
               if (newFlagIndex >= 0)
               {
                  int flagValue = table.getInt(i, oldFlagIndex);
                  newTable.putInt(row, newFlagIndex, flagValue);
               }
            }
         }

         // Save the new table. 
         String filename = (refraction.projectPath() + "" + tableName + strings[10]);
         newTable.exportColumn(filename);
      }
      catch (Exception e)
      { 
         ExceptionMonitor.add(e); 
      }
   }

   
   /**
    * Loads the Guard with every row outside the polygon at weight 1 and returns how many were
    * added; values and flags are not checked. It returns 0 after an exception, which
    * applySecondaryRefraction treats as no points. With a non-null project list it returns on the
    * first row, before adding anything, with 1 or 0 by whether that row lies inside the polygon.
    */
   protected int countGridPoints(Table_Abstract table, Guard guard)
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Count all exterior points.
         int points = 0;

         // Get the column name and column indices.
         PolygonPaintable polygon = refraction.getPolygonPaintable();
         String columnName = columnCombo.getSelectedString();
         
         // Get the column indices.
         int ix = table.column_indexOfColumn(strings[26]);
         int iy = table.column_indexOfColumn(strings[36]);
         int iz = table.column_indexOfColumn(columnName);
         
         // Add the points outside the polygon.
         for (int i = 0; i < table.row_count(); i++)
         {
            // Get the current column value.
            double x = table.getDouble(i, ix);
            double y = table.getDouble(i, iy);
            double value = table.getDouble(i, iz);
            
            // Is this an interior point?
            boolean insidePoint = polygon.containsPoint(x, y);
            
            // Stop early when a project list is present.
            if (properties != null) 
               return insidePoint ? 1 : 0;

            // Add points outside the polygon.
            if (!(insidePoint))
            {
               // The value is narrowed to float for the Guard.
               guard.addPoint(x, y, (float)value, 1.0F);
               points++;
            }
         }
         
         return points;
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
      
      return 0;
   }

   
   /**
    * Loads the Guard with every row whose value lies in [min, max] and whose strings[30] boolean
    * is false, at weight 1, and returns the count. With a non-null project list it returns on the
    * first row, before adding anything, with 1, 0 or -1 as that row's value is above, equal to or
    * below min. An empty table returns 0.
    */
   protected int countGridPointsInRange(Table_Abstract table, Guard guard)
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         // Count all points in range.
         int points = 0;

         // Get the column name and column indices.
         PolygonPaintable polygon = refraction.getPolygonPaintable();
         boolean gridIsValid = (gridRadio.isSelected() && polygon.isValid());
         String columnName = columnCombo.getSelectedString();
         
         double minValue = Tools_Widget.extractDouble(minField, 0.0D, -1.0E30D, 1.0E30D);
         double maxValue = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E30D, 1.0E30D);
         
         // Get the column indices.
         int ix = table.column_indexOfColumn(strings[26]);
         int iy = table.column_indexOfColumn(strings[36]);
         int id = table.column_indexOfColumn(strings[30]);
         int iz = table.column_indexOfColumn(columnName);
         
         // Add the points in range.
         for (int i = 0; i < table.row_count(); i++)
         {
            // Get the current value.
            double value = table.getDouble(i, iz);
            
            // Stop early when a project list is present.
            if (properties != null) 
               return (value > minValue) ? 1 : ((value == minValue) ? 0 : -1);
            
            if (value >= minValue && value <= maxValue)
               if (!(table.getBool(i, id)))
               {
                  // Get the current column value.
                  double x = table.getDouble(i, ix);
                  double y = table.getDouble(i, iy);
                  
                  // Add the point to the guard.
                  guard.addPoint(x, y, (float)value, 1.0F);
                  points++;
               }
         } 
         
         return points;
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
      
      return 0;
   }

   
   /**
    * Runs its checks in a fixed order (output selection, input selection, column list, column
    * name) and shows the first failure's message in red. The run button is disabled first, so
    * every failing path, including an exception, leaves it disabled. Only a full pass shows the
    * blue message and enables the button. Every operation calls this again before touching tables.
    */
   protected boolean validateInputs()
   {
      try
      {
         // Get the state of the selected checkboxes.
         boolean inputOn = (receiverCheck.isSelected() || shotCheck.isSelected());
         boolean outputOn = (receiverOutputCheck.isSelected() || shotOutputCheck.isSelected());
         
         // Disable the run-button until the inputs are valid.
         runButton.setEnabled(false);

         // Validate the output selections.
         if (!(outputOn))
         {
            messageLabel.setText(strings[23]);
            messageLabel.setForeground(Color.red);
            return false;
         }

         // Validate the input selections.
         if (!(inputOn))
         {
            messageLabel.setText(strings[0]);
            messageLabel.setForeground(Color.red);
            return false;
         }

         // Validate the column list.
         if (!(columnCombo.isEnabled()))
         {
            messageLabel.setText(strings[47]);
            messageLabel.setForeground(Color.red);
            return false;
         }
         
         // Get the column name.
         String columnName = columnCombo.getSelectedString();
         
         // Verify the column selection.
         boolean gridColumn =
            (columnName.equalsIgnoreCase(strings[26])
                  || columnName.equalsIgnoreCase(strings[36])
                  || columnName.equalsIgnoreCase(strings[46])
                  || columnName.equalsIgnoreCase(strings[16])
                  || columnName.equalsIgnoreCase(strings[13])
                  || columnName.equalsIgnoreCase(strings[25])
                  || columnName.equalsIgnoreCase(strings[5]));
         if (gridColumn)
         {
            messageLabel.setText(strings[50]);
            messageLabel.setForeground(Color.red);
            return false;
         }
   
         // Show the valid-output message.
         messageLabel.setText(strings[37]);
         messageLabel.setForeground(Color.blue);
         
         // Set the run-button as enabled.
         runButton.setEnabled(true);
         return true;
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
         return false;
      }
   }
   
   
   /**
    * Looks up the session on each call rather than using the refraction field. After logging an
    * exception it returns null, so the caller's next call throws and lands in that caller's own
    * catch.
    */
   protected DatabaseConnection getDatabase()
   {
      try
      {
         RefractionSession refractionLink = RefractionSession.getInstance();
         return refractionLink.getDatabase();
      } 
      catch (Exception e) 
      { 
         ExceptionMonitor.add(e); 
      }
      
      return null;
   }
   

   /**
    * Fired by the column combo; re-validating keeps the message and the run button in step with
    * the chosen column.
    */
   public void handleGenericObjectListener(Object source, Object object) 
   {
      try
      {
         validateInputs(); 
      }
      catch (Exception e) { ExceptionMonitor.add(e); }
   }


   /**
    * Runs for every registered button and check box. It first syncs the min/max fields and the
    * info label to the radio state, then dispatches by source. Radio changes stop there, table
    * check boxes rebuild the column list, the run button runs the selected mode and the close
    * button disposes the dialog. gridRadio is handled only by the shared first steps, since no
    * branch tests for it.
    */
   @Override
   public void actionPerformed(ActionEvent e) 
   {
      RefractionSession[] properties = TableEditorDialog.getProjects();
      
      try
      {
         minField.setEnabled(rangeRadio.isSelected());
         maxField.setEnabled(rangeRadio.isSelected());
         if (rangeRadio.isSelected())
            infoLabel.setText(strings[27]);
         // Covers polygon mode and the case of a non-null project list, replacing the text set
         // just above.
         if (!(rangeRadio.isSelected()) || properties != null)
         {
            infoLabel.setText(strings[57]);
            infoLabel.setForeground(Color.red);
         }
            
         // Returns after setting its own text, so selecting range mode does not reach
         // refreshColumnList or validateInputs.
         if (e.getSource() == rangeRadio)
         {
            infoLabel.setText(strings[29]);
            return;
         }
         
         if (e.getSource() == receiverCheck ||
             e.getSource() == receiverOutputCheck || 
             e.getSource() == shotCheck ||
             e.getSource() == shotOutputCheck)
            refreshColumnList();
         else if (e.getSource() == runButton)
            runSelectedMethod();
         else if (e.getSource() == closeButton)
            dispose();
      } 
      catch (Exception ex) 
      { 
         ExceptionMonitor.add(ex); 
      }
   }
   
   
   /**
    * Builds the 58-entry string table once, at class load. Each of the two blocks is split into
    * chunks: the first chunk's length comes from firstLengths, and each later length is the
    * character that follows the previous chunk. Every character is XORed with the block key
    * combined with a seven-entry mask cycled by position, and the results are interned and stored
    * in order.
    */
   static
   {
      // Decode the string table from two encoded blocks.
      String[] value = new String[58];
      int index = 0;
      String[] blocks = { "", "" };
      int[] keys = { 40, 94 };
      int[] firstLengths = { 27, 7 };
      int[] mask = { 26, 114, 33, 85, 84, 122, 47 };
      for (int part = 0; part < 2; part++)
      {
         String block = blocks[part];
         int length = block.length();
         int chunkLength = firstLengths[part];
         int pos = -1;
         while (length > 0)
         {
            // pos starts at -1, so the first increment lands on 0; later increments step over the
            // length character read at the end of the previous pass.
            pos++;
            char[] chars = block.substring(pos, pos + chunkLength).toCharArray();
            for (int p = 0; p < chars.length; p++)
               chars[p] = (char) (chars[p] ^ (keys[part] ^ mask[p % 7]));
            value[index++] = new String(chars).intern();
            pos += chunkLength;
            // Stops once the position reaches the end of the block. The length character sits
            // between chunks, so a block ends right after its last chunk.
            if (pos >= length)
               break;
            chunkLength = block.charAt(pos);
         }
      }
      strings = value;
   }
}
