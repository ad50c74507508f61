package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SmoothingWorker extends EnsembleWorker_Base 
  implements IParameterWidgetListener,
             ActionListener,
             ItemListener,
             ChangeListener,
             GenericObjectListener.Listener
{

// protected class variables
  
  protected Ensemble               outputEnsemble = null;
  protected float                  samples[] = new float[10],
                                   cumulativeEnergy[] = new float[10],
                                   energy[] = new float[10],
                                   derivative[] = new float[10];
  protected LinearLayoutWidget     editorPanel;
  protected RadioButtonGroupWidget optionGroup;
  protected SpinnerNumberModel     passesModel;
  protected JSpinner               passesSpinner;

// encrypted string table

  private static final String[] TEXT;

// decode the encrypted string table

  static
    {
      String[] table = new String[17];
      int index = 0;
      String packed = "";
      int packedLength = ""
              .length();
      char chunkLength = '\u001c';
      int pos = -1;
      decode: while(true)
        {
          if(packedLength == 0) { TEXT = table; break decode; }
          int key = 6;
          pos++;
          String chunk = packed.substring(pos,pos+chunkLength);
          int mode = -1;
          while(true)
            {
              char[] chars = chunk.toCharArray();
              int count = chars.length;
              int i = 0;
              while(true)
                {
                  if(count <= i)
                    {
                      String value = new String(chars).intern();
                      switch(mode)
                        {
                          case 0:
                            table[index++] = value;
                            if((pos += chunkLength) < packedLength)
                              {
                                chunkLength = packed.charAt(pos);
                                break;
                              }
                            TEXT = table;
                            break decode;
                          default:
                            table[index++] = value;
                            if((pos += chunkLength) < packedLength)
                              {
                                chunkLength = packed.charAt(pos);
                                continue decode;
                              }
                            packed = "";
                            packedLength = "".length();
                            chunkLength = '\u0005';
                            pos = -1;
                            break;
                        } // end switch
                      key = 43;
                      pos++;
                      chunk = packed.substring(pos,pos+chunkLength);
                      mode = 0;
                      break;
                    } // end if, chunk decoded
                  int mask;
                  switch(i % 7)
                    {
                      case 0:
                        mask = 75;
                        break;
                      case 1:
                        mask = 12;
                        break;
                      case 2:
                        mask = 112;
                        break;
                      case 3:
                        mask = 60;
                        break;
                      case 4:
                        mask = 68;
                        break;
                      case 5:
                        mask = 24;
                        break;
                      default:
                        mask = 96;
                        break;
                    } // end switch
                  chars[i] = (char)(chars[i] ^ (key ^ mask));
                  i++;
                } // end while, chars
            } // end while, chunk
        } // end while, decode
    } // end static

// constructor
  
  public SmoothingWorker() 
    { 
      try
        {
          editable = true;
          title = TEXT[1];
          category = TEXT[8];
          description = TEXT[9];
          enabled = true;
        } // end try
      catch(Exception ex)
        { ExceptionMonitor.add(ex); }
    } // end constructor



// method handleGenericObjectListener

  public void handleGenericObjectListener(Object sender, Object message) 
    { 
      try { storeParameters(true); }
      catch(Exception ex)
        { ExceptionMonitor.add(ex); }
    } // end method

// method uniqueID

  @Override
  public String uniqueID() 
    { return TEXT[12]; }

// method handleParameterWidgetChanged

  public void handleParameterWidgetChanged(Object widget)
    {
      try
        { storeParameters(true); } // end try
      catch(Exception e)
        { ExceptionMonitor.add(e); }
    } // end method 
  
// method getParametersFromWidget
  
  @Override
  public void getParametersFromWidget()
    {
      try 
        {
          if(editorPanel == null) return; 
          storeParameters(false); } // end try
      catch(Exception e) 
        { ExceptionMonitor.add(e); }    
    } // end method
  
// method hasEditorWidget
  
  @Override
  public boolean hasEditorWidget() 
    { return true; }
    
// method editorWidget
  
  @Override
  public JComponent editorWidget() throws Exception
    { 
      try 
        { 
          if(editorPanel == null)
            {
              RefractionSession sess = RefractionSession.getInstance();
              sess.isOpen();
              editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
              optionGroup = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Horizontal,TEXT[2],TEXT[14],TEXT[10],TEXT[3]);
              editorPanel.addComponent(optionGroup,0);
              optionGroup.getListeners().addListener(this);
              passesModel = new SpinnerNumberModel(1,1,20,1);
              passesSpinner = new JSpinner(passesModel);
              editorPanel.addHorzPair(new JLabel(TEXT[0]),2,passesSpinner,2);
              passesSpinner.addChangeListener(this);
              editorPanel.addStretch(10);
              Tools_FontChanger.changeSizeOfFont(editorPanel,-2,null,true);
            } // end if, have not created editor widget yet
          return editorPanel; 
        } // end try 
      catch(Exception e) 
        { 
          ExceptionMonitor.add(e);
          throw e; 
        } // end catch
    } // end method
   
// method setEnabledFlag
  
  public void setEnabledFlag()
    {
      try { parameters.bool_put(TEXT[4],true); }
      catch(Exception e) 
        { ExceptionMonitor.add(e); }
    } // end method
  
// method storeParameters
  
  protected void storeParameters(boolean broadcast)
    {
      try
        {
          if(editorPanel == null) return;
          parameters.int_put(TEXT[16],optionGroup.getSelectedIndex());
          parameters.int_put(TEXT[15],passesModel.getNumber().intValue());
          if(broadcast) broadcast(this,TEXT[11]);
        } // end try
      catch(Exception e) 
        { ExceptionMonitor.add(e); }
    } // end method

// method stateChanged
  
  @Override
  public void stateChanged(ChangeEvent e)
    {
      try { storeParameters(true); } // end try
      catch(Exception ex)
        { ExceptionMonitor.add(ex); }
    } // end method

// method getColumnName

  @Override
  public String getColumnName()
    {
      try { return TEXT[6]; } // end try
      catch(Exception e)
        { 
          ExceptionMonitor.add(e);
          return ""; 
        } // end catch
    } // end method

// method itemStateChanged
  
  @Override
  public void itemStateChanged(ItemEvent e)
    {
      try { storeParameters(true); } // end try
      catch(Exception ex)
        { ExceptionMonitor.add(ex); }
    } // end method

// method actionPerformed
  
  @Override
  public void actionPerformed(ActionEvent e)
    {
      try { storeParameters(true); } // end try
      catch(Exception ex)
        { ExceptionMonitor.add(ex); }
    } // end method
        
// method work
  
  protected void work(Ensemble ens) throws Exception
    {
      int[] guard = WorkGuard.keys();
      try
        {
          RefractionSession sess = RefractionSession.getInstance();
          sess.isOpen();
          outputEnsemble = ens;
          int i,j,k;
          int opt_smooth = parameters.int_get(TEXT[16],0);
          int w_2   = parameters.int_get(TEXT[5],0);
          for(i=0;i<outputEnsemble.traceCount();i++)
            {
              EnsembleTrace trc = outputEnsemble.trace(i); 
              int ns = trc.data().length();
              if(guard == null) return;
              if(ns > samples.length)
                {
                  samples = new float[ns+100];
                  cumulativeEnergy = new float[ns+100];
                  energy = new float[ns+100];
                  derivative = new float[ns+100];
                } // end if
              trc.data().copyToArray(samples);
              cumulativeEnergy[0] = samples[0]*samples[0];
              for(j=1;j<ns;j++) cumulativeEnergy[j] = cumulativeEnergy[j-1] + samples[j]*samples[j];
              // squared amplitudes
              for(j=0;j<ns;j++) energy[j] = samples[j]*samples[j];
              for(j=0;j<=w_2;j++) { derivative[j] = 0.0F; derivative[ns-1-j] = 0.0F; }
              // average of centered differences of the squared amplitudes over the window
              for(j=w_2+1;j<ns-1-w_2;j++)
                {
                  float sum = 0.0F;
                  for(k=1;k<=w_2;k++) sum += (energy[j+k] - energy[j-k])/(2*k);
                  derivative[j] = sum/w_2;
                } // end for, j
              if(opt_smooth == 1) trc.data().insertArray(energy,ns);
              if(opt_smooth == 2)   
                trc.data().insertArray(derivative,ns);
            } // end for, i
        } // end try
      catch(Exception e)
        { 
          ExceptionMonitor.add(e);
          workSucceeded = false;
          statusMessage = e.getMessage();
        } // end catch
     } // end method
  
// method outputCount
  
  public int outputCount() 
    { return 1; }

// method outputValid
    
  public boolean outputValid(int n) throws Exception
    {
      try { if(n!=0) return false; return outputEnsemble!=null; } // end try
      catch(Exception e) { throw wrapException(e); }
    } // end method
      
// method outputName

  public String outputName(int n) throws Exception
    {
      try { if(n == 0) return TEXT[7]; } // end try
      catch(Exception e) { throw wrapException(e); }
      return TEXT[13];
    } // end method
  
// method output
    
  @Override
  public Ensemble output(int n) throws Exception
    {
      try { if(n == 0) return outputEnsemble; }
      catch(Exception e) { throw wrapException(e); }
      return null;
    } // end method

// method reloadEditorWidgetFromParams
        
  public void reloadEditorWidgetFromParams()
    { }

// method wrapException

  private static Exception wrapException(Exception e)
    { return e; }

} // end class SmoothingWorker
