package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyImporter extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
	    
    protected int previousKey = -999999;
    protected int currentKey = -999999;
    protected Ensemble workEnsemble = null;
    protected float[] sampleBuffer = null;
    protected LinearLayoutWidget editorLayout;
    protected JTextField primaryTextField;
    protected JComboBox<String> primaryTypeBox;
    protected JCheckBox primaryEnabledCheck;
    protected JTextField secondaryTextField;
    protected JComboBox<String> secondaryTypeBox;
    protected JCheckBox secondaryEnabledCheck;
    
    protected ArrayList<String> fileNames;
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
    protected long totalTraceCount = 0;
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

    protected int traceOffset = 0;
    protected int fileIndex = 0;
    protected long tracesEmitted = 0;
    protected long[] ensembleIndices = new long[1000];
    protected Ensemble ensembleBuffer = new Ensemble();
    
    public boolean ready = true;

    private static final String[] STRINGS;

    // Decodes the packed string table used by this worker
    static {
        String[] decoded = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u000e';
        int position = -1;
        outer: while (true) {
            if (packedLength == 0) { STRINGS = decoded; break outer; }
            int key = 108;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentMode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\r';
                                position = -1;
                                break;
                        }
                        key = 5;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 3;
                            break;
                        case 1:
                            mask = 116;
                            break;
                        case 2:
                            mask = 38;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 45;
                            break;
                        case 5:
                            mask = 70;
                            break;
                        default:
                            mask = 54;
                            break;
                    }
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
    
    public SegyImporter() {
    	try {
    		String[] strings = STRINGS;
    		title = strings[2];
    		category = strings[14];
    		description = strings[11];
    		isSource = true;
    		enabled = true;
    	}catch(Exception e) {
    		ExceptionMonitor.add(e);
    	}
    }

    @Override
    public String uniqueID() {
        return STRINGS[12];
    }

    public void addFileName(String fileName) {
    	try {
    		parameters.stringList_get(STRINGS[13]).add(fileName);
    	}catch(Exception e) {
    		ExceptionMonitor.add(e);
    	}
    }
    
    public void setFilePath(String filePath) {
    	try {
    		parameters.string_put(STRINGS[5], filePath);
    	}catch(Exception e) {
    		ExceptionMonitor.add(e);
    	}
    }
    
    @Override
    public boolean prepareSource() {
    	RefractionSession[] rs = ImportSupport.getSessions();
    	try {
   			if(parameters.string_exists(STRINGS[0])) {
            	String fileName = parameters.string_get(STRINGS[5], "");
            	if(Tools_FileSystem.exists_file(fileName)) {
                	segyDictionary.setOpenFileName(fileName);
            	}
			}
   			fileNames = parameters.stringList_get(STRINGS[18]);
            for(String fileName : fileNames) {
            	Segy segy = new Segy();
            	segy.setFileName(fileName);
            	boolean fileOK = segy.isFileOK();
            	if(rs != null)
            		return fileOK;
                if(fileOK && segy.traceCount() > 0) {
                    totalTraceCount += segy.traceCount();
                    segyFiles.add(segy);
                    segy.setSegyDictionary(segyDictionary);
                }  
                if(rs != null)
                	break;
            }

            fileIndex = 0;
            traceOffset = 0;
            tracesEmitted = 0;

            return totalTraceCount > 0;

        }catch(Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    @Override
    public boolean hasMoreEnsembles() {
    	RefractionSession[] rs = ImportSupport.getSessions();
    	try {
	        ensembleBuffer.clearTraces(false);

	        if(totalTraceCount < 1)
	            return false;

	        if(fileIndex >= segyFiles.size())
	            return false;

	        Segy segy = segyFiles.get(fileIndex);

	        int start = 0;
	        boolean guarded = false;
	        while(traceOffset >= segy.traceCount()) {
	            fileIndex++;
	            if(rs != null) {
	            	start = fileIndex;
	            	guarded = true;
	            	break;
	            }
	            if(fileIndex >= segyFiles.size())
	                return false;
	            segy = segyFiles.get(fileIndex);
	            traceOffset = 0;
	        }
	        if(!guarded) {
	        	sharedData.properties.clear();
	        	sharedData.properties.put(STRINGS[15], segy.fileName());
	        }

	        for(int i = start; i < ensembleIndices.length; i++) {
	            ensembleIndices[i] = i + traceOffset;
	            if(rs != null)
	            	return true;
	        }

	        segy.populateEnsemble(ensembleBuffer, ensembleIndices, ensembleIndices.length, true, true);

	        tracesEmitted += ensembleBuffer.traceCount();
	        traceOffset += ensembleIndices.length;

	        return true;
    	}catch(Exception e) {
            ExceptionMonitor.add(e);
            return false;
    	}
    }

    @Override
    public double percentDone() {
        return totalTraceCount > 0 ? 100.0 * tracesEmitted / totalTraceCount : 0.0;
    }

    @Override
    public Ensemble nextEnsemble() {
        return ensembleBuffer;
    }

    public void handleParameterWidgetChanged(Object object) {}
    
    @Override
    public void getParametersFromWidget() {
        try {
            if(editorLayout == null)
            	return;
            updateParameters(false);
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
    }
        
    @Override
    public boolean hasEditorWidget() {
        return true;
    }
    
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if(editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                primaryTextField = new JTextField("");
                primaryTextField.addActionListener(this);
                primaryTypeBox = new JComboBox<String>();
                primaryTypeBox.addItem(DataType.Int.Description);
                primaryTypeBox.addItem(DataType.Short.Description);
                primaryTypeBox.setSelectedIndex(0);
                primaryTypeBox.addItemListener(this);
                primaryEnabledCheck = new JCheckBox(STRINGS[17]);
                primaryEnabledCheck.setSelected(true);
                primaryEnabledCheck.setEnabled(false);
                primaryEnabledCheck.addActionListener(this);

                secondaryTextField = new JTextField("");
                secondaryTextField.addActionListener(this);
                secondaryTypeBox = new JComboBox<String>();
                secondaryTypeBox.addItem(DataType.Int.Description);
                secondaryTypeBox.addItem(DataType.Short.Description);
                secondaryTypeBox.setSelectedIndex(0);
                secondaryTypeBox.addItemListener(this);
                secondaryEnabledCheck = new JCheckBox(STRINGS[7]);
                secondaryEnabledCheck.setSelected(false);
                secondaryEnabledCheck.setEnabled(true);
                secondaryEnabledCheck.addActionListener(this);

                int row = 0;
                GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(0, STRINGS[10], 0);
                gridLayout.addSimple(row++, new JLabel(""), new JLabel(STRINGS[1]), new JLabel(STRINGS[16]), new JLabel(STRINGS[3]));
                gridLayout.addSimple(row++, new JLabel(STRINGS[4]), primaryEnabledCheck, primaryTextField, primaryTypeBox);
                gridLayout.addSimple(row++, new JLabel(STRINGS[6]), secondaryEnabledCheck, secondaryTextField, secondaryTypeBox);
                                                                                                
                Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
                
                editorLayout.addStretch(10);
            }
            return editorLayout;
		}catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}       
    }

    protected void updateParameters(boolean doWork) {
    }
    
    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            updateParameters(true);
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            updateParameters(true);
		}catch(Exception e) {
			ExceptionMonitor.add(e);
		}
    }

    protected void work(Ensemble ensemble) throws Exception {
        try {
            this.workEnsemble = ensemble; 
        }catch(Exception e) {
			ExceptionMonitor.add(e);
			workSucceeded = false;
			statusMessage = e.getMessage();
		}
    }

    public int outputCount() { return 1; }
    public boolean outputValid(int index) throws Exception {
        try {
            if(index != 0) return false;
            return workEnsemble != null;
        }catch(Exception e) {
            throw e;
        }
    }
    public String outputName(int index) throws Exception {
        try {
            if(index == 0)
                return STRINGS[9];
        }catch(Exception e) {
            throw e;
        }
        return STRINGS[8];
    }
    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if(index == 0)
                return workEnsemble;
        }catch(Exception e) {
            throw e;
        }
        return null;
    }


    protected class TraceRange {
    	public int firstTrace;
    	public int lastTrace;
    	public int firstSample;
    	public int lastSample;

    	protected TraceRange() {
    		ImportSupport.getSessions();
    		firstTrace  = -9999;
    		lastTrace   = -9999;
    		firstSample = -9999;
    		lastSample  = -9999;
    		if(RefractionSession.getFlags() != null) {
    			ImportSupport.setSessions(new RefractionSession[3]);
    		}
    	}
    }
    
    protected class SegyEntry {
    	public Segy segy = null;
    	public ArrayList<TraceRange> ranges = new ArrayList<TraceRange>(); 
    }
    
	public void reloadEditorWidgetFromParams() {
	}
}
