package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.TravelTimeModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticRefractionWorker extends EnsembleWorker_Base
    implements GenericObjectListener.Listener,
    ActionListener,
    Messenger.Listener
{
  protected Ensemble ensemble = null;
  
  protected LinearLayoutWidget editorPanel = null; 
  protected RadioButtonGroupWidget modeWidget;
  protected JTextField mode1LowField;
  protected JTextField mode1HighField;
  protected JTextField mode2LowField;
  protected JTextField mode2HighField;
  protected JTextField taperPercentField;
  protected JTextField traceLengthField;
  
  protected JTextField mode0Field;
  
  protected ComboStringListWrapper primaryListCombo;
  protected ComboStringListWrapper secondaryListCombo;
  
  protected JTextField sampleRateField;
  protected JTextField jitterField;
  
  protected Range_Double primaryRange = null;
  protected Range_Double secondaryRange = null;
  protected TravelTimeModel rangeTool = new TravelTimeModel();
  
  private static final String[] STRINGS;
  
  static {
    // the text table is packed in two blocks of length-prefixed, XOR-masked chunks
    String[] table = new String[63];
    int count = 0;
    int[] mask = {109, 97, 108, 59, 29, 30, 124};
    String packed = "";
    char chunkLength = '\f';
    int key = 6;
    for(int block=0; block<2; block++) {
      int pos = 0;
      while(packed.length() > 0) {
        char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
        for(int k=0; k<chars.length; k++) {
          chars[k] = (char)(chars[k] ^ (key ^ mask[k % 7]));
        }
        table[count++] = new String(chars).intern();
        pos += chunkLength;
        if(pos >= packed.length()) break;
        chunkLength = packed.charAt(pos);
        pos++;
      }
      packed = "";
      chunkLength = '\u0006';
      key = 2;
    }
    STRINGS = table;
  }
  
  
  public SyntheticRefractionWorker() {
    try {
      title = STRINGS[50];
      category = STRINGS[44];
      description = STRINGS[58];
      enabled = true;
      hidden = false;
      hidden = false;
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  
  @Override
  public String uniqueID() {
    return STRINGS[37];
  }
  
  public void handleMessenger(Messenger.Message msg, Object data, Object param) {
  //---------------------------------------------------------
    try {
      if(msg == Messenger.Message.ColumnsModified || msg == Messenger.Message.ProjectVersionChanged) {
        refreshComboLists();
      }
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  } //handleMessenger()
  
  
  public void handleGenericObjectListener(Object src, Object param) {
  //---------------------------------------------------------
    try {
      putParameters(true);
      String primaryName = primaryListCombo.getSelectedString();
      String secondaryName = secondaryListCombo.getSelectedString();
      
      int item = modeWidget.getSelectedIndex();
      mode1LowField.setEnabled(item == 1);
      mode1HighField.setEnabled(item == 1);
      
      mode2HighField.setEnabled(item == 2);
      mode2LowField.setEnabled(item == 2);
      taperPercentField.setEnabled(item == 1 || item == 2);
      
      mode0Field.setEnabled(item == 0);
      
      parameters.string_put(STRINGS[27],primaryName);
      parameters.string_put(STRINGS[36],secondaryName);
      
      broadcast(this,STRINGS[35]);
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  } //handleGenericObjectListener()
  
  
  
  protected void refreshComboLists() {
  //----------------------------------
  try {
    RefractionUtils.refresh();
    if(editorPanel==null) return;
    ArrayList<String> list = null;
    
    if(AppType.isRefraction()) {
      list = RefractionUtils.getStringList(STRINGS[12]);
    }
    
    Collections.sort(list);
    primaryListCombo.setStringArray(list);
    list = RefractionUtils.getSecondaryNames();
    secondaryListCombo.setStringArray(list);
    
  } catch(Exception e) {
    ExceptionMonitor.add(e);
  }
  } //refreshComboLists()
  
  
  @Override public void actionPerformed(ActionEvent ev) {
  //---------------------------------------------------------
    try {
      putParameters(true);
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  } //actionPerformed()
  
  @Override public void getParametersFromWidget() {
  //---------------------------------------------------
    try {
      putParameters(false);
    } catch(Exception e) {
      ExceptionMonitor.add(e);
    }
  } //getParametersFromWidget()
  
  
  
  public void putParameters(boolean valueChanged) {
  //---------------------------------------------------
  try {
    if(editorPanel==null) return;
    String primaryName = primaryListCombo.getSelectedString();
    String secondaryName = secondaryListCombo.getSelectedString();
    
    parameters.int_put(STRINGS[18],modeWidget.getSelectedIndex());
    parameters.string_put(STRINGS[55],primaryName);
    parameters.string_put(STRINGS[28],secondaryName);
    parameters.double_put(STRINGS[21],Tools_Widget.extractDouble(mode2LowField,500,200,1000));
    parameters.double_put(STRINGS[5],Tools_Widget.extractDouble(mode2HighField,500,200,3000));
    parameters.double_put(STRINGS[22],Tools_Widget.extractDouble(mode1LowField,500,200,1000));
    parameters.double_put(STRINGS[45],Tools_Widget.extractDouble(mode1HighField,500,200,3000));
    parameters.double_put(STRINGS[9],Tools_Widget.extractDouble(taperPercentField,50,5,90));
    parameters.double_put(STRINGS[11],Tools_Widget.extractDouble(mode0Field,500,200,1000));
    parameters.double_put(STRINGS[40],Tools_Widget.extractDouble(traceLengthField,1000,1000,3000));
    parameters.double_put(STRINGS[46],Tools_Widget.extractDouble(sampleRateField,5000,1000,30000));
    parameters.double_put(STRINGS[23],Tools_Widget.extractDouble(jitterField,10,0,100));
    
    if(valueChanged) broadcast(this,STRINGS[19]);
  } catch(Exception e) {
    ExceptionMonitor.add(e);
  }
  } //putParameters()
  
  
  
  
  
  @Override public boolean hasEditorWidget() {
  //--------------------------------------------- 
    return true;
  } //hasEditorWidget()
  
  
  @Override public JComponent editorWidget()
    throws Exception
  {
    try {
    //---------------------------------------------------------
    if(editorPanel==null) {
      editorPanel = LinearLayoutWidget.vert(3,null); 
      double value;
      
      value = parameters.double_get(STRINGS[3],1000);
      traceLengthField = new JTextField(Double.toString(value));
      traceLengthField.addActionListener(this);
      editorPanel.addHorzPair(new JLabel(STRINGS[14]),0,traceLengthField,10);
      
      int item;
      item = parameters.int_get(STRINGS[13],0);
      modeWidget = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Horizontal,
          STRINGS[52],STRINGS[62],STRINGS[29],STRINGS[8]);
      modeWidget.select(item);
      editorPanel.addComponent(modeWidget,0);
      modeWidget.getListeners().addListener(this);
      item = modeWidget.getSelectedIndex();
      
      GridLayoutWidget grid;
      int gridPosition = 0;
      grid = editorPanel.createGridLayoutWidget(0,0);
      
      value = parameters.double_get(STRINGS[6],500);
      mode1LowField = new JTextField(Double.toString(value));
      mode1LowField.addActionListener(this);
      mode1LowField.setEnabled(item == 1);
      value = parameters.double_get(STRINGS[32],500);
      mode1HighField = new JTextField(Double.toString(value));
      mode1HighField.addActionListener(this);
      mode1HighField.setEnabled(item == 1);
      value = parameters.double_get(STRINGS[17],500);
      mode2HighField = new JTextField(Double.toString(value));
      mode2HighField.addActionListener(this);
      mode2HighField.setEnabled(item == 2);
      value = parameters.double_get(STRINGS[56],500);
      mode2LowField = new JTextField(Double.toString(value));
      mode2LowField.addActionListener(this);
      mode2LowField.setEnabled(item == 2);
      value = parameters.double_get(STRINGS[20],50);
      taperPercentField = new JTextField(Double.toString(value));
      taperPercentField.addActionListener(this);
      taperPercentField.setEnabled(item == 1 || item == 2);
      
      grid.addSimple(gridPosition++,new JLabel(STRINGS[60]),mode1LowField);
      grid.addSimple(gridPosition++,new JLabel(STRINGS[34]),mode1HighField);
      grid.addSimple(gridPosition++,new JLabel(STRINGS[25]),mode2HighField);
      grid.addSimple(gridPosition++,new JLabel(STRINGS[47]),mode2LowField);
      grid.addSimple(gridPosition++,new JLabel(STRINGS[39]),taperPercentField);
      
      value = parameters.double_get(STRINGS[38],500);
      mode0Field = new JTextField(Double.toString(value));
      mode0Field.addActionListener(this);
      mode0Field.setEnabled(item == 0);
      grid.addSimple(gridPosition++,new JLabel(STRINGS[31]),mode0Field);
      
      String primaryName = parameters.string_get(STRINGS[27],STRINGS[49]);
      String secondaryName = parameters.string_get(STRINGS[36],STRINGS[49]);
      
      primaryListCombo = new ComboStringListWrapper();
      primaryListCombo.listener().addListener(this);
      primaryListCombo.setPreferredSelected(primaryName);
      
      secondaryListCombo = new ComboStringListWrapper();
      secondaryListCombo.listener().addListener(this);
      secondaryListCombo.setPreferredSelected(secondaryName);
      
      grid.addSimple(gridPosition++,new JLabel(STRINGS[59]),primaryListCombo);
      grid.addSimple(gridPosition++,new JLabel(STRINGS[0]),secondaryListCombo);
      
      double sampleRate;
      double jitter;
      sampleRate = parameters.double_get(STRINGS[43],5000);
      jitter = parameters.double_get(STRINGS[48],0);
      
      sampleRateField = new JTextField(Double.toString(sampleRate));
      jitterField = new JTextField(Double.toString(jitter));
      
      sampleRateField.addActionListener(this);
      jitterField.addActionListener(this);
      
      grid.addSimple(gridPosition++,new JLabel(STRINGS[15]),sampleRateField);
      grid.addSimple(gridPosition++,new JLabel(STRINGS[30]),jitterField);
      

      refreshComboLists();
      
      editorPanel.addStretch(10);
      
      Tools_FontChanger.changeSizeOfFont(editorPanel,-2,null,true);
      Messenger.singleton().addListener(this);
    
      getParametersFromWidget();
      
    }
    return editorPanel;
    
    } catch(Exception e) {
      ExceptionMonitor.add(e);
      throw(e);
    }
  } //editorWidget()
  
  protected void work(Ensemble inputEnsemble)
    throws Exception
  {
    RefractionSession[] rsList = SyntheticWorker.getContext();
    
    try {
    ensemble = inputEnsemble;
    if(inputEnsemble.traceCount() < 1) return;
    
    putParameters(false);
    
    if(primaryRange==null)
      primaryRange = RefractionUtils.getRange(STRINGS[51],true,true);
    if(secondaryRange==null)
      secondaryRange = RefractionUtils.getRange(STRINGS[41],true,true);
    
    int item = parameters.int_get(STRINGS[13],0);
    double mode2_2 = parameters.double_get(STRINGS[56],500);
    double mode2_1 = parameters.double_get(STRINGS[17],500);
    double mode1_1 = parameters.double_get(STRINGS[6],500);
    double mode1_2 = parameters.double_get(STRINGS[32],500);
    double mode1Percent = parameters.double_get(STRINGS[20],50);
    mode1Percent = Math.max(0.1,0.01 * mode1Percent);
    mode1Percent = Math.min(mode1Percent,0.9);
    
    double primDif, primMin, primMax, mode1Dif, mode0;
    primDif = primaryRange.range();
    primMin = primaryRange.rangeMin() + (primDif - mode1Percent * primDif) / 2.0;
    primMax = primaryRange.rangeMax() - (primDif - mode1Percent * primDif) / 2.0;
    mode1Dif = (mode1_2 - mode1_1)/(primMax - primMin);
    mode0 = mode1_1 - mode1Dif * primMin;
    
    
    double secMin = 0;
    double secMax = 0;
    if(item == 2) {
      double secDif;
      secDif = secondaryRange.range();
      secMin = secondaryRange.rangeMin() + (secDif - mode1Percent * secDif) / 2.0;
      secMax = secondaryRange.rangeMax() - (secDif - mode1Percent * secDif) / 2.0;
      mode1Dif = (mode2_2 - mode2_1)/(secMax - secMin);
      mode0 = mode2_1 - mode1Dif * secMin;
    }
    
    
    EnsembleHeaderDictionary dic = ensemble.dictionary();
    int indOff  = dic.getEntryIndex(STRINGS[1],STRINGS[24]);
    
    int indBin = ensemble.dictionary().getEntryIndex(STRINGS[10],STRINGS[42]);
    int indBinTransX = ensemble.dictionary().getEntryIndex(STRINGS[57],STRINGS[7]);
    int indPrimTransX = ensemble.dictionary().getEntryIndex(STRINGS[16],STRINGS[26]);
    int indBinRecX = ensemble.dictionary().getEntryIndex(STRINGS[2],STRINGS[7]);
    int indPrimRecX = ensemble.dictionary().getEntryIndex(STRINGS[53],STRINGS[26]);
    
    for(int t=0; t<inputEnsemble.traceCount(); t++) {
      EnsembleTrace trc = inputEnsemble.trace(t);
      double x1 = trc.header().getDouble(indPrimTransX);
      double x2 = trc.header().getDouble(indPrimRecX);
      double offset = 0.5 * (x1 + x2);
      trc.header().putDouble(indBin,offset);
      
      double bx1 = trc.header().getDouble(indBinTransX);
      double bx2 = trc.header().getDouble(indBinRecX);
      double xbin = 0.5 * (bx1 + bx2);
      
      trc.header().putDouble(indOff,xbin);
      
      if(rsList!=null) return;
    }
    
    double traceLen = parameters.double_get(STRINGS[3],1000);
    double temp = parameters.double_get(STRINGS[38],500);
    
    int sampling = (int)(0.5 + traceLen/4.0);
    double dt = 4.0;
    
    double outputSampleRate = parameters.double_get(STRINGS[43],5000);
    double jitter = parameters.double_get(STRINGS[48],0);
    jitter = jitter / (outputSampleRate * outputSampleRate);
    String primary = parameters.string_get(STRINGS[27],"");
    String secondary = parameters.string_get(STRINGS[36],STRINGS[33]);
    float[] vals = new float[sampling];
    
    
    int indPrim = inputEnsemble.dictionary().getEntryIndex(STRINGS[53],primary);
    int indRec = inputEnsemble.dictionary().getEntryIndex(STRINGS[16],primary);
    
    int indBinT = inputEnsemble.dictionary().getEntryIndex(STRINGS[53],secondary);
    int indBinR = inputEnsemble.dictionary().getEntryIndex(STRINGS[16],secondary);
    
    int indOffset = inputEnsemble.dictionary().getEntryIndex(STRINGS[10],STRINGS[61]);
    
    for(int t=0; t<inputEnsemble.traceCount(); t++) {
      EnsembleTrace trc = inputEnsemble.trace(t);
      double x = trc.header().getDouble(indPrim);
      double y = trc.header().getDouble(indRec);
      double xs = trc.header().getDouble(indBinR);
      double ys = trc.header().getDouble(indBinT);
      double off = trc.header().getDouble(indOffset);
      
      double dly = jitter * off * off;
      
      if(rsList!=null) return;
      
      if(item == 2) {
        double off2 = trc.header().getDouble(indOff);
        if(off2 <= secMin) temp = mode2_1;
        if(off2 >= secMax) temp = mode2_2;
        if(off2 >=secMin && off2 <= secMax) temp = mode0 + mode1Dif * off2;
      }
      if(item == 1) {
        double off1 = trc.header().getDouble(indBin);
        
        if(off1 <= primMin) temp = mode1_1;
        if(off1 >= primMax) temp = mode1_2;
        if(off1 >=primMin && off1 <= primMax) temp = mode0 + mode1Dif * off1;
      }
      
      for(int sample=0; sample<sampling; sample++) {
        vals[sample] = 0.0f;
        double aroff = temp + x + y + dly;
        float rnd1 = (float)Math.abs((0.001 * aroff) - (sample * 0.001 * dt));
        float wavelet = (float)(Math.cos(rnd1/0.007f) * Math.exp(0.0 - rnd1/0.012f));
        float noiseAmp = (float)(xs + ys);
        float noise = noiseAmp * 2.0f * (0.5f - (float)Math.random());
        vals[sample] += 100.0f * (wavelet + noise);
      }
      trc.data().insertArray(vals,sampling);
      trc.data().setFirstSampleCoord(0.0f);
      trc.data().setSampleInterval((float)dt);
    }
    } catch(Exception e) {
      ExceptionMonitor.add(e);
      workSucceeded=false;
      statusMessage=e.getMessage();
    }
  } //work()
  
  
  
  public int outputCount() {
    return 1;
  }
  
  public boolean outputValid(int itemIndex)
    throws Exception
  {
    try {
    //---------------------------------------------------------
    if(itemIndex != 0) return false;
    return ensemble != null;
    } catch(Exception e) {
      throw(e);
    }
  } //outputValid()
  
  
  public String outputName(int itemIndex)
    throws Exception
  {
    try {
    //---------------------------------------------------------
    if(itemIndex == 0) return STRINGS[54];
    } catch(Exception e) {
      throw(e);
    }
    return STRINGS[4];
  }
  
  
  @Override
  public Ensemble output(int itemIndex)
    throws Exception
  {
    try {
    //---------------------------------------------------------
    if(itemIndex == 0) return ensemble;
    return null;
    } catch(Exception e) {
      throw(e);
    }
  } //output()
  
  public void reloadEditorWidgetFromParams() {
  //------------------------------------------------------
  } //reloadEditorWidgetFromParams()
  
  
  
} //SyntheticRefractionWorker
