package com.BrasaLin.Ensemble.Worker.Export;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyExportWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener
{   
   protected Ensemble ensemble = null;
   protected LinearLayoutWidget editorLayout = null;
   protected FileChooserWidget pathField; 
   protected FileChooserWidget prefixField; 
   protected JTextField sampleCountField; 
   protected JTextField intervalField; 
   protected Segy_Exporter exporter = null;
   private static final String[] STRINGS;
   
   //Decode the string table
   static
   {
      String[] table = new String[18];
      int count = 0;
      String data = "";
      int dataLength = ""
            .length();
      char chunkLength = '\u0007';
      int position = -1;
      outer:
      while(true)
      {
         if(dataLength == 0) { STRINGS = table; break outer; }
         int salt = 82;
         position++;
         String chunk = data.substring(position, position + chunkLength);
         int stage = -1;
         while(true)
         {
            char[] chars = chunk.toCharArray();
            for(int index = 0; index < chars.length; index++)
            {
               int mask;
               switch(index % 7)
               {
                  case 0:
                     mask = 41;
                     break;
                  case 1:
                     mask = 62;
                     break;
                  case 2:
                     mask = 117;
                     break;
                  case 3:
                     mask = 56;
                     break;
                  case 4:
                     mask = 29;
                     break;
                  case 5:
                     mask = 97;
                     break;
                  default:
                     mask = 37;
                     break;
               }
               chars[index] = (char)(chars[index] ^ (salt ^ mask));
            }
            String decoded = new String(chars).intern();
            switch(stage)
            {
               case 0:
                  table[count++] = decoded;
                  if((position += chunkLength) < dataLength)
                  {
                     chunkLength = data.charAt(position);
                     break;
                  }
                  STRINGS = table;
                  break outer;
               default:
                  table[count++] = decoded;
                  if((position += chunkLength) < dataLength)
                  {
                     chunkLength = data.charAt(position);
                     continue outer;
                  }
                  data = "";
                  dataLength = ""
                        .length();
                  chunkLength = '\b';
                  position = -1;
                  break;
            }
            salt = 70;
            position++;
            chunk = data.substring(position, position + chunkLength);
            stage = 0;
         }
      }
   }
   
   /**
    * Ensemble Worker for export of segy files
    */
   public SegyExportWorker()
   {         
      //Initialize
      super();
      initialize();
   }
   
   /**
    * initialize
    * Method to initialize a new instance object.
    */
   private void initialize()
   {
      try
      {
         //Set default values for strings
         category = STRINGS[2];                  
         title = STRINGS[10];               
         description = STRINGS[14];               
         hidden = false;         
         editable = false;
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }   
   

   /**
    * uniqueID
    * Returns the unique id for this worker. 
    * @return String id.
    */ 
   @Override
   public String uniqueID()
   {
      return STRINGS[6];
   }    
   
   
   /**
    * hasEditorWidget
    * Check to see if this class offers a custom editor widget. 
    * @return boolean if editor widget is offered.
    */
   @Override
   public boolean hasEditorWidget()
   {
      return true;
   }
    
   
   /**
    * editorWidget
    * Returns the editor widget for this worker, if any. 
    * @return JComponent reference.
    */
   @Override
   public JComponent editorWidget() throws Exception
   {
      try
      {       
         //Create the editor
         if(editorLayout == null)
         {
            //Create the layout
            editorLayout = LinearLayoutWidget.vert(3, null);
           
            //Create the text
            pathField = new FileChooserWidget(false, 3, STRINGS[17], this);       
            prefixField = new FileChooserWidget(false, 3, STRINGS[9], this);  
            prefixField.fileMode = false;

            //Place elements in layout
            editorLayout.addComponent(pathField, 0);
            editorLayout.addComponent(prefixField, 0);
            
            //Create the grid layout
            GridLayoutWidget grid = new GridLayoutWidget(3, null);
            
            //Create the text
            sampleCountField = new JTextField();     
            intervalField = new JTextField();                 
         
            //Place elements in layout
            int column = 0;            
            grid.addSimple(column++, new JLabel(STRINGS[4]), sampleCountField);    
            grid.addSimple(column++, new JLabel(STRINGS[1]), intervalField); 
            editorLayout.addComponent(grid, 0);    

            //Add stretch to layout
            editorLayout.addStretch(10);       
            
            //Initialize ui
            String path = parameters.string_get(STRINGS[16], "");
            String prefix = parameters.string_get(STRINGS[0], "");
            int sampleCount = parameters.int_get(STRINGS[11], 500);
            double interval = parameters.double_get(STRINGS[15], 4.0);
            interval = Math.max(interval, 1.0);
            interval = Math.min(interval, 10.0);
            
            //Update stuff
            intervalField.setText(Double.toString(interval));
            pathField.setPath(path);
            prefixField.setPath(prefix);     
            sampleCountField.setText(Integer.toString(sampleCount));
         }
         
         //Return the editor
         return editorLayout;
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
         return null;
      }
   }   
   
   
   /**
    * getParametersFromWidget
    * Obtains the layout parameters from the widget and assigns them to the input dataset. 
    */ 
   @Override
   public void getParametersFromWidget() 
   { 
      try
      {
         //Check the layout
         if(editorLayout == null) return;
         
         //Update the parameters
         parameters.string_put(STRINGS[16], pathField.getPath());
         parameters.string_put(STRINGS[0], prefixField.getPath());
         
         //Check the sample count
         int sampleCount = Tools_Widget.extractInteger(sampleCountField, 100, 0, 2000);
         parameters.int_put(STRINGS[11], sampleCount);             
         
         //Check the sample interval
         double sampleInterval = Tools_Widget.extractDouble(intervalField, 4.0, 0.25, 10.0);         
         parameters.double_put(STRINGS[15], sampleInterval);        
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }   
   }   
   
   
    /**
    * handleGenericObjectListener
    * Method to handle notifications from the generic object listener. 
    * @param source - Reference to the object initiating the call.
    * @param action - Reference to the action being performed.
    */  
   public void handleGenericObjectListener(Object source, Object action)
   {     
   }    
   
   
   /**
    * reloadEditorWidgetFromParams
    * Reloads the editor layout from parameters.
    */
   public void reloadEditorWidgetFromParams()
   {        
   } 
   
   
   /**
    * work
    * Infrastructure Calling the segy export
    */
   protected void work(Ensemble input) throws Exception
   {
      //Update the worker state
      ExportState.begin();
      
      try
      {
         //Initialize
         ensemble = input;
         
         //Check the status
         if(sequence.status != EnsembleWorker_Sequence.SequenceType.Processing)
         {
            return;
         }
         
         //Check if we have the ensemble exporter
         if(exporter == null)
         {
            //Get the params from the widget
            getParametersFromWidget();
            
            //Create exporter and assign parameters
            exporter = new Segy_Exporter();
            
            //Read the parameters
            String fileName = parameters.string_get(STRINGS[5], "");
            exporter.headerDictionary = new Segy_Dictionary();
            exporter.headerDictionary.setOpenFileName(fileName);
            
            exporter.prefix = parameters.string_get(STRINGS[8], "");
            exporter.sampleCount = parameters.int_get(STRINGS[7], 500);
            exporter.sampleInterval = (float)parameters.double_get(STRINGS[3], 4.0);
            
            //Prepare the file
            exporter.prepareFile();
         }
         
         //Perform the segy export
         exporter.appendEnsemble(input);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
         workSucceeded = false;
         statusMessage = e.getMessage();         
      }
      
      try
      {
         //Check if there's an active interface
         if(RefractionSession.getFlags() != null)
         {
            ExportState.attach(new RefractionSession[4]);
         }
         return;
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
   }      
   
   
   /**
    * outputCount
    * Method to return the number of output objects handled by this worker. 
    * @return int number of outputs.
    */ 
   public int outputCount()
   {
      return 1;
   } 
   
   
   /**
    * outputValid
    * Returns the flag indicating that output is valid. 
    * @param index- Index into the output list.
    * @return boolean indicating is output is valid.
    */ 
   public boolean outputValid(int index) throws Exception
   {
      try
      {
         //Return the flag
         if(index == 0)
         {
            return(ensemble != null);
         }
         else
         {
            return false;
         }      
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
   }     
   
   
   /**
    * outputName
    * Returns the output name. 
    * @param index- Index into the output list.
    * @return String name value.
    */ 
   public String outputName(int index) throws Exception
   {
      try
      {    
         if(index == 0)
         {
            return STRINGS[12];
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
     
      return STRINGS[13];
   }    
   

   /**
    * output
    * Returns a processed ensemble. 
    * @param index- Index into the output list.
    * @return Ensemble reference.
    */ 
   @Override
   public Ensemble output(int index) throws Exception
   {
      try
      {
         if(index == 0)
         {
            return ensemble;
         }
         else
         {
            return null;
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
   }     
   
   private static Exception wrapException(Exception e)
   {
      return e;
   }
}
