/*
 * Fills every trace of an incoming ensemble with a synthetic layered-earth record: random
 * background noise plus one damped cosine wavelet per layer, placed at the two-way time of the ray
 * reflected from that layer's base at the offset read from the trace header. Per-layer speeds and
 * thicknesses live in the shared parameters. buildTables traces rays through flat layers into one
 * TimeTable per layer, and work then interpolates those tables trace by trace. The editor's text
 * fields write into the parameters through applyParameters, and each edit sets dirty so the next
 * work call rebuilds the tables first.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.TravelTimeModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *
 * Creates a synthetic ensemble
 * 
 */
 
public class SyntheticWorker extends EnsembleWorker_Base implements ActionListener, DocumentListener 
   {
   /**
    * Set by work to the ensemble it was given, which it fills in place; output and outputValid
    * report this same object, so it stays null until work has run once.
    */
   protected Ensemble ensemble = null;
   /**
    * Starts true so the first work call builds the tables; buildTables clears it, and every
    * document edit sets it again.
    */
   protected boolean dirty = true;
   /**
    * One table per layer, index matching the layer number, rebuilt whole by buildTables.
    */
   protected ArrayList <TimeTable> tables = new ArrayList<>();
   protected LinearLayoutWidget editorPanel = null;
   /**
    * Fields for each layer's value, one per row in the editor, read in index order by
    * applyParameters; both lists are created only by editorWidget.
    */
   protected ArrayList <JTextField> frequencyFields;
   protected ArrayList <JTextField> thicknessFields;
   protected JTextField delayField;
   
   /**
    * Number of layers, and so the number of rows, tables and wavelets per trace.
    */
   protected static final int bandCount = 10;
   
   protected TravelTimeModel tree = new TravelTimeModel();
   
   
   /**
    * Clears dirty before the rebuild, so an exception part way through still counts as a rebuild
    * and leaves the list partly filled. Values missing from the parameters fall back to speeds of
    * 5000, 5500, and so on up to 9500, and to a thickness of 1000.
    */
   protected void buildTables()
      {
      try
         {
         this.dirty = false;
         this.tables.clear();
         
         double frequencies[] = new double[bandCount];
         double thicknesses[] = new double[bandCount];
         
         for (int i=0; i<bandCount; i++)
            {
            frequencies[i] = parameters.double_get("" + Integer.toString(i), 5000 + i*500);
            thicknesses[i] = parameters.double_get("" + Integer.toString(i), 1000);
            }
         
         // Every table gets the full arrays, because a ray to layer i crosses all layers 0 to i.
         for (int i=0; i<bandCount; i++)
            this.tables.add(new TimeTable(i, frequencies, thicknesses));
         }
      catch(Exception exception)
         {
         exception.printStackTrace();
         }
      }
      
      
   // Offset and two-way time of rays reflected at the base of a layer, sampled over the ray angle
   protected class TimeTable 
      {
      public double xValues[];
      public double yValues[];
      public int count;
      
      /**
       * Samples 500 ray angles evenly from 0 to maxAngle, measured in the reflecting layer. The
       * ray parameter sin(angle)/speed of that layer stays fixed up through the shallower layers,
       * following Snell's law. At angle 0 the time is simply the sum of 2·thickness/speed; for
       * layer 0 with defaults that is 2·1000/5000 = 0.4.
       */
      public TimeTable(int effectiveLayer, double frequencies[], double thicknesses[])
         {
         try
            {
            int count = 500;
            
            xValues = new double[count];
            yValues = new double[count];
            
            double maxAngle = 1.4922565104551517;
            
            for (int i=0; i<count; i++)
               {
               double angle = i * maxAngle / (count - 1);
               double time = 0.0;
               double offset = 0.0;

               double hSlowness = Math.sin(angle) / frequencies[effectiveLayer];
         
               for (int l=effectiveLayer; l>=0; l--)
                  {
                  // When a shallower layer's speed times the ray parameter exceeds 1, Math.asin
                  // returns NaN rather than throwing, and that NaN is carried into this entry's
                  // offset and time.
                  double sinAngle = frequencies[l] * hSlowness;
                  double obliquity = Math.asin(sinAngle);
                  double layerOffset = thicknesses[l] * Math.tan(obliquity);
                  double length = Math.sqrt(layerOffset*layerOffset + thicknesses[l]*thicknesses[l]);
                  
                  // The factor 2 counts the leg down and the leg back up, for both time and
                  // offset.
                  time += 2 * length / frequencies[l];
                  offset += 2 * layerOffset;
                  }
                  
               xValues[i] = offset;
               yValues[i] = time;
               }
            }
         catch(Exception exception)
            {
            exception.printStackTrace();
            }
         }
      
      
      
      /**
       * Linear interpolation of time against offset. It returns on the first entry whose offset
       * exceeds the requested one, so it relies on offsets rising with angle. Offsets below the
       * second entry are extended from the first segment, and offsets past the last entry return
       * the last time unchanged.
       */
      public double interpolate(double offset)
         {
         try
            {
            for (int i=1; i<yValues.length; i++)
               {
               if (offset < xValues[i])
                  {
                  double slope = (yValues[i] - yValues[i-1]) / (xValues[i] - xValues[i-1]);
                  double intercept = yValues[i] - slope * xValues[i];
                  return slope * offset + intercept;
                  }
               }
               
            return yValues[yValues.length-1];
            }
         catch(Exception exception)
            {
            exception.printStackTrace();
            return yValues[0];
            }
         }
      }


   
   /**
    * All three document callbacks do the same thing: they copy every field into the parameters
    * without broadcasting and mark the tables for rebuild, so typing changes the next run without
    * starting one.
    */
   @Override
   public void insertUpdate(DocumentEvent documentEvent) 
      {
      applyParameters(false);
      this.dirty = true;
      }
 
   
   @Override
   public void removeUpdate(DocumentEvent documentEvent) 
      {
      applyParameters(false);
      this.dirty = true;
      }
 
   
   @Override
   public void changedUpdate(DocumentEvent documentEvent) 
      {
      applyParameters(false);
      this.dirty = true;
      }
 
   
      
   /**
    * Sets the descriptive fields from the string table. A failure here is reported to the monitor
    * rather than thrown, so construction always completes.
    */
   public SyntheticWorker()
      {
      try
         {
         dirty = true;
         title = strings[13];
         category = strings[7];
         description = strings[3];
         enabled = true;
         hidden = false;
         hidden = false;
         }
      catch(Exception exception)
         {
         ExceptionMonitor.add(exception);
         }
      }
      
         
   @Override
   public String uniqueID() 
      {
      return strings[12];
      }
      
            
   /**
    * Pressing Enter in any field stores the values and also broadcasts, unlike the document
    * callbacks.
    */
   @Override
   public void actionPerformed(ActionEvent actionEvent)
      {
      try
         {
         applyParameters(true);
         }
      catch (Exception exception)
         {
         ExceptionMonitor.add(exception);
         }
      }

   
   @Override
   public void getParametersFromWidget()
      {
      try
         {
         applyParameters(false);
         }
      catch(Exception exception)
         {
         ExceptionMonitor.add(exception);
         }
      }
      
         
   /**
    * Does nothing until editorWidget has built the fields, so before that the parameters keep
    * whatever they held. Each layer's speed is read with bounds taken from the previous layer's
    * value, starting from 500, so the first layer gets 600, 510 and 5500 as its three numeric
    * arguments.
    */
   public void applyParameters(boolean trigger)
      {
      try
         {
         if (editorPanel == null)
            return;

         parameters.double_put(strings[2],
               Tools_Widget.extractDouble(delayField, 3000, 1000, 6000));

         double lastFrequency = 500;
   
         for (int i=0; i<bandCount; i++)
            {
            double freq = Tools_Widget.extractDouble(frequencyFields.get(i), lastFrequency+100, lastFrequency+10, lastFrequency+5000);
            double thick = Tools_Widget.extractDouble(thicknessFields.get(i), 200, 100, 5000);
   
            parameters.double_put("" + Integer.toString(i), freq);
            parameters.double_put("" + Integer.toString(i), thick);
            
            // Chaining to the value just read makes each layer's speed bounds depend on the layer
            // above.
            lastFrequency = freq;
            }
            
         if (trigger)
            broadcast(this, strings[14]);
         }
      catch(Exception exception)
         {
         ExceptionMonitor.add(exception);
         }
      }
   
      
   @Override
   public boolean hasEditorWidget()
      {
      return true;
      }
      
      
   /**
    * Built lazily once and reused afterwards. Each field starts from the stored parameter or the
    * same defaults buildTables uses. The closing getParametersFromWidget call writes those
    * starting values straight back into the parameters.
    */
   @Override
   public JComponent editorWidget() throws Exception
      {
      try
         {
         if (editorPanel == null)
            {
            editorPanel = LinearLayoutWidget.vert(3, null);
   
            double delay = parameters.double_get(strings[8], 3000);
   
            delayField = new JTextField(Double.toString(delay));
            delayField.addActionListener(this);
            editorPanel.addHorzPair(new JLabel(strings[11]), 0, delayField, 10);
            
            frequencyFields = new ArrayList<>();
            thicknessFields = new ArrayList<>();
            
            for (int i=0; i<bandCount; i++)
               {
               double freq = parameters.double_get("" + Integer.toString(i), 5000 + i*500);
               double thick = parameters.double_get("" + Integer.toString(i), 1000);
               
               frequencyFields.add(new JTextField(Double.toString(freq)));
               thicknessFields.add(new JTextField(Double.toString(thick)));
               }
               
            GridLayoutWidget gridLayoutWidget = editorPanel.createGridLayoutWidget(0, null, 0);
            int x = 0;
            // Row 0 holds the two column labels, so layer i sits in grid row i+1.
            gridLayoutWidget.addSimple(x++, new JLabel(strings[1]), new JLabel(strings[15]));

            for (int i=0; i<bandCount; i++)
               {
               frequencyFields.get(i).addActionListener(this);
               thicknessFields.get(i).addActionListener(this);
               // Document listeners fire on each keystroke, while the action listeners added above
               // fire only on Enter.
               frequencyFields.get(i).getDocument().addDocumentListener(this);
               thicknessFields.get(i).getDocument().addDocumentListener(this);
               gridLayoutWidget.addSimple(x++, frequencyFields.get(i), thicknessFields.get(i));
               }
               
            editorPanel.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);
            
            getParametersFromWidget();
            }
         }
      catch(Exception exception)
         {
         ExceptionMonitor.add(exception);
         throw exception;
         }
      
      return editorPanel;
      }
      
      
   public void reloadEditorWidgetFromParams()
      {
      }
      
      
   /**
    * Rebuilds the tables when dirty before checking for traces, so even an empty ensemble
    * refreshes them. The record length in samples is delay/4 rounded, so the default 3000 gives
    * 750 samples. Any exception is recorded and sets workSucceeded to false with its message as
    * the status, rather than being thrown.
    */
   protected void work(Ensemble inputEnsemble) throws Exception
      {
      try
         {
         ensemble = inputEnsemble;
         
         if (dirty == true)
            buildTables();

         if (inputEnsemble.traceCount() < 1)
            return;
              
         applyParameters(false);
         
         double delay = parameters.double_get(strings[8], 3000);
         double sampleInterval = 4.0;
         // Adding 0.5 before the int cast rounds to the nearest sample, for example 3002/4 = 750.5
         // gives 751.
         int sampleCount = (int)(0.5 + delay / sampleInterval);
         // One buffer is reused for every trace; the noise loop overwrites every sample before the
         // wavelets are added.
         float samples[] = new float[sampleCount];
         
         Random random = new Random();
                           
         int indexR = inputEnsemble.dictionary().getEntryIndex(strings[5], strings[6]);
         int indexS = inputEnsemble.dictionary().getEntryIndex(strings[10], strings[4]);
               
         for (int trace=0; trace<inputEnsemble.traceCount(); trace++)
            {
            // background noise, renewed for each trace
            for (int i=0; i<sampleCount; i++)
               samples[i] = 0.4F * (0.5F - (float)random.nextDouble());
      
            EnsembleTrace ensembleTrace = inputEnsemble.trace(trace);
      
            // The header value at this index is the offset looked up in every layer's table.
            double r = ensembleTrace.header().getDouble(indexR);
            ensembleTrace.header().getDouble(indexS);
      
            for (int t=0; t<tables.size(); t++)
               {
               TimeTable table = tables.get(t);
               double time = table.interpolate(r);
      
               // damped cosine wavelet centred on the reflection time
               for (int i=0; i<sampleCount; i++)
                  {
                  // Sample i lies at i·0.004 seconds, so the default 0.4 second reflection peaks
                  // at sample 100.
                  float dt = (float)Math.abs(time - i * 0.001 * sampleInterval);
                  // The value is 1 at the reflection time and decays by a factor of e every 0.012
                  // seconds of distance from it. The absolute value makes the wavelet symmetric on
                  // both sides.
                  float wavelet = (float)(Math.cos(dt / 0.007F) * Math.exp(0.0 - dt / 0.012F));
                  samples[i] += 5.0F * wavelet;
                  }
               }
               
            ensembleTrace.data().insertArray(samples, sampleCount);
            ensembleTrace.data().setSampleInterval((float)sampleInterval);
            ensembleTrace.data().setFirstSampleCoord(0.0F);
            }
         }
      catch (Exception exception)
         {
         ExceptionMonitor.add(exception);
         this.workSucceeded = false;
         this.statusMessage = exception.getMessage();
         }
      }


   public int outputCount() 
      {
      return 1;
      }
      
      
   /**
    * Valid only for index 0, and only after work has stored an ensemble.
    */
   public boolean outputValid(int index) throws Exception
      {
      try
         {
         if (index != 0)
            return false;
         else if (ensemble != null)
            return true;
         else
            return false;
         }
      catch(Exception exception)
         {
         throw exception;
         }
      }
      
      
   /**
    * Index 0 gets its own name, and every other index falls through to the first string-table
    * entry.
    */
   public String outputName(int index) throws Exception
      {
      try
         {
         if (index == 0)
            return strings[9];
         }
      catch(Exception exception)
         {
         throw exception;
         }
      
      return strings[0];
      }
         

   @Override
   public Ensemble output(int index) throws Exception
      {
      try
         {
         if (index == 0)
            return ensemble;
         else
            return null;
         }
      catch(Exception exception)
         {
         throw exception;
         }
      }
   
   
   /**
    * Static and shared by all instances; readStrings resets it to null while the class
    * initializes.
    */
   public static void setContext( final RefractionSession[] soRm )
      { context = soRm; }
   public static RefractionSession[] getContext()
      { return context; }
   private static RefractionSession[] context;
   private static Exception passThrough( final Exception up )
      { return up; }
   
   
   /**
    * Filled once when the class loads, and indexed throughout for titles, parameter keys, header
    * entries and labels.
    */
   private static final String[] strings = readStrings();
   
   
   // Decodes the string table
   private static String[] readStrings()
      {
      // Each chunk is XORed one character at a time with key^mask, the mask cycling through seven
      // values by position. The result is interned into the next slot. The character after a chunk
      // gives the next chunk's length. When the first source runs out, a second one is read with a
      // new key and a start length of 8, and the method returns after that second pass.
      final String[] decoded = new String[16];
      int decodedIndex = 0;
      setContext( null );
      String toDecode = "";
      int len = toDecode.length();
      int partLength = 5;
      int key = 54;
      boolean lastPart = false;
      int i = -1;
      if ( len == 0 ) return decoded;
      for ( ;; )
         {
         i++;
         char[] chars = toDecode.substring( i, i + partLength ).toCharArray();
         for ( int n = 0; n < chars.length; n++ )
            {
            int mask;
            switch ( n % 7 )
               {
               case 0:
                  mask = 98;
                  break;
               case 1:
                  mask = 79;
                  break;
               case 2:
                  mask = 94;
                  break;
               case 3:
                  mask = 79;
                  break;
               case 4:
                  mask = 17;
                  break;
               case 5:
                  mask = 96;
                  break;
               default:
                  mask = 59;
                  break;
               }
            chars[n] = (char) ( chars[n] ^ ( key ^ mask ) );
            }
         decoded[decodedIndex++] = ( new String( chars ) ).intern();
         if ( ( i += partLength ) < len )
            {
            partLength = toDecode.charAt( i );
            continue;
            }
         if ( lastPart )
            return decoded;
         toDecode = "";
         len = toDecode.length();
         partLength = 8;
         key = 124;
         lastPart = true;
         i = -1;
         }
      }
   }

// end of file
