package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcTypeHelper;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DelayTimeDialog3
   extends JDialog
   implements GenericObjectListener.Listener, ActionListener, ItemListener
{
   protected     JButton                   cancelButton            = new JButton(resourceStrings[43]);
   protected     JButton                   applyButton             = new JButton(resourceStrings[44]);
   protected     ComboStringListWrapper    projectCombo            = new ComboStringListWrapper();
   protected     ComboStringListWrapper    surveyCombo             = new ComboStringListWrapper();
   
   protected     ButtonGroup               modeGroup               = new ButtonGroup();
   protected     JRadioButton              neighborRadio           = new JRadioButton(resourceStrings[30]);
   protected     JRadioButton              uniformRadio            = new JRadioButton(resourceStrings[37]);
   protected     JRadioButton              inverseWeightRadio      = new JRadioButton(resourceStrings[8]);
   protected     JRadioButton              squaredWeightRadio      = new JRadioButton(resourceStrings[35]);
   protected     JTextField                searchRadiusField       = new JTextField(resourceStrings[47]);
   
   protected     JLabel                    resultLabel             = new JLabel("", SwingConstants.CENTER);
   protected     JLabel                    progressLabel           = new JLabel(resourceStrings[29], SwingConstants.CENTER);
   
   protected     boolean                   advancedMode            = false;
   protected     JCheckBox                 bothTablesCheckBox      = new JCheckBox(resourceStrings[22]);
   protected     JCheckBox                 optionalCheckBox        = new JCheckBox(resourceStrings[45]);
   
   public DelayTimeDialog3(boolean advanced)
   {
      try
      {
         advancedMode     = advanced;
         
         if ( advancedMode )
         {
            setTitle(resourceStrings[11]);
         }
         else
         {
            setTitle(resourceStrings[4]);
         }
         getContentPane().setLayout(new BorderLayout());
         LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
         GridLayoutWidget grid = layout.createGridLayoutWidget(0, resourceStrings[41], 0);
         int y = 0;
         grid.addSimple(y++, new JLabel(resourceStrings[5]), projectCombo );
         grid.addSimple(y++, new JLabel(resourceStrings[17]), surveyCombo );
         grid.addSimple(y++, new JLabel(resourceStrings[23]), resultLabel );
         projectCombo.listener().addListener(this);
         surveyCombo.listener().addListener(this);
         
         LinearLayoutWidget mode = layout.createVertical(y, resourceStrings[9], 0);
         mode.addComponent( neighborRadio, 0 );
         mode.addComponent( uniformRadio, 0 );
         mode.addComponent( inverseWeightRadio, 0 );
         mode.addComponent( squaredWeightRadio, 0 );
         mode.addHorzPair( new JLabel(resourceStrings[38]), 0, searchRadiusField, 5 );
         
         modeGroup.add( neighborRadio );
         modeGroup.add( uniformRadio );
         modeGroup.add( inverseWeightRadio );
         modeGroup.add( squaredWeightRadio );
         
         neighborRadio.addActionListener(this);
         uniformRadio.addActionListener(this);
         inverseWeightRadio.addActionListener(this);
         squaredWeightRadio.addActionListener(this);
         
         uniformRadio.setSelected(true);
         searchRadiusField.setEnabled( !uniformRadio.isSelected() );
         bothTablesCheckBox.setEnabled( neighborRadio.isSelected() );
         layout.addComponent( bothTablesCheckBox, 0 );
         layout.addComponent( progressLabel, 0 );
         
         if ( advancedMode )
         {
            optionalCheckBox.setSelected(true);
            layout.addComponent( optionalCheckBox, 0 );
         }
         //-----------------------------------------
         // Add the Apply and Cancel buttons
         //-----------------------------------------
         LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
         buttons.addStretch(10);
         buttons.addComponent(applyButton, 0);
         buttons.addComponent(cancelButton, 0);
         buttons.addStretch(10);
         applyButton.addActionListener(this);
         cancelButton.addActionListener(this);
         getContentPane().add(layout, resourceStrings[12]);
         getContentPane().add(buttons, resourceStrings[7]);
         
         //-----------------------------------------
         // Configure the dialog
         //-----------------------------------------
         setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
         setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         pack();
         setSize(getSize().width+200, getSize().height);
         setLocationRelativeTo(null);
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   protected DatabaseConnection getDatabaseConnection()
   {
      try
      {
         return RefractionSession.getInstance().getDatabase();
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
      return null;
   }
   
   @Override
   public void handleGenericObjectListener(Object sender, Object eventData)
   {
      try
      {
         if ( sender == projectCombo )
         {
            updateSurveyList();
         }
         else if ( sender == surveyCombo )
         {
            refreshStatus();
         }
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   @Override
   public void itemStateChanged( ItemEvent event )
   {
   
   }
   
   protected void updateSurveyList()
   {
      try
      {
         String staticsPath      = SharedApplicationData.staticsProjectPath();
         String projName         = projectCombo.getSelectedString();
         String projectPath      = staticsPath + "" + projName;
         String surveysPath      = projectPath + resourceStrings[20];
         ArrayList<String> names = Tools_FileSystem.subdirectories(surveysPath, false);
         
         surveyCombo.setStringArray(names);
         refreshStatus();
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   protected void updateProjectList()
   {
      try
      {
         String currProjName     = RefractionSession.getInstance().getProjectName();
         String staticsPath      = SharedApplicationData.staticsProjectPath();
         ArrayList<String> names = new ArrayList<>();
         ArrayList<String> subdirs = Tools_FileSystem.subdirectories(staticsPath, false);
         
         for( String name : subdirs )
         {
            boolean isCurrProj   = name.equalsIgnoreCase(currProjName);
            String projPath      = staticsPath + "" + name;
            String settingsPath  = projPath + resourceStrings[18];
            
            if ( !isCurrProj && Tools_FileSystem.exists_file(settingsPath) )
            {
               names.add(name);
            }
         }
         projectCombo.setStringArray(names);
         updateSurveyList();
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   public void showDialog()
   {
      try
      {
         try
         {
            updateProjectList();
         }
         catch( Exception e )
         {}
         setVisible(true);
         requestFocus();
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   protected void refreshStatus()
   {
      try
      {
         boolean     filesOK = false;
         DatabaseConnection       otherDB = openDatabase();
         
         if ( otherDB == null )
         {
            resultLabel.setText(resourceStrings[21]);
         }
         else
         {
            String         ddtPath = getDelayTimeDirectory();
            DelayTimeList  ddtList = new DelayTimeList();
            String         dtPath  = ddtPath + resourceStrings[19];
            
            ddtList.load(dtPath);
            if ( ddtList.getLayerCount() < 1 )
            {
               resultLabel.setText(resourceStrings[24]);
            }
            else
            {
               resultLabel.setText( Integer.toString(ddtList.getLayerCount()) + resourceStrings[25]);
               filesOK = true;
            }
         }
         if ( filesOK ) resultLabel.setForeground(Color.blue);
         else           resultLabel.setForeground(Color.red);
         applyButton.setEnabled(filesOK);
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   protected String getDelayTimeDirectory()
   {
      try
      {
         return getSurveyPath() + resourceStrings[14];
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
      return "";
   }
   
   protected String getProjectPath()
   {
      try
      {
         String staticsPath      = SharedApplicationData.staticsProjectPath();
         String projName         = projectCombo.getSelectedString();
         String projectPath      = staticsPath + "" + projName;
         
         return projectPath;
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
      return "";
   }
   
   protected String getSurveyPath()
   {
      try
      {
         String projectPath   = getProjectPath();
         projectPath         += resourceStrings[27];
         String surveyName    = surveyCombo.getSelectedString();
         String surveyPath    = projectPath + "" + surveyName;
         
         return surveyPath;
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
      return "";
   }
   
   protected DatabaseConnection openDatabase()
   {
      DatabaseConnection    otherDB = null;
      
      try
      {
         String surveyPath       = getSurveyPath();
         String otherPath        = surveyPath + resourceStrings[10];
         String dbName           = JdbcTypeHelper.readSetting(getProjectPath());
         otherDB                 = JdbcTypeHelper.createTableSource(dbName, false, otherPath);
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
      return otherDB;
   }
   
   protected void interpolateColumn( Table_Abstract currTable, Table_Abstract otherTable, String destColName )
   {
      try
      {
         progressLabel.setForeground(Color.blue);
         progressLabel.setText(currTable.name() + resourceStrings[0] + destColName);
         progressLabel.paintImmediately(0, 0, getSize().width, 33);
         if ( otherTable.column_exists(destColName) )
         {
            if ( !currTable.column_exists(destColName) )
            {
               getDatabaseConnection().addColumn( currTable.name(), destColName, DataType.Double );
               currTable.column_append( destColName, DataType.Double );
            }
            //---------------------------------------------------
            // Look up the column numbers
            //---------------------------------------------------
            int currEastColNum         = currTable.column_indexOfColumn(resourceStrings[49]);
            int currNorthColNum        = currTable.column_indexOfColumn(resourceStrings[48]);
            int currColNum             = currTable.column_indexOfColumn(destColName);

            int otherEastColNum        = otherTable.column_indexOfColumn(resourceStrings[49]);
            int otherNorthColNum       = otherTable.column_indexOfColumn(resourceStrings[48]);
            int otherColNum            = otherTable.column_indexOfColumn(destColName);
            int otherAthandColNum      = otherTable.column_indexOfColumn(resourceStrings[3]);
            
            boolean   doAverage        = uniformRadio.isSelected();
            boolean   doInverseWeight  = inverseWeightRadio.isSelected();
            boolean   doSqInverseWt    = squaredWeightRadio.isSelected();

            double    radius           = Tools_Widget.extractDouble(searchRadiusField, 1000.0, 10.0, 100000.0 );
            double    sqRadius         = radius * radius;
            double    radius4          = sqRadius * sqRadius;
            
            for( int r=0; r<currTable.row_count(); r++ )
            {
               double cumValue = 0;
               double closestDistSq = Double.MAX_VALUE;
               double closestValue  = 0;
               double cumWeight     = 1E-60;
               double currEasting   = currTable.getDouble(r, currEastColNum);
               double currNorthing  = currTable.getDouble(r, currNorthColNum);
               
               for( int o=0; o<otherTable.row_count(); o++ )
               {
                  if ( !otherTable.getBool(o, otherAthandColNum) )
                  {
                     double dX         = currEasting - otherTable.getDouble(o, otherEastColNum );
                     double dY         = currNorthing - otherTable.getDouble(o, otherNorthColNum );
                     double distSq     = dX * dX + dY * dY;
                     double dtVal      = otherTable.getDouble(o, otherColNum);
                     double weight     = 1.0; // Default weight
                     
                     if ( distSq < closestDistSq )
                     {
                        closestDistSq  = distSq;
                        closestValue   = dtVal;
                     }
                     if ( doInverseWeight )
                     {
                        weight         = sqRadius / (sqRadius + distSq);
                     }
                     if ( doSqInverseWt )
                     {
                        weight         = radius4 / (radius4 + distSq * distSq);
                     }
                     cumValue         += weight * dtVal;
                     cumWeight        += weight;
                  }
               }
               if ( doInverseWeight )
               {
                  closestValue = cumValue / cumWeight;
               }
               if ( doSqInverseWt )
               {
                  closestValue = cumValue / cumWeight;
               }
               currTable.putDouble(r, currColNum, closestValue);
            }
            getDatabaseConnection().updateTable(currTable, destColName);
         }
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   protected void copyDelayTimeColumn( Table_Abstract currTable, Table_Abstract otherTable, String destColName )
   {
      try
      {
         int      skipCounter = 0;
         
         progressLabel.setForeground(Color.blue);
         progressLabel.setText(currTable.name() + resourceStrings[6] + destColName);
         progressLabel.paintImmediately(0, 0, getSize().width, 33);
         if ( otherTable.column_exists(destColName) )
         {
            if ( !currTable.column_exists(destColName) )
            {
               getDatabaseConnection().addColumn( currTable.name(), destColName, DataType.Double );
               currTable.column_append( destColName, DataType.Double );
            }
            //---------------------------------------------------
            // Find the key column numbers
            //---------------------------------------------------
            int CurrShotLineColNum     = currTable.column_indexOfColumn(resourceStrings[16]);
            int CurrShotNumColNum      = currTable.column_indexOfColumn(resourceStrings[26]);
            int CurrAthandColNum       = currTable.column_indexOfColumn(resourceStrings[33]);
            int CurrColNum             = currTable.column_indexOfColumn(destColName);
            
            int OtherShotLineColNum    = otherTable.column_indexOfColumn(resourceStrings[40]);
            int OtherShotNumColNum     = otherTable.column_indexOfColumn(resourceStrings[36]);
            int OtherAthandColNum      = otherTable.column_indexOfColumn(resourceStrings[2]);
            int OtherColNum            = otherTable.column_indexOfColumn(destColName);
            HashMap_Integers<Double>   Data = new HashMap_Integers();
            
            //---------------------------------------------------------------------------------
            // Loop thru the source table and load the values, keyed by the three key columns
            //---------------------------------------------------------------------------------
            for ( int i=0; i<otherTable.row_count(); i++)
            {
               int    line  = otherTable.getInt(i, OtherShotLineColNum);
               int    num   = otherTable.getInt(i, OtherShotNumColNum);
               int    ahand = otherTable.getInt(i, OtherAthandColNum);
               double val   = otherTable.getDouble(i, OtherColNum);
               
               Data.put( val, line, num, ahand );
            }
            //--------------------------------------------------------------------------------
            // Loop thru the current table and extract the values for the current column
            //--------------------------------------------------------------------------------
            for ( int j=0; j<currTable.row_count(); j++ )
            {
               int    line  = currTable.getInt(j, CurrShotLineColNum);
               int    num   = currTable.getInt(j, CurrShotNumColNum);
               int    ahand = currTable.getInt(j, CurrAthandColNum);
               
               currTable.putDouble(j, CurrColNum, -999999.0);
               if ( Data.containsKey(line, num, ahand) )
               {
                  double    dt = Data.get(line, num, ahand);
                  
                  currTable.putDouble(j, CurrColNum, dt);
               }
               else
               {
                  skipCounter++;
               }
            }
            if ( skipCounter > 0 )
            {
               System.out.println(resourceStrings[1] + skipCounter);
            }
            getDatabaseConnection().updateTable(currTable, destColName);
         }
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   protected void applyAndClose()
   {
      try
      {
         DatabaseConnection       otherDB = openDatabase();
         
         //-----------------------------------------------
         // Load the delay time list into memory
         //-----------------------------------------------
         String               ddtPath = getDelayTimeDirectory();
         DelayTimeList        ddtList = new DelayTimeList();
         String               dtPath = ddtPath + resourceStrings[28];
                       
         ddtList.load(dtPath);
         //-----------------------------------------------
         // Store the delay times into the refraction session
         //-----------------------------------------------
         RefractionSession    refSession  = RefractionSession.getInstance();
         
         refSession.getDelayTimeSettings().setDelayTimeList(ddtList);
         //-----------------------------------------------
         // Get pointers to the shot and receiver tables
         //-----------------------------------------------
         Table_Abstract    shotTable   = refSession.shotTable();
         Table_Abstract    rcvrTable   = refSession.receiverTable();
         Table_Abstract    otherShotTable = otherDB.queryTable(resourceStrings[31], resourceStrings[46], 999999);
         Table_Abstract    otherRcvrTable = otherDB.queryTable(resourceStrings[34], resourceStrings[13], 999999);
         int               trace   = 0;
         
         if ( neighborRadio.isSelected() )
         {
            if ( bothTablesCheckBox.isSelected() )
            {
               String colName = resourceStrings[32];
               copyDelayTimeColumn(shotTable, otherShotTable, colName);
               colName = resourceStrings[15];
               copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
            }
            String colName = Pecos.getColNameVel(trace);
            copyDelayTimeColumn(shotTable, otherShotTable, colName);
            colName = Pecos.getColNameVel(trace);
            copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
            for( trace=1; trace<=ddtList.getLayerCount(); trace++ )
            {
               colName = Pecos.getColNameVel(trace);
               copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameDT(trace);
               copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameElev(trace);
               copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameDtAnisAz(trace);
               copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameDtAnisMag(trace);
               copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameError(trace);
               copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameCount(trace);
               copyDelayTimeColumn(rcvrTable, otherRcvrTable, colName);
               
               colName = Pecos.getColNameVel(trace);
               copyDelayTimeColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameDT(trace);
               copyDelayTimeColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameElev(trace);
               copyDelayTimeColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameDtAnisAz(trace);
               copyDelayTimeColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameDtAnisMag(trace);
               copyDelayTimeColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameError(trace);
               copyDelayTimeColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameCount(trace);
               copyDelayTimeColumn(shotTable, otherShotTable, colName);
            }
         }
         else
         {
            String colName = Pecos.getColNameVel(trace);
            interpolateColumn(shotTable, otherShotTable, colName);
            colName = Pecos.getColNameVel(trace);
            interpolateColumn(rcvrTable, otherRcvrTable, colName);
            for( trace=1; trace<=ddtList.getLayerCount(); trace++ )
            {
               colName = Pecos.getColNameVel(trace);
               interpolateColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameDT(trace);
               interpolateColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameElev(trace);
               interpolateColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameDtAnisAz(trace);
               interpolateColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameDtAnisMag(trace);
               interpolateColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameError(trace);
               interpolateColumn(rcvrTable, otherRcvrTable, colName);
               colName = Pecos.getColNameCount(trace);
               interpolateColumn(rcvrTable, otherRcvrTable, colName);
               
               colName = Pecos.getColNameVel(trace);
               interpolateColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameDT(trace);
               interpolateColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameElev(trace);
               interpolateColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameDtAnisAz(trace);
               interpolateColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameDtAnisMag(trace);
               interpolateColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameError(trace);
               interpolateColumn(shotTable, otherShotTable, colName);
               colName = Pecos.getColNameCount(trace);
               interpolateColumn(shotTable, otherShotTable, colName);
            }
         }
         //---------------------------------------------------
         // Remove the columns that belong to traces that
         // are no longer in the calculated values
         //---------------------------------------------------
         for( int t=ddtList.getLayerCount()+1; t<6; t++ )
         {
            refSession.getDatabase().dropColumn(resourceStrings[39], Pecos.getColNameVel(t));
            refSession.getDatabase().dropColumn(resourceStrings[39], Pecos.getColNameDT(t));
            refSession.getDatabase().dropColumn(resourceStrings[39], Pecos.getColNameElev(t));
            refSession.getDatabase().dropColumn(resourceStrings[39], Pecos.getColNameDtAnisAz(t));
            refSession.getDatabase().dropColumn(resourceStrings[39], Pecos.getColNameDtAnisMag(t));
            refSession.getDatabase().dropColumn(resourceStrings[39], Pecos.getColNameError(t));
            refSession.getDatabase().dropColumn(resourceStrings[39], Pecos.getColNameCount(t));
            
            refSession.getDatabase().dropColumn(resourceStrings[42], Pecos.getColNameVel(t));
            refSession.getDatabase().dropColumn(resourceStrings[42], Pecos.getColNameDT(t));
            refSession.getDatabase().dropColumn(resourceStrings[42], Pecos.getColNameElev(t));
            refSession.getDatabase().dropColumn(resourceStrings[42], Pecos.getColNameDtAnisAz(t));
            refSession.getDatabase().dropColumn(resourceStrings[42], Pecos.getColNameDtAnisMag(t));
            refSession.getDatabase().dropColumn(resourceStrings[42], Pecos.getColNameError(t));
            refSession.getDatabase().dropColumn(resourceStrings[42], Pecos.getColNameCount(t));
         }
         refSession.saveSession();
         Messenger.broadcastReloadAllGathers(this);
         Messenger.broadcast(Messenger.Message.ColumnsModified, otherDB, ddtList);
         
         if ( advancedMode && optionalCheckBox.isSelected() )
         {
            
         }
         dispose();
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   @Override
   public void actionPerformed( ActionEvent event )
   {
      try
      {
         refreshStatus();
         searchRadiusField.setEnabled( !uniformRadio.isSelected() );
         bothTablesCheckBox.setEnabled( neighborRadio.isSelected() );
         
         if ( event.getSource() == applyButton )
         {
            applyAndClose();
         }
         else if ( event.getSource() == cancelButton )
         {
            dispose();
         }
      }
      catch( Exception e )
      {
         ExceptionMonitor.add(e);
      }
   }
   
   private static final String[] resourceStrings;

   // Decodes the encoded resource strings at class load time
   static
   {
      String[] decoded = new String[50];
      int count = 0;
      String source = "";
      int sourceLength = "".length();
      char chunkLength = '\u0003';
      int pos = -1;
      outer:
      while (true)
      {
         if (sourceLength == 0) { resourceStrings = decoded; break outer; }
         int key = 46;
         pos++;
         String chunk = source.substring(pos, pos + chunkLength);
         int pass = -1;
         while (true)
         {
            int currentPass = pass;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int index = 0;
            while (true)
            {
               if (charCount <= index)
               {
                  String value = new String(chars).intern();
                  switch (currentPass)
                  {
                     case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < sourceLength)
                        {
                           chunkLength = source.charAt(pos);
                           break;
                        }
                        resourceStrings = decoded;
                        break outer;
                     default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < sourceLength)
                        {
                           chunkLength = source.charAt(pos);
                           continue outer;
                        }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\b';
                        pos = -1;
                        break;
                  }
                  key = 69;
                  pos++;
                  chunk = source.substring(pos, pos + chunkLength);
                  pass = 0;
                  break;
               }
               int mask;
               switch (index % 7)
               {
                  case 0:
                     mask = 27;
                     break;
                  case 1:
                     mask = 53;
                     break;
                  case 2:
                     mask = 70;
                     break;
                  case 3:
                     mask = 34;
                     break;
                  case 4:
                     mask = 56;
                     break;
                  case 5:
                     mask = 43;
                     break;
                  default:
                     mask = 68;
                     break;
               }
               chars[index] = (char) (chars[index] ^ (key ^ mask));
               index++;
            }
         }
      }
   }

}
