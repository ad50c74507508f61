package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;
import com.BrasaLin.Windows.Java2D.RangeInputWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ShearPane extends JSplitPane implements ActionListener,GenericObjectListener.Listener,FrameContent,ItemListener,ChangeListener {

	protected ShearModel model;
	protected String parameterPath;
	protected ParameterTree parameters;
	protected SequenceEditorWidget sequencePanel;
	protected FileChooserWidget firstFileChooser,secondFileChooser,thirdFileChooser,openFileChooser;
	protected JTextField firstAngleField,secondAngleField;
	protected JComboBox<String> sampleCombo,stackCombo;
	protected JLabel firstTraceStatus,secondTraceStatus,thirdTraceStatus,countLabel;
	protected JLabel statusLabel;
	protected EnsembleSettingsWidget traceChart;
	protected EnsembleGraphView ensembleView;
	protected int gridWidth,gridHeight;
	protected RangeInputWidget rangeWidget;
	protected JTextField traceIndexField,sampleCountField;
	protected JSlider traceSlider;
	protected boolean suppressSliderEvents;
	protected PairPlot firstPairPlot,secondPairPlot,thirdPairPlot;
	protected JButton exportButton,browseButton;
	protected JTextField exportPathField;
	protected JProgressBar exportProgress;
	protected int selectedIndex;

	public ShearPane() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		firstAngleField=new JTextField(strings[49]);
		secondAngleField=new JTextField("");
		firstTraceStatus=new JLabel("",SwingConstants.CENTER);
		secondTraceStatus=new JLabel("",SwingConstants.CENTER);
		thirdTraceStatus=new JLabel("",SwingConstants.CENTER);
		countLabel=new JLabel("",SwingConstants.CENTER);
		statusLabel=new JLabel("",SwingConstants.CENTER);
		model=new ShearModel();
		parameterPath="";
		parameters=new ParameterTree();
		gridWidth=6;
		gridHeight=4;
		traceIndexField=new JTextField("");
		sampleCountField=new JTextField(strings[33]);
		traceSlider=new JSlider();
		suppressSliderEvents=false;
		exportPathField=new JTextField("");
		browseButton=new JButton(strings[25]);
		exportButton=new JButton(strings[57]);
		exportProgress=new JProgressBar();
		selectedIndex=1;
		try {
			parameterPath=RefractionSession.getInstance().projectPath()+strings[47];
			parameters.read(parameterPath);
			setLeftComponent(createInputTabs());
			setRightComponent(createContentPane());
			firstFileChooser.setPath(parameters.string_get(strings[30],""));
			secondFileChooser.setPath(parameters.string_get(strings[1],""));
			thirdFileChooser.setPath(parameters.string_get(strings[34],""));
			openFileChooser.setPath(parameters.string_get(strings[14],""));
			firstAngleField.setText(parameters.string_get(strings[48],strings[0]));
			secondAngleField.setText(parameters.string_get(strings[17],""));
			validateInputs();
			model.sequence.addListener(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected JComponent createContentPane() {
		try {
			JTabbedPane tabbedPane;
			tabbedPane=new JTabbedPane();
			tabbedPane.addTab(strings[38],createTraceTab());
			return tabbedPane;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected JComponent createTraceTab() {
		LinearLayoutWidget panel,horizontal;
		try {
			panel=LinearLayoutWidget.vert(0,null);
			horizontal=panel.createHorizontal(0,null,0);
			horizontal.addComponent(new JLabel(strings[4]),0);
			horizontal.addComponent(sampleCountField,2);
			horizontal.addComponent(new JLabel(strings[10]),0);
			horizontal.addComponent(traceIndexField,2);
			horizontal.addComponent(traceSlider,7);
			traceIndexField.addActionListener(this);
			sampleCountField.addActionListener(this);
			traceSlider.addChangeListener(this);
			ensembleView=new EnsembleGraphView(gridWidth);
			ensembleView.setPlotCount(gridHeight);
			ensembleView.setStacking(0,1);
			ensembleView.setSettingsWidget(traceChart);
			panel.addComponent(ensembleView,10);
			return panel;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected JComponent createInputTabs() {
		JTabbedPane tabbedPane;
		try {
			tabbedPane=new JTabbedPane();
			tabbedPane.addTab(strings[37],createFilePanel());
			sequencePanel=new SequenceEditorWidget(strings[36],EnsembleWorker_Sequence.SequenceType.Interactive);
			model.sequence=sequencePanel.getSequence();
			tabbedPane.addTab(strings[22],sequencePanel);
			tabbedPane.addTab(strings[35],createSettingsPanel());
			tabbedPane.addTab(strings[56],createComparisonPanel());
			return tabbedPane;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected JComponent createComparisonPanel() {
		LinearLayoutWidget panel;
		try {
			panel=LinearLayoutWidget.vert(0,null);
			firstPairPlot=new PairPlot();
			secondPairPlot=new PairPlot();
			thirdPairPlot=new PairPlot();
			panel.addComponent(firstPairPlot,5);
			panel.addComponent(secondPairPlot,5);
			panel.addComponent(thirdPairPlot,5);
			return panel;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected JComponent createSettingsPanel() {
		int trace;
		LinearLayoutWidget panel;
		GridLayoutWidget gridLayout;
		try {
			panel=LinearLayoutWidget.vert(0,null);
			traceChart=new EnsembleSettingsWidget(strings[19]);
			traceChart.getChangeListener().addListener(this);
			panel.addComponent(traceChart,0);
			sampleCombo=new JComboBox<String>();
			sampleCombo.addItem(strings[2]);
			for (trace=1; trace<5; trace++) sampleCombo.addItem(Integer.toString(trace));
			sampleCombo.setSelectedIndex(1);
			sampleCombo.addItemListener(this);
			stackCombo=new JComboBox<String>();
			stackCombo.addItem(strings[27]);
			for (trace=1; trace<=4; trace++) stackCombo.addItem(String.format(strings[7],Integer.valueOf(trace)));
			stackCombo.setSelectedIndex(1);
			stackCombo.addItemListener(this);
			gridLayout=new GridLayoutWidget(0,strings[8]);
			gridLayout.addSimple(1,new JLabel(strings[39]),sampleCombo);
			gridLayout.addSimple(2,new JLabel(strings[42]),stackCombo);
			panel.addComponent(gridLayout,0);
			rangeWidget=new RangeInputWidget(strings[43],strings[15]);
			rangeWidget.getChangeListener().addListener(this);
			rangeWidget.setRange(-70.0,100.0);
			panel.addComponent(rangeWidget,0);
			panel.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(panel,-2,null,true,true);
			return panel;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		int plot,selection,stack;
		try {
			selection=sampleCombo.getSelectedIndex();
			stack=stackCombo.getSelectedIndex();
			for (plot=0; plot<gridHeight; plot++) {
				ensembleView.setStacking(plot,stack);
				ensembleView.sampling=selection;
			}
			ensembleView.refresh();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent createFilePanel() {
		LinearLayoutWidget panel,horizontal;
		GridLayoutWidget gridLayout;
		try {
			panel=LinearLayoutWidget.vert(0,null);
			firstFileChooser=new FileChooserWidget(false,true,0,strings[40],this);
			secondFileChooser=new FileChooserWidget(false,true,0,strings[50],this);
			thirdFileChooser=new FileChooserWidget(false,true,0,strings[3],this);
			openFileChooser=new FileChooserWidget(false,false,0,strings[44],this);
			panel.addComponent(firstFileChooser,0);
			panel.addComponent(secondFileChooser,0);
			panel.addComponent(thirdFileChooser,0);
			panel.addComponent(openFileChooser,0);
			gridLayout=panel.createGridLayoutWidget(0,strings[18],0);
			int row=0;
			gridLayout.addSimple(row++,new JLabel(strings[28]),firstTraceStatus);
			gridLayout.addSimple(row++,new JLabel(strings[23]),secondTraceStatus);
			gridLayout.addSimple(row++,new JLabel(strings[12]),thirdTraceStatus);
			gridLayout.addSimple(row++,new JLabel(strings[21]),countLabel);
			panel.addComponent(statusLabel,0);
			statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			gridLayout=panel.createGridLayoutWidget(0,strings[58],0);
			row=0;
			gridLayout.addSimple(row++,new JLabel(strings[53]),firstAngleField);
			gridLayout.addSimple(row++,new JLabel(strings[13]),secondAngleField);
			firstAngleField.addActionListener(this);
			secondAngleField.addActionListener(this);
			LinearLayoutWidget layoutWidget;
			layoutWidget=panel.createVertical(0,strings[5],0);
			horizontal=layoutWidget.createHorizontal(0,null,0);
			horizontal.addComponent(new JLabel(strings[51]),0);
			horizontal.addComponent(exportPathField,10);
			browseButton=horizontal.createButton(strings[32],this,0);
			exportPathField.setText(strings[46]);
			horizontal=layoutWidget.createHorizontal(0,null,0);
			horizontal.addComponent(exportProgress,10);
			exportButton=horizontal.createButton(strings[55],this,0);
			panel.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(panel,-2,null,true,true);
			return panel;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getTabIndex() {
		return selectedIndex;
	}

	@Override
	public void setTabIndex(int selectedIndex) {
		this.selectedIndex=selectedIndex;
	}

	protected void validateInputs() {
		try {
			statusLabel.setText("");
			model.firstInputs.traces.clearTraces(false);
			model.secondInputs.traces.clearTraces(false);
			model.thirdInputs.traces.clearTraces(false);
			ensembleView.setEnsemble(0,model.firstInputs.traces);
			ensembleView.setEnsemble(1,model.firstInputs.traces);
			ensembleView.setEnsemble(2,model.firstInputs.traces);
			model.valid=false;
			model.firstFile.setFileName(firstFileChooser.getPath(),false);
			model.secondFile.setFileName(secondFileChooser.getPath(),false);
			model.thirdFile.setFileName(thirdFileChooser.getPath(),false);
			model.openFile.setOpenFileName(openFileChooser.getPath());
			parameters.string_put(strings[16],firstFileChooser.getPath());
			parameters.string_put(strings[31],secondFileChooser.getPath());
			parameters.string_put(strings[6],thirdFileChooser.getPath());
			parameters.string_put(strings[26],openFileChooser.getPath());
			parameters.save(parameterPath);
			if (!model.secondFile.isFileOK()) {
				secondTraceStatus.setText(strings[45]);
				secondTraceStatus.setForeground(Color.red);
			}
			else {
				secondTraceStatus.setText(Integer.toString((int)model.secondFile.traceCount())+strings[20]);
				secondTraceStatus.setForeground(Color.blue);
			}
			if (!model.thirdFile.isFileOK()) {
				thirdTraceStatus.setText(strings[11]);
				thirdTraceStatus.setForeground(Color.red);
			}
			else {
				thirdTraceStatus.setText(Integer.toString((int)model.thirdFile.traceCount())+strings[41]);
				thirdTraceStatus.setForeground(Color.blue);
			}
			if (!model.firstFile.isFileOK()) {
				firstTraceStatus.setText(strings[11]);
				firstTraceStatus.setForeground(Color.red);
			}
			else {
				firstTraceStatus.setText(Integer.toString((int)model.firstFile.traceCount())+strings[41]);
				firstTraceStatus.setForeground(Color.blue);
			}
			model.valid=(model.firstFile.isFileOK())&&(model.secondFile.isFileOK())&&(model.thirdFile.isFileOK());
			if (!model.valid) {
				statusLabel.setText(strings[54]);
				statusLabel.setForeground(Color.red);
				setInputsEnabled();
				ensembleView.reset();
				ensembleView.refresh();
				return;
			}
			model.valid=(model.firstFile.traceCount()==model.secondFile.traceCount())&&(model.firstFile.traceCount()==model.thirdFile.traceCount());
			if (!model.valid) {
				statusLabel.setText(strings[24]);
				statusLabel.setForeground(Color.red);
				setInputsEnabled();
				ensembleView.reset();
				ensembleView.refresh();
				return;
			}
			statusLabel.setText(strings[29]);
			statusLabel.setForeground(Color.blue);
			setInputsEnabled();
			traceSlider.setValue(1);
			traceSlider.setMinimum(1);
			traceSlider.setMaximum((int)model.thirdFile.traceCount());
			traceIndexField.setText("");
			recompute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void recompute() {
		double angle1Deg,angle2Deg;
		int traceIndex,sampleCount;
		try {
			ensembleView.reset();
			sampleCount=Tools_Widget.extractInteger(sampleCountField,100,10,1000);
			traceIndex=Tools_Widget.extractInteger(traceIndexField,1,1,100000000);
			angle1Deg=Tools_Widget.extractDouble(firstAngleField,90.0,-360.0,360.0);
			angle2Deg=Tools_Widget.extractDouble(secondAngleField,90.0,-360.0,360.0);
			parameters.double_put(strings[9],angle1Deg);
			parameters.double_put(strings[52],angle2Deg);
			parameters.save(parameterPath);
			model.firstAngleRad=Math.PI*angle1Deg/180.0;
			model.secondAngleRad=Math.PI*angle2Deg/180.0;
			model.apply(ensembleView,traceIndex,sampleCount);
			try {
				firstPairPlot.setTraces(model.firstInputs.traces.trace(0),model.secondInputs.traces.trace(0));
				secondPairPlot.setTraces(model.firstInputs.traces.trace(0),model.thirdInputs.traces.trace(0));
				thirdPairPlot.setTraces(model.secondInputs.traces.trace(0),model.thirdInputs.traces.trace(0));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			ensembleView.reset();
			ensembleView.refresh();
			ensembleView.refresh();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setInputsEnabled() {
		try {
			traceSlider.setEnabled(model.valid);
			traceIndexField.setEnabled(model.valid);
			sampleCountField.setEnabled(model.valid);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		int traceIndex;
		try {
			if (e.getSource()!=traceSlider) return;
			if (suppressSliderEvents) return;
			traceIndex=traceSlider.getValue();
			traceIndexField.setText(Integer.toString(traceIndex));
			recompute();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void runExport() {
		try {
			model.exportPath=exportPathField.getText();
			model.export(exportProgress);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int traceIndex;
		String fileName;
		try {
			if (e.getSource()==exportButton) {
				runExport();
				return;
			}
			if (e.getSource()==browseButton) {
				fileName=Tools_Chooser.getFileName();
				if (fileName!=null) exportPathField.setText(fileName);
			}
			if (e.getSource()==traceIndexField) {
				traceIndex=Tools_Widget.extractInteger(traceIndexField,1,1,(int)model.thirdFile.traceCount()-2);
				traceSlider.setValue(traceIndex);
				recompute();
				return;
			}
			if (e.getSource()==traceIndexField) {
				recompute();
				return;
			}
			if (e.getSource()!=sampleCountField) return;
			recompute();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void handleGenericObjectListener(Object object,Object payload) {
		boolean validFile;
		try {
			if ((object==secondFileChooser)||(object==thirdFileChooser)||(object==firstFileChooser)||(object==openFileChooser)) validFile=true;
			else validFile=false;
			if (validFile) {
				validateInputs();
				return;
			}
			if (object==model.sequence) {
				if (model.sequence.changeFlags.changed) recompute();
				return;
			}
			if (object==traceChart) {
				recompute();
				return;
			}
			if (object==rangeWidget) {
				ensembleView.setTimeRange(rangeWidget.isRangeEnabled(),rangeWidget.getMin(),rangeWidget.getMax());
				try {
					firstPairPlot.setRange(rangeWidget.getMin(),rangeWidget.getMax());
					secondPairPlot.setRange(rangeWidget.getMin(),rangeWidget.getMax());
					thirdPairPlot.setRange(rangeWidget.getMin(),rangeWidget.getMax());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final String[] strings;

	// Decodes the obfuscated string table: two blocks of length-prefixed chunks, each XOR-masked with its own key
	static {
		String[] decoded=new String[59];
		int count=0;
		String data="";
		int dataLength="".length();
		char chunkLength='\u0002';
		int position=-1;
		int key=64;
		boolean secondBlock=false;
		while (dataLength>0) {
			position++;
			char[] chars=data.substring(position,position+chunkLength).toCharArray();
			for (int index=0; index<chars.length; index++) {
				char replacement;
				switch (index%7) {
				case 0:
					replacement='R';
					break;
				case 1:
					replacement='L';
					break;
				case 2:
					replacement='I';
					break;
				case 3:
					replacement='x';
					break;
				case 4:
					replacement='Q';
					break;
				case 5:
					replacement='u';
					break;
				default:
					replacement='j';
				}
				chars[index]=(char)(chars[index]^(key^replacement));
			}
			decoded[count++]=new String(chars).intern();
			position+=chunkLength;
			if (position<dataLength) {
				chunkLength=data.charAt(position);
				continue;
			}
			if (secondBlock) break;
			data="";
			dataLength="".length();
			chunkLength='\u0006';
			position=-1;
			key=54;
			secondBlock=true;
		}
		strings=decoded;
	}
}
