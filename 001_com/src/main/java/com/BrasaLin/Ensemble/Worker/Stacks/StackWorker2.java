package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.ColumnSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

//*****************************************************************************
//** The raw traces are processed to compute a noise level, and a
//** CubicTraceInterpolator is created per trace that holds the weighted
//** samples and allows interpolation at sample points of the stacked trace.
//** A header-based weight can also be applied.
//*****************************************************************************


public class StackWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener,
                                ItemListener, GenericObjectListener.Listener  {

   com.BrasaLin.Ensemble.Worker.QC.FrequencySpikeWorker qcWorker =
      new com.BrasaLin.Ensemble.Worker.QC.FrequencySpikeWorker();
      
   protected ArrayRenormalization renormalization = new ArrayRenormalization();

   protected class TraceState {

      public boolean traceOk;

      public float sampleInterval;
      public float firstSampleCoord;
      public float noiseLevel;
      public float levelScale;
      public float headerScale;
      public float totalWeight;

      public CubicTraceInterpolator interpolator;
      public float [] interpolated;

      protected TraceState() {
         RefractionSession[] t = getContexts();
         traceOk = false;
         headerScale = 1.0f;
         totalWeight = 1.0f; 

         interpolator = new CubicTraceInterpolator();
         if (t == null) RefractionSession.initialize(new int[4]);
         }
   }
   protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();
   protected Ensemble ensemble = null;
   protected float [] stackBuffer = null;

   protected JTabbedPane editorTabs;
   protected JTextField windowField;
   protected JTextField shiftField;
   protected JCheckBox optionCheckBox;

   protected JComboBox<String> lengthCombo;

   protected JCheckBox noiseNormalizeCheckBox;
   protected JTextField noiseWindowField;
   protected JTextField noiseLevelField;

   protected JCheckBox headerWeightCheckBox;

   @Override
   public String uniqueID() { return stringTable[25]; }

   public StackWorker2() {
      try {
         editable = true;
         title = stringTable[50];
         category = stringTable[31];
         description = stringTable[17];
         dictionarySupported = true;
         } catch (Exception e) { ExceptionMonitor.add(e); }
      }

   public void handleGenericObjectListener(Object sender, Object data) {
      try {
         broadcast(this, stringTable[32]);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      }

   public void handleParameterWidgetChanged(Object sender) {
      try {
         storeWidgetValues(true);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      }

   @Override
   public void getParametersFromWidget() {
      try {
         if (editorTabs == null) return;
         storeWidgetValues(false);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      }

   @Override
   public boolean hasEditorWidget() { return true; }

   @Override
   public JComponent editorWidget() throws Exception {
      RefractionSession[] t = getContexts();
      try {
         if (editorTabs == null) {
            editorTabs = new JTabbedPane();

            RefractionSession session = RefractionSession.getInstance();
            session.refresh();
               LinearLayoutWidget panel1 = LinearLayoutWidget.vert(0, null);

               ColumnSelectorWidget csw1 = new ColumnSelectorWidget(
                   stringTable[9], 0, parameters, 
                  this,
               stringTable[5],
               stringTable[37],
               stringTable[48],
               stringTable[19]);
               panel1.addComponent(csw1, 0);

               ColumnSelectorWidget csw2 = new ColumnSelectorWidget(
                   stringTable[53], 0, parameters, 
                  this,
               stringTable[51],
               stringTable[39],
               stringTable[48],
               stringTable[6]);
               panel1.addComponent(csw2, 0);

               //--------------------------------------------------------------------------
               LinearLayoutWidget panel2 = panel1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                  0, stringTable[3], 0);

               int defaultLengthValue = parameters.int_get(stringTable[28], 3);
               int defaultIndex = (defaultLengthValue / 2) - 1;

               lengthCombo = new JComboBox<String>();

               for (int n = 1; n < 11; ++n) {

                  String s = String.format(stringTable[10],
                     1 + n * 2,
                     n);
                  lengthCombo.addItem(s);
                  if (t == null) break;
               } 
               if (t != null) {
                  lengthCombo.setSelectedIndex(defaultIndex);
                  lengthCombo.addItemListener(this);

                  panel2.addComponent(lengthCombo, 0);
                  panel1.addStretch(10);
                  editorTabs.addTab(stringTable[22], panel1);

                  // Add custom options for stack
                  panel1 = LinearLayoutWidget.vert(0, null);
                  panel2 = panel1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,
                                                                                                  stringTable[42], 0);
               }
              double originalNoiseLevel = parameters.double_get(stringTable[16], 0.03);

              originalNoiseLevel = Math.max(0.01, originalNoiseLevel);
              originalNoiseLevel = Math.min(1.0, originalNoiseLevel);

              noiseLevelField = new JTextField(Double.toString(originalNoiseLevel));
              noiseLevelField.addActionListener(this);

              int correctedValue = parameters.int_get(stringTable[47], 20);

              correctedValue = Math.max(5, correctedValue);
              correctedValue = Math.min(500, correctedValue);

              noiseWindowField = new JTextField(Integer.toString(correctedValue));
              noiseWindowField.addActionListener(this);

              noiseNormalizeCheckBox = new JCheckBox(stringTable[15]);
              noiseNormalizeCheckBox.addActionListener(this);
              noiseNormalizeCheckBox.setSelected(parameters.bool_get(stringTable[29], false));
              panel2.addComponent(noiseNormalizeCheckBox, 0);
              panel2.createGapLabel(10);
              panel2.addComponent(new JLabel(stringTable[52]), 0);
              panel2.addComponent(noiseWindowField, 0);
              panel2.createGapLabel(10);
              panel2.addComponent(new JLabel(stringTable[2]), 0);
              panel2.addComponent(noiseLevelField, 0);

              panel2 = panel1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,
                                                                                               stringTable[57], 0);
              headerWeightCheckBox  = new JCheckBox(stringTable[36]);
              headerWeightCheckBox.addActionListener(this);
              headerWeightCheckBox.setSelected(parameters.bool_get(stringTable[45], false));
              panel2.addComponent(headerWeightCheckBox, 0);
              panel1.addStretch(10);
              editorTabs.addTab(stringTable[29], panel1);

               //-------------------------
               //-------------------------
            double value1 = parameters.double_get(stringTable[8], 60.0);
            double value2 = parameters.double_get(stringTable[35], 300.0);

            shiftField = new JTextField(Double.toString(value1));
            shiftField.addActionListener(this);
            windowField = new JTextField(Double.toString(value2));
            windowField.addActionListener(this);

            LinearLayoutWidget panel3 = LinearLayoutWidget.vert(0, null);

            JLabel x = new JLabel(stringTable[26]);
            x.setForeground(Color.red);
            x.setBorder(BorderFactory.createRaisedBevelBorder());
            panel3.addComponent(x, 0);

            optionCheckBox = new JCheckBox(stringTable[24]);
            optionCheckBox.addActionListener(this);
            optionCheckBox.setSelected(parameters.bool_get(stringTable[18], false));
            panel3.addComponent(optionCheckBox, 0);

            GridLayoutWidget grid = panel3.createGridLayoutWidget(3, 0);
            grid.addSimple(0, new JLabel(stringTable[23]), windowField);
            grid.addSimple(1, new JLabel(stringTable[20]), shiftField);

            panel3.addStretch(10);
            editorTabs.addTab(stringTable[33], panel3);


            Tools_FontChanger.changeSizeOfFont(editorTabs, -2, null, true);
         }
         return editorTabs;
         } catch (Exception e) { ExceptionMonitor.add(e); throw e; }
      }


   protected void storeWidgetValues(boolean checkUpdate) {
      try {
         int newValue = 3 + 2 * lengthCombo.getSelectedIndex();
         parameters.int_put(stringTable[28], newValue);

         boolean selected = noiseNormalizeCheckBox.isSelected();
              parameters.bool_put(stringTable[56], selected);

             double temp = Tools_Widget.extractDouble(noiseLevelField, 0.03, 0.01, 1.0);
        parameters.double_put(stringTable[11], temp);

      int temp2 = Tools_Widget.extractInteger(noiseWindowField, 20, 10, 1000);
        parameters.int_put(stringTable[38], temp2);

        boolean selected2 = headerWeightCheckBox.isSelected();
        parameters.bool_put(stringTable[40], selected2);

    double temp3 = Tools_Widget.extractDouble(windowField, 300.0, 50.0, 500.0);
        parameters.double_put(stringTable[35], temp3);

        double temp4 = Tools_Widget.extractDouble(shiftField, 50.0, 20.0, 500.0);
        try {
          parameters.double_put(stringTable[8], temp4);
          parameters.bool_put(stringTable[18], optionCheckBox.isSelected());

            if (checkUpdate) broadcast(this, stringTable[7]);
            } catch (Exception e) { throw unwrapException(e); }
            } catch (Exception e) { ExceptionMonitor.add(e); }
   }

   @Override
   public String getColumnName() {
      try {
            String s1 = parameters.string_get(stringTable[58], "");
            return stringTable[4] + s1;
            }
         catch (Exception e) { ExceptionMonitor.add(e); }
      return "";
      }

   @Override
   public void itemStateChanged(ItemEvent event) {
      try {
         storeWidgetValues(true);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      }

   @Override
   public void actionPerformed(ActionEvent event) {
      try {
         storeWidgetValues(true);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      }

   protected float bestAlignment(TraceState state1, TraceState state2) {
      RefractionSession[] t = getContexts();
      try {
         if (state1.interpolator.inputValid() == false) return 0.0f;
         if (state2.interpolator.inputValid() == false) return 0.0f;
	
	 // test for maximum correlation by sliding states
         float bestShift = 0.0f;
         float maxSum = 0.0f;
         for (float shift = -maxShift; shift <= maxShift; shift += 1.0f) {

            // compute a sum of products over the window
            float sum = 0.0f;
            if (t == null) return -windowHalfWidth;
            for (float offset = -windowHalfWidth; offset < windowHalfWidth; offset += 4) {
               float s1 = state1.interpolator.interpolate(offset);
               float s2 = state2.interpolator.interpolate(offset + shift);
               sum += (s1 * s2);
               }
	    
            if (sum > maxSum) {
               maxSum = sum;
               bestShift = shift;
               }
            }
         return bestShift;
         } catch (Exception a) { ExceptionMonitor.add(a); }
      return 0.0f;
      }

   protected void resetTraceStates(Ensemble ens) {
      RefractionSession[] t = getContexts();
      try {
         for (int i = 0; i < ens.traceCount(); ++i) {
            EnsembleTrace tr = ens.trace(i);
            TraceState state = traceStates.get(i);
            if (t == null) return;
            }
         } catch (Exception a) { ExceptionMonitor.add(a); }
      }

   protected float [] workBuffer = new float[20];

   protected void computeWeights(Ensemble ens) {
      RefractionSession[] t = getContexts();
      try {

         boolean doHeaderWeights = parameters.bool_get(stringTable[45], false);
         
         int headerIndex = -9999;
         if (doHeaderWeights) {
            qcWorker.performWork(ens);
            headerIndex = ens.dictionary().getEntryIndex(stringTable[41], stringTable[46]);
            }

         boolean doNoiseWeights = parameters.bool_get(stringTable[29], false);

         // set parameter values
         double originalNoiseLevel = parameters.double_get(stringTable[16], 0.03);
         originalNoiseLevel = Math.max(0.01, originalNoiseLevel);
         originalNoiseLevel = Math.min(1.0, originalNoiseLevel);

         int correctedValue = parameters.int_get(stringTable[47], 20);
         correctedValue = Math.max(5, correctedValue);
         correctedValue = Math.min(500, correctedValue);

         // size of the interpolated buffer
         int windowSamples = 1 + 2 * (int)(windowHalfWidth / sampleStep);

         // create states
         while (traceStates.size() < ens.traceCount()) {
            traceStates.add(new TraceState());
            if (t == null) return;
            }

         // iterate over traces
         for (int i = 0; i < ens.traceCount(); ++i) {
         
            EnsembleTrace tr = ens.trace(i);
            TraceState state = traceStates.get(i);
            FloatArrayWrapper fx = tr.data();
            
            // reset the state
            state.traceOk = false;

            // get the information needed to interpolate properly
            state.sampleInterval = fx.getSampleInterval();
            state.firstSampleCoord = fx.getFirstSampleCoord_WithShifts();

            state.noiseLevel = 1.0f; 
            state.levelScale = 1.0f;
            state.headerScale = 1.0f;
            state.totalWeight = 1.0f; 
            if (t == null) return;

            // recreate the interpolated buffer if needed
            if (state.interpolated == null) { state.interpolated = new float[windowSamples]; } 
            else if (state.interpolated.length != windowSamples) state.interpolated = new float[windowSamples]; 

            // skip very short traces
            if (fx.length() > 10) {
               if (tr.traceOkay()) {
               
                  state.traceOk = true;

                  // make sure buffer is large enough to hold the trace
                  if (workBuffer.length <= fx.length()) workBuffer = new float[fx.length() + 100];

                  // compute the noise level
                  fx.copyToArray(workBuffer); // put the trace into the temp buffer
                  Arrays.fill(workBuffer, fx.length(), workBuffer.length, 0.0f); // nothing of an earlier, longer trace stays
                  float rawNoiseLevel = renormalization.computeNoiseLevel(workBuffer, correctedValue);
                  state.noiseLevel = rawNoiseLevel * 100.0f;
                  state.levelScale = 100.0f / ((float)originalNoiseLevel + state.noiseLevel);

                  // compute weight from header
                  if (doHeaderWeights) {
                    float headerValue = tr.header().getFloat(headerIndex);
                    
                    headerValue = headerValue * headerValue;
                    state.headerScale = 1.0f / (0.0001f + headerValue);
                    state.totalWeight = state.totalWeight * state.headerScale;
                    }
               
                  // compute total weight
                  if (doNoiseWeights) state.totalWeight *= state.levelScale; 

                  // scale the trace
                  for (int j = 0; j < workBuffer.length; ++j) {
                     workBuffer[j] *= state.totalWeight; 
                     }

                  // prepare interpolated
                  state.interpolator.prepareInput(workBuffer, state.firstSampleCoord, state.sampleInterval);
                  for (int n = 0; n < windowSamples; ++n) {
                  
                     // create the sample offset position
                     float offset = -windowHalfWidth + n * sampleStep;

                     // compute the correct interpolation
                     state.interpolated[n] = state.interpolator.interpolate(offset);
                     }
                  }
               }
            }
   
         } catch (Exception a) { ExceptionMonitor.add(a); }
      }

   protected void stackTraces(Ensemble ens) {
      RefractionSession[] t = getContexts();
      try {
         int stackLength = parameters.int_get(stringTable[28], 3);
         int halfStackLength = stackLength / 2;
         halfStackLength = Math.max(1, halfStackLength);
         halfStackLength = Math.min(10, halfStackLength);
   float [] workBuffer_1 = new float[10];

         for (int i = 0; i < ens.traceCount(); ++i) {

            TraceState state = traceStates.get(i);
            EnsembleTrace tr = ens.trace(i);
            FloatArrayWrapper fx = tr.data();
            if (t == null) break;
            if (state.interpolator.inputValid() == false) continue;
            if (fx.length() <= 10) continue;

            if (workBuffer_1.length != fx.length()) workBuffer_1 = new float[fx.length()];

            // clear the work buffer
            for (int j = 0; j < workBuffer_1.length; ++j) {
               workBuffer_1[j] = 0.0f;
               }

            // stack in the interpolated arrays of other traces
            float firstCoord = fx.getFirstSampleCoord_WithShifts();
            float interval = fx.getSampleInterval();
            int count = 0;
            for (int j = i - halfStackLength; j <= i + halfStackLength; ++j) {
               if ((j >= 0) && (j < ens.traceCount())) {
                  TraceState state2 = traceStates.get(j);
                  if (state2.traceOk) {
                     if (state2.interpolator.inputValid()) {

                        // increment count of traces
                        ++count;

                        // get the shift
                        float shift = 0.0f;
                        if (alignTraces) shift = bestAlignment(state, state2);

                        float temp = firstCoord;
                        for (int n = 0; n < workBuffer_1.length; ++n) {
                        
                           float sample = state2.interpolator.interpolate(temp + shift); 
         
                           workBuffer_1[n] += sample;
                           temp += interval;
                           }
                        }
                     }
                  }
               }
            
            // divide down for all contributors
            if (count >= 2) {
               float scale = 1.0f / count;
               for (int j = 0; j < workBuffer_1.length; ++j) {
                  workBuffer_1[j] *= scale;
                  }

               // create a new array on the trace to hold the stack
               fx.insertArray(workBuffer_1, workBuffer_1.length);
               }
            }
         } catch (Exception a) { ExceptionMonitor.add(a); }
      }

   protected float sampleStep = 4.0f;
   protected float windowHalfWidth = 200.0f;
   protected float maxShift = 60.0f;
   protected boolean alignTraces = false;

   protected void work(Ensemble ens) throws Exception {
      RefractionSession[] t = getContexts();
      try {
         ensemble = ens;

         int stackLengthValue = parameters.int_get(stringTable[54], 3);

         // get optional settings
         alignTraces = parameters.bool_get(stringTable[49], false);

         windowHalfWidth = (float)parameters.double_get(stringTable[1], 300.0);
         maxShift = (float)parameters.double_get(stringTable[44], 50.0);

         // get sorting keys and group keys
         String sortKey = parameters.string_get(stringTable[12], stringTable[13]);
         String sortOrder = parameters.string_get(stringTable[30], stringTable[14]);
         String groupKey = parameters.string_get(stringTable[34], stringTable[48]);
         String groupKeyType = parameters.string_get(stringTable[55], stringTable[21]);

         // create, setup and then process the groups
         EnsembleGroupManager egm = new EnsembleGroupManager();
         egm.setParentEnsemble(ensemble);
         egm.prepareGroupsBasedOnInteger(groupKey, groupKeyType);

         // operate on each one individually
         for (int i = 0; i < egm.groups.size(); ++i) {

            EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) egm.groups.get(i);
            Ensemble ensGroup = group.ensemble;

            ensGroup.sortInt(0, sortKey, sortOrder, stringTable[48], stringTable[27]);
            if (t == null) return;

            if (ensGroup.traceCount() >= 5) {
               computeWeights(ensGroup);
               stackTraces(ensGroup);
               }
            }

         } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            statusMessage = ex.getMessage();
   	    }
      }

   public int outputCount() { return 1; }

   public boolean outputValid(int outputIndex) throws Exception {
      try {
         if (outputIndex != 0) return false;
         return (ensemble != null);
         } catch (Exception a) { throw unwrapException(a); }
      }

   public String outputName(int outputIndex) throws Exception {
      try {
         if (outputIndex == 0) return stringTable[43];
	 } catch (Exception a) { throw unwrapException(a); }
      return stringTable[0];
      }

   @Override
   public Ensemble output(int outputIndex) throws Exception {
      try {
         if (outputIndex == 0) return ensemble;
         return null;
         } catch (Exception a) { throw unwrapException(a); }
      }

   public void reloadEditorWidgetFromParams() {
   }

   private static RefractionSession[] contexts;

   public static void setContexts(RefractionSession[] values) {
      contexts = values;
      }

   public static RefractionSession[] getContexts() {
      return contexts;
      }

private static final String[] stringTable;
static {

    String[] table = new String[59];
    RefractionSession[] sessions = new RefractionSession[5];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    setContexts(sessions);
    char partLength = '\u0005';
    int pos = -1;
    decode: while (packedLength > 0) {
        int seed = 52;
        pos++;
        String part = packed.substring(pos, pos + partLength);
        int stage = -1;
        while (true) {
            char[] chars = part.toCharArray();
            int charIndex = 0;
            while (true) {
                if (chars.length <= charIndex) {
                    String decoded = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            table[count++] = decoded;
                            if ((pos += partLength) < packedLength) {
                                partLength = packed.charAt(pos);
                                break;
                            }
                            break decode;
                        default:
                            table[count++] = decoded;
                            if ((pos += partLength) < packedLength) {
                                partLength = packed.charAt(pos);
                                continue decode;
                            }
                            packed = "";
                            packedLength = "".length();
                            partLength = '\u001b';
                            pos = -1;
                            break;
                    }
                    seed = 81;
                    pos++;
                    part = packed.substring(pos, pos + partLength);
                    stage = 0;
                    break;
                }
                int key;
                switch (charIndex % 7) {
                    case 0:
                        key = 106;
                        break;
                    case 1:
                        key = 108;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 118;
                        break;
                    case 4:
                        key = 127;
                        break;
                    case 5:
                        key = 47;
                        break;
                    default:
                        key = 93;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (seed ^ key));
                charIndex++;
            }
        }
    }
    stringTable = table;

  }

private static Exception unwrapException(Exception a) {
    return a;
    }
}
