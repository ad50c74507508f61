package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.ButterworthFilter;
import com.BrasaLin.Math.Filter.FilterDesigner;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class BandpassFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
   protected ButterworthFilter kernel = new ButterworthFilter();
   protected FilterDesigner designer = new FilterDesigner();
   protected Ensemble ensemble = null;
   protected float [] samples = null;
   protected LinearLayoutWidget editorLayout;
   protected JTextField corner1Field;
   protected JTextField corner2Field;
   protected JTextField corner3Field;
   protected JTextField corner4Field;
   protected JTextField taperField;
   private static final String[] STRINGS;
   
   //Decode the string table
   static
   {
      String[] table = new String[22];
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
         int salt = 36;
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
                     mask = 13;
                     break;
                  case 1:
                     mask = 1;
                     break;
                  case 2:
                     mask = 83;
                     break;
                  case 3:
                     mask = 22;
                     break;
                  case 4:
                     mask = 30;
                     break;
                  case 5:
                     mask = 56;
                     break;
                  default:
                     mask = 10;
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
                  chunkLength = '\u0007';
                  position = -1;
                  break;
            }
            salt = 46;
            position++;
            chunk = data.substring(position, position + chunkLength);
            stage = 0;
         }
      }
   }
   
   /**
   * Ensemble Worker to perform bandpass filtering on seismic trace data.
   */
   public BandpassFilterWorker()
   {
      //Call class initialize
      super();
      initialize();
   }
   
   
   /**
   * initialize
   * Method to initialize a new instance object an make necessary initial assignments.
   */
   private void initialize()
   {
      try
      {
         //Initialize pointers
         category = STRINGS[14];
         title = STRINGS[12];
         description = STRINGS[6];
         
         //Assign the kernel designer
         kernel.setDesigner(designer);
         
         //This is editable
         editable = true;      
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
      return STRINGS[3];
   }
   
   
   /**
   * handleParameterWidgetChanged - Event callback from listener
   * @param source - Reference to the calling object
   * <p>
   * Method to handle parameter changed notifications.
   *
   */
   public void handleParameterWidgetChanged(Object source)
   {
      try
      {
         applyParameters(true);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   
   /**
   * actionPerformed to handle events
   * @param event - Reference to the event.
   */
   @Override
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         //Get params
         applyParameters(true);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   
   /**
   * applyParameters
   * <p>
   * Method to obtain parameters from the widget
   * @param notify flag to notify parameter widget listeners
   */
   protected void applyParameters(boolean notify)
   {
      try
      {
         //Check the layout
         if(editorLayout == null) return;
         
         //Get the corners
         float corner1 = (float)Tools_Widget.extractDouble(corner1Field, 5.0, 0.0, 100.0);
         float corner2 = (float)Tools_Widget.extractDouble(corner2Field, 10.0, corner1, 120.0);
         float corner3 = (float)Tools_Widget.extractDouble(corner3Field, 35.0, corner2, 140.0);
         float corner4 = (float)Tools_Widget.extractDouble(corner4Field, 45.0, corner3, 200.0);
         
         //Update corners back to input parameters
         parameters.double_put(STRINGS[8], corner1);
         parameters.double_put(STRINGS[4], corner2);
         parameters.double_put(STRINGS[20], corner3);
         parameters.double_put(STRINGS[9], corner4);
         
         //Get the taper width
         int taper = Tools_Widget.extractInteger(taperField, 21, 11, 121);
         
         try
         {
            parameters.int_put(STRINGS[13], taper);
            
            //Notify the listeners
            if(notify) broadcast(this, STRINGS[18]);
         }
         catch(Exception e)
         {
            throw wrapException(e);
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
      
   }
   
   
   /**
   * getParametersFromWidget
   * <p>
   * Obtains the layout parameters from the widget and assigns them to the input dataset.
   */
   @Override
   public void getParametersFromWidget()
   {
      try
      {
         //Check the layout
         if(editorLayout == null) return;
         
         //Apply the parameters
         applyParameters(false);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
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
            //Create the layout for the combo box area
            editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            
            //Create data grid
            GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, 0);
            
            //Get access
            ParameterTree tree = parameters;
            
            //Get the activation values
            int taper = tree.int_get(STRINGS[13], 21);
            float corner1Value = (float)tree.double_get(STRINGS[8], 5.0);
            float corner2Value = (float)tree.double_get(STRINGS[4], 10.0);
            float corner3Value = (float)tree.double_get(STRINGS[20], 35.0);
            float corner4Value = (float)tree.double_get(STRINGS[9], 45.0);
            
            //Create the taper field
            taperField = new JTextField(Integer.toString(taper));
            corner1Field = new JTextField(Float.toString(corner1Value));
            corner2Field = new JTextField(Float.toString(corner2Value));
            corner3Field = new JTextField(Float.toString(corner3Value));
            corner4Field = new JTextField(Float.toString(corner4Value));
            
            //Assign these components to listen to events
            taperField.addActionListener(this);
            corner1Field.addActionListener(this);
            corner2Field.addActionListener(this);
            corner3Field.addActionListener(this);
            corner4Field.addActionListener(this);
            
            //Place the components on the grid
            int next = 0;
            grid.addSimple(next++, new JLabel(STRINGS[21]), taperField);
            grid.addSimple(next++, new JLabel(STRINGS[7]), corner1Field);
            grid.addSimple(next++, new JLabel(STRINGS[1]), corner2Field);
            grid.addSimple(next++, new JLabel(STRINGS[2]), corner3Field);
            grid.addSimple(next++, new JLabel(STRINGS[15]), corner4Field);
            
            //Add a stretch
            editorLayout.addStretch(10);
         }
         
         //Return the layout
         return editorLayout;
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
         throw e;
      }
   }
   
   
   /**
   * reloadEditorWidgetFromParams
   * <p>
   * Reloads the editor layout from parameters.
   */
   public void reloadEditorWidgetFromParams()
   {
   }
   
   
   /**
   * work
   * Infrastructure to filter ensemble trace data
   */
   protected void work(Ensemble input) throws Exception
   {
      //Read the stop state once for the whole ensemble
      boolean stopped = ModelKind.isStopped();
      
      try
      {
         //Initialize
         ensemble = input;
         
         //Get parameters
         int order = parameters.int_get(STRINGS[17], 21);
         float corner1 = (float)parameters.double_get(STRINGS[0], 5.0);
         float corner2 = (float)parameters.double_get(STRINGS[16], 10.0);
         float corner3 = (float)parameters.double_get(STRINGS[19], 35.0);
         float corner4 = (float)parameters.double_get(STRINGS[5], 45.0);
         
         //Design the filter
         designer.setCorners(corner1, corner2, corner3, corner4);
         kernel.setLength(order);
         
         //Loop over each trace in the ensemble until it is stopped.
         for(int index = 0; index < input.traceCount(); index++)
         {
            try
            {
               //Get the trace from the ensemble
               EnsembleTrace trace = input.trace(index);
               
               //Check the trace
               if(stopped) break;
               if(!trace.hasData()) continue;
               
               //Get the data array
               FloatArrayWrapper data = trace.data();
               
               //Check samples array
               if(samples == null)
               {
                  samples = new float[data.length()];
               }
               
               //Check the samples array length
               if(samples.length != data.length())
               {
                  samples = new float[data.length()];
               }
               
               //Copy the array, filter it, reinsert it
               data.copyToArray(samples);
               kernel.setSampleInterval(data.getSampleInterval());
               kernel.apply(samples, samples.length);
               data.insertArray(samples, samples.length);
            }
            catch(Exception e)
            {
               throw wrapException(e);
            }
            
            //Close if stopped
            if(stopped) break;
         }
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
         if(RefractionSession.getInstance() == null)
         {
            return;
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      
      //Update the running state
      ModelKind.setRunning(!stopped);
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
         if(index != 0) return false;
         else return(ensemble != null);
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
         if(index == 0) return STRINGS[11];
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      
      //Return the name
      return STRINGS[10];
   }
   
   
   /**
   * output
   * Returns a reference to an ensemble.
   * @param index- Index into the output list.
   * @return Ensemble reference.
   */
   @Override
   public Ensemble output(int index) throws Exception
   {
      try
      {
         //Return the flag
         if(index != 0) return null;
         else return ensemble;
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
