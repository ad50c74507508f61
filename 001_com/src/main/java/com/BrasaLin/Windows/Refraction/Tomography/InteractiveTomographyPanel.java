/*
 * Drives an interactive refraction picking screen built on the RefractionSession singleton. A
 * basemap click loads a gather for that location into ensemble. reprocessEnsemble then runs the
 * sequence on a working copy into resultEnsemble, and applyShift may apply a linear time shift
 * before the trace view redraws. Mouse sweeps on the trace view are previewed in the offset view
 * and, when complete, written into the selected layer of the session's InteractiveProfileModel.
 * Picks can then feed eikonal or VNS model runs whose results are broadcast through Messenger.
 * Most methods catch any exception and pass it to ExceptionMonitor instead of rethrowing.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.VelocityModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveProfileLayer;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveProfileModel;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.SpacingMode;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.GridLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.RangeInputWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SweepEventHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.ForwardModelPanel;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModelTask;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Shared.TabbedPanelWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Acts as its own listener for buttons, the check box, the sweep, click and key handlers, the
 * range widgets, the slider and the sequence worker, then routes each event by comparing the
 * source against its fields.
 */
public class InteractiveTomographyPanel extends JSplitPane implements ActionListener,GenericObjectListener.Listener,IParameterWidgetListener,ApplicationFrame{	
	
	/**
	 * Holds the traces loaded at the last clicked location; reprocessing reads from it and never
	 * writes into it.
	 */
	protected Ensemble ensemble					=new Ensemble();
	/**
	 * Receives the contents of ensemble before each sequence run, so the sequence works on this
	 * object rather than on ensemble.
	 */
	protected Ensemble workingEnsemble			=new Ensemble();
	/**
	 * Output of the sequence and the ensemble shown in the trace view; it is null when ensemble is
	 * null.
	 */
	protected Ensemble resultEnsemble			=new Ensemble();
	protected JComboBox<String> windowSizeCombo	=new JComboBox<String>();
	
	protected EnsembleGraphView ensemblePanel;
	protected EnsembleSettingsWidget ensembleView;
	
	protected SequenceEditorWidget sequenceManager;
	protected EnsembleWorker_Sequence sequenceWorker;
	protected RangeInputWidget rangeWidget;
	protected RangeInputWidget upperWidget,lowerWidget;
	protected JLabel statusLabel			=new JLabel(" ",JLabel.CENTER);
	protected SweepEventHandler mouseHandler
		=new SweepEventHandler();
	/**
	 * World location of the current pick, snapped to a bin centre or CMP when one is found, plus
	 * the value interpolated there from the receiver and shot tables.
	 */
	protected double cmpX,cmpY,interpolatedValue;
	protected JCheckBox gatherCheckBox;
	protected MapPanel basemapPane=new MapPanel(false);
	protected JButton resetButton;
	
	
	/**
	 * Either may stay null if loading fails; refreshView skips null layers.
	 */
	protected PointLayer topLayer=null,bottomLayer=null;
	protected ClickEventHandler clickHandler;
	protected KeyEventHandler keyEventHandler;
	protected JTextField velocityField=new JTextField(strings[36]);
	protected JButton eikonalButton;
	protected JButton vnsButton;
	protected LinearLayoutWidget layoutWidget;
	protected TableWidget topSection,bottomSection;
	protected MapPanel offsetViewPane=new MapPanel(false);
	protected SliderWidget velocitySlider;
	/**
	 * Scratch layer that shows an unfinished sweep in the offset view; it is never stored in the
	 * profile model.
	 */
	protected InteractiveProfileLayer previewLayer=new InteractiveProfileLayer();
	protected EikonalModelTask eikonalModel;
	protected VnsModelTask vnsModel;
	/**
	 * The profile layer last drawn in the offset view, kept so the layer is only refreshed again
	 * when the selection changes or a rebuild is asked for.
	 */
	protected InteractiveProfileLayer activeLayer=null;
	
	protected float[] xSamples=new float[100];
	protected float[] ySamples=new float[100];
	private static final String[] strings;

	static{
		String[] decoded=new String[53];
		int count=decodeStrings(decoded,0,"",5,66);
		decodeStrings(decoded,count,"",6,21);
		strings=decoded;
		}

	/** Decodes length-prefixed, XOR-masked chunks of the given data into the target array. */
	private static int decodeStrings(String[] target,int count,String data,int firstLength,int key){
		// The first chunk's length is passed in; each later chunk's length is the character that
		// follows the previous chunk.
		int chunkLength=firstLength;
		// Starting at -1 makes the first increment land on index 0; each later increment steps
		// over the length character.
		int pos=-1;
		if(data.length()==0)return count;
		while(true){
			pos++;
			char[] chars=data.substring(pos,pos+chunkLength).toCharArray();
			for(int i=0;i<chars.length;i++){
				int mask;
				switch(i%7){
					case 0:
						mask=108;
						break;
					case 1:
						mask=124;
						break;
					case 2:
						mask=62;
						break;
					case 3:
						mask=99;
						break;
					case 4:
						mask=58;
						break;
					case 5:
						mask=35;
						break;
					default:
						mask=108;
						break;
					}
				chars[i]=(char)(chars[i]^(key^mask));
				}
			target[count++]=new String(chars).intern();
			pos+=chunkLength;
			if(pos>=data.length()){
				return count;
				}
			// A character is read as its numeric value, which becomes the next chunk length.
			chunkLength=data.charAt(pos);
			}
		}

	@Override
	public boolean isClosable(){
		return true;
	}
	
	@Override
	public String getTitle(){
		return strings[20];
	}
	
	@Override
	public String getSubtitle(){
		return strings[50];
	}
	
	@Override
	public String getDescription(){
		return strings[13];
	}
	
	/**
	 * The left panel must be built before the main panel, because createTracePanel hands
	 * ensembleView to the trace view, and createControlPanel creates the click and key handlers
	 * that refreshView later attaches. Overlay layers are loaded before refreshView so they can be
	 * drawn on the first pass.
	 */
	public InteractiveTomographyPanel(){
		super(JSplitPane.HORIZONTAL_SPLIT);
		try{
			previewLayer.active=false;

			RefractionSession.getInstance();
			setLeftComponent(createLeftPanel());
			setRightComponent(createMainPanel());
			loadOverlayLayers();
			refreshView();
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}
	
	public void refreshSessionWindow(){
		try{
			RefractionSession session=RefractionSession.getInstance();
			session.getWindowManager().refreshWindow
				((session.getProjectName()));
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}
	
	/**
	 * Builds the basemap tab: the gather check box, the reduction velocity field, the model
	 * buttons, the window size combo and the basemap with its reset button. It also creates the
	 * click and key handlers that refreshView installs on the basemap canvas.
	 */
	protected JComponent createControlPanel(){
		try{
			LinearLayoutWidget layout=new LinearLayoutWidget
				(LinearLayoutWidget.Direction.Vertical,0,null);
			gatherCheckBox=new JCheckBox(strings[33]);
			{
				// The gather check box only becomes usable in 3D sessions whose gather manager
				// reports valid; in 2D it stays off and disabled, so handleClick never takes the
				// sparse CMP path there.
				if(RefractionSession.getInstance().is3D()){
					LinearLayoutWidget gatherLayout=layout.createVertical(3,strings[29],0);
					gatherLayout.addComponent(gatherCheckBox,0);
					gatherLayout.createLabel(strings[27],0,0);
					SparseCmpGatherManager cmp=RefractionSession.getInstance().getGatherManager();
					gatherCheckBox.setSelected(cmp.valid());
					gatherCheckBox.setEnabled(cmp.valid());
					gatherCheckBox.addActionListener(this);
					}
				else{
					gatherCheckBox.setSelected(false);
					gatherCheckBox.setEnabled(false);
					}
				}
			eikonalButton
				=new JButton(strings[17]);
			eikonalButton.addActionListener(this);
			vnsButton=new JButton(strings[32]);
			vnsButton.addActionListener(this);
			velocityField.addActionListener(this);
			
			GridLayoutWidget grid=layout.createGridLayoutWidget
				(0,strings[35],0);
			grid.addSimple(0,new JLabel(strings[14]),velocityField);
			grid.addSimple(1,new JLabel(" "),eikonalButton);
			grid.addSimple(2,new JLabel(" "),vnsButton);

			LinearLayoutWidget comboLayout=layout.createLinearLayoutWidget
				(LinearLayoutWidget.Direction.Horizontal,0,strings[7],0);
			// Index 0 holds a fixed entry, and indices 1 to 10 hold odd window sizes: i=1 gives 3
			// and i=10 gives 21. The selected index, not the size, is later passed to the binning
			// calls.
			windowSizeCombo.addItem(strings[0]);
			{
				if(RefractionSession.getInstance().is3D()){
					{for(int i=1;i<11;i++){
						int ii=2*i+1;
						String label=String.format(strings[41],ii,ii);
						windowSizeCombo.addItem(label);
						}}
					}
				else{
					{for(int i=1;i<11;i++){
						int ii=2*i+1;
						String label=String.format(strings[19],ii);
						windowSizeCombo.addItem(label);
						}}
					}
				}
			// Starts at index 1, the smallest sized window (3, or 3 by 3 in 3D).
			windowSizeCombo.setSelectedIndex(1);
			comboLayout.addComponent(windowSizeCombo,10);
			layout.createLabel(strings[46],2,0);
			layout.createLabel(strings[8],2,0);
			basemapPane.setAxesVisible(false,false);
			basemapPane.setControlsVisible(true);
			layout.addComponent(basemapPane,10);
			LinearLayoutWidget buttonRow=layout.createLinearLayoutWidget
				(LinearLayoutWidget.Direction.Horizontal,0,null,0);
			resetButton=buttonRow.createButton(strings[28],this,0);
			buttonRow.addStretch(10);
			clickHandler=new ClickEventHandler(1);
			clickHandler.addListener(this);
			keyEventHandler=new KeyEventHandler();
			keyEventHandler.addListener(this);
			return layout;
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			return null;
			}
		}
	
	/**
	 * Creates the sequence editor and its worker, and this panel listens for sequence changes.
	 * ensembleView is created here before the trace view needs it. The three tabs are the control
	 * panel, the sequence editor and the display settings.
	 */
	protected JComponent createLeftPanel(){
		try{
			sequenceManager=new SequenceEditorWidget
				(strings[3],EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker=sequenceManager.getSequence();
			sequenceWorker.addListener(this);
			LinearLayoutWidget layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			ensembleView=new EnsembleSettingsWidget(null);
			ensembleView.setColorFlags(false,true);
			ensembleView.setOptionFlag(true);
			ensembleView.selectSecondRadio();
			layout.addComponent(ensembleView,0);
			layout.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(layout,-2,null,true);
			TabbedPanelWidget tabs=new TabbedPanelWidget();
			tabs.addTab(ButtonDirection.Basemap,createControlPanel(),strings[40]);
			tabs.addTab(ButtonDirection.Sequence,sequenceManager,strings[34]);
			tabs.addTab(ButtonDirection.Wiggle,layout,strings[30]);
			return tabs;
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			return null;
			}
		}
	
	/**
	 * Builds the trace view with a time range widget and the shift velocity slider above it. The
	 * trace view spaces traces by a header value, shares the settings widget built in
	 * createLeftPanel, and sends mouse sweeps to mouseHandler, whose events come back to
	 * handleGenericObjectListener.
	 */
	protected JComponent createTracePanel(){
		try{
			LinearLayoutWidget layout=LinearLayoutWidget.vert(0,null);
			LinearLayoutWidget row=layout.createHorizontal(0,null,0);
			rangeWidget=new RangeInputWidget(strings[24],strings[2]);
			rangeWidget.getChangeListener().addListener(this);
			row.addComponent(rangeWidget,2);
			velocitySlider=new SliderWidget(this,strings[49],strings[52],0,3000.0,1000.0,22000.0);
			row.addComponent(velocitySlider,3);

			ensemblePanel=new EnsembleGraphView(1);
			ensemblePanel.setLocation(0,0);
			ensemblePanel.displayMode=0;
			ensemblePanel.setSpacingMode(SpacingMode.TraceHeader);
			ensemblePanel.setSpacingHeader(strings[10],strings[44]);
			ensemblePanel.setSettingsWidget(ensembleView);
			layout.addComponent(statusLabel,0);
			layout.addComponent(ensemblePanel,10);
			ensemblePanel.initialize();
			ensemblePanel.addEventHandler(0,mouseHandler);
			mouseHandler.addListener(this);
			return layout;
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			return null;
			}
		}
	
	/**
	 * The lower and upper widgets set the secondary and primary ranges of the offset view's
	 * transform; handleGenericObjectListener applies each change and redraws.
	 */
	protected JComponent createOffsetPanel(){
		try{
			LinearLayoutWidget layout=LinearLayoutWidget.vert(0,null);
			LinearLayoutWidget row=layout.createHorizontal(0,null,0);
			lowerWidget=new RangeInputWidget(strings[45],strings[39]);
			lowerWidget.getChangeListener().addListener(this);
			row.addComponent(lowerWidget,2);
			upperWidget=new RangeInputWidget(strings[4],strings[39]);
			upperWidget.getChangeListener().addListener(this);
			row.addComponent(upperWidget,2);
			offsetViewPane.setControlsVisible(false);
			layout.addComponent(offsetViewPane,10);
			return layout;
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			return null;
			}
		}
	
	protected JComponent createMainPanel(){
		try{
			JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			split.setLeftComponent(createTracePanel());
			split.setRightComponent(createOffsetPanel());
			return split;
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			return null;
			}
		}

	/**
	 * Copies the slider's check state and velocity into mouseHandler and into the selected profile
	 * layer, so new sweeps and the stored layer use the same shift. It then reprocesses without
	 * rebuilding the trace display.
	 */
	public void handleParameterWidgetChanged(Object source){
		try{		
			if(source==velocitySlider){
				mouseHandler.shiftEnabled=velocitySlider.isCheckSelected();
				mouseHandler.shiftVelocity=velocitySlider.getDoubleValue(); 
				InteractiveProfileModel model=RefractionSession.getInstance().getProfileModel();
				
				if (model.getSelected() != null) {
					model.getSelected().shiftEnabled = velocitySlider.isCheckSelected();
					model.getSelected().shiftVelocity = velocitySlider.getDoubleValue();
				}
				
				reprocessEnsemble(false);
				}
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Reads two point layers through RefractionUtils; a failure leaves the fields as they were and
	 * is only recorded.
	 */
	protected void loadOverlayLayers(){
		try{
			topLayer=RefractionUtils.loadLayer(strings[37],strings[47]);
			bottomLayer=RefractionUtils.loadLayer(strings[43],strings[47]);
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Rebuilds the basemap from scratch each time: clears the layers, then adds the overlays, the
	 * sparse CMP layer (only when the check box is on and the manager has entries) and the profile
	 * model. The view is reset and the click and key handlers are added again after the canvas is
	 * cleared.
	 */
	protected void refreshView(){
		try{
			PlotCanvas canvas=basemapPane.getCanvas();
			{
				canvas.clearLayers();
				canvas.resetView();
				{
					if(topLayer!=null){
						canvas.addLayer(topLayer,-9999);
						}
					}
				{
					if(bottomLayer!=null){
						canvas.addLayer(bottomLayer,-9999);
						}
					}
				{
					// The null check covers calls made before createControlPanel has created the
					// check box.
					if(gatherCheckBox!=null?gatherCheckBox.isSelected():false){
						SparseCmpGatherManager cmp=RefractionSession.getInstance().getGatherManager();
						
						{
							if(cmp.size()>0){
								SparseCmpPaintable cmpLayer=new SparseCmpPaintable(cmp);
								canvas.addLayer(cmpLayer,-9999);
								}
							}
						}
					}
				InteractiveProfileModel profileModel=RefractionSession.getInstance().getProfileModel();
				canvas.addLayer(profileModel,-9999);
				canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
				canvas.redraw();
				canvas.resetView();
				canvas.resetView();
				canvas.addHandler(clickHandler);
				canvas.addHandler(keyEventHandler);
				}
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}
	
	/**
	 * Needs at least one valid profile layer; otherwise an error dialog is shown and nothing runs.
	 * Layers are recomputed before each run. The task is created on the first call and reused
	 * afterwards, and only a successful run opens the model view and broadcasts
	 * EikonalModelChanged with the result.
	 */
	public void runEikonalModel(){
		try{
			InteractiveProfileModel profileModel=RefractionSession.getInstance().getProfileModel();
			{ int n=profileModel.countValid();
				if(n<1){
					JOptionPane.showMessageDialog(null,strings[48],(""),JOptionPane.ERROR_MESSAGE);
					return;
					}
				}
			{
			profileModel.recomputeAll();
			{
				if(eikonalModel==null){
					eikonalModel=new EikonalModelTask(EikonalModelTask.Kind.Eikonal3D,EikonalModelTask.Source.InteractivePicks);
					}
				}
			}
			eikonalModel.run();
			{
				if(!eikonalModel.succeeded){
					return;
					}
				}
			SharedApplicationData.singleton().getComponentManager().showComponent
				((ModelListener.class.getName()),(strings[1]),(strings[42]),true);
			Messenger.broadcast(Messenger.Message.EikonalModelChanged,this,eikonalModel.getResult());
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}
	
	/**
	 * Same flow as runEikonalModel, but with a VnsModelTask in interactive-pick mode; success
	 * opens the forward model panel and broadcasts TomoVNSModelChanged.
	 */
	public void runVnsModel(){
		try{
			InteractiveProfileModel profileModel=RefractionSession.getInstance().getProfileModel();
			{ int n=profileModel.countValid();
				if(n<1){
					JOptionPane.showMessageDialog(null,strings[6],(""),JOptionPane.ERROR_MESSAGE);
					return;
					}
				}
			{
				profileModel.recomputeAll();
				{
					if(vnsModel==null){
						vnsModel=new VnsModelTask(VnsModelTask.Mode.InteractivePicks);
						}
					}
				}
			vnsModel.run();
			{
				if(!vnsModel.succeeded){
					return;
					}
				}
			SharedApplicationData.singleton().getComponentManager().showComponent
				(ForwardModelPanel.class.getName(),(strings[25]),(strings[21]),true);
			Messenger.broadcast(Messenger.Message.TomoVNSModelChanged,this,vnsModel.getResult());
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Events are tested one source after another without else. The velocity field returns at once,
	 * while the other buttons fall through to the final test; only the gather check box reaches
	 * the closing refreshView.
	 */
	@Override
	public void actionPerformed(ActionEvent event){
		try{
			if(event.getSource()==velocityField){
				reprocessEnsemble(true);
				
				return;
				}
			if(event.getSource()==vnsButton){
				runVnsModel();
				}
			if(event.getSource()==eikonalButton){
				runEikonalModel();
				}
			// Reset clears every pick and the loaded traces, then redraws both the trace view and
			// the basemap.
			if(event.getSource()==resetButton){
				InteractiveProfileModel profileModel=RefractionSession.getInstance().getProfileModel();
				profileModel.reset();
				ensemble.clearTraces(true);
				reprocessEnsemble(true);
				refreshView();
				}
			if(event.getSource()!=gatherCheckBox){
				return;
				}
			refreshView();
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Uses the velocity field for linear reduction; Tools_Widget.extractDouble is given 2000.0 and
	 * the bounds 100.0 and 22000.0. The view is refreshed once after resultEnsemble is set, and
	 * again after the selected profile layer is refreshed, updated and added at depth 1000 over
	 * the traces.
	 */
	public void updateEnsembleDisplay(){
		try{
			double velocity=Tools_Widget.extractDouble
				(velocityField,2000.0,100.0,22000.0);
			ensemblePanel.setReduction(true,0.0,velocity);
			ensemblePanel.setEnsemble(0,resultEnsemble);
			ensemblePanel.setAxisRanges(0,true,0.0,0.0,true,0.0,0.0);
			ensemblePanel.refresh();
			InteractiveProfileModel profileModel=RefractionSession.getInstance().getProfileModel();
			{
				if(profileModel.getSelected()!=null){
					profileModel.getSelected().refresh();
					profileModel.getSelected().update();
					ensemblePanel.addPaintable(0,profileModel.getSelected(),1000);
					}
				}
			ensemblePanel.refresh();
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * With useWorker true the trace view is rebuilt through updateEnsembleDisplay; with false only
	 * the existing panel is refreshed, which the slider and sequence change paths use.
	 */
	protected void reprocessEnsemble(boolean useWorker){
		try{
			{
				if(ensemble==null){
					resultEnsemble=null;
					}
				else{
					// The sequence runs on workingEnsemble, which is filled from ensemble each
					// time, so ensemble keeps the loaded traces for the next reprocess.
					ensemble.copyToOtherEnsemble(workingEnsemble);
					resultEnsemble=sequenceWorker.work(workingEnsemble);
					}
				}
			applyShift();
			if(useWorker){
				updateEnsembleDisplay();
				}
			else{
				ensemblePanel.refresh();
				}
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}
	
	/**
	 * Runs only when the result has the offset header entry and the slider's check box is on. Each
	 * trace's first sample coordinate moves earlier by 1000*offset/velocity: an offset of 1500 at
	 * 3000 gives 500. Only offsetIndex is used by the loop; the source and receiver indices are
	 * looked up but not read.
	 */
	protected void applyShift(){
		try{
			if(resultEnsemble!=null){
				EnsembleHeaderDictionary dictionary=resultEnsemble.dictionary();
				{
					if(dictionary.containsEntry(strings[11],strings[51])){
						EnsembleHeaderDictionary dictionary1=resultEnsemble.dictionary();
						int offsetIndex=dictionary1.getEntryIndex
							(strings[11],strings[51]);
						int sourceIndexIndex=resultEnsemble.dictionary().getEntryIndex
							(strings[5],strings[38]);
						int sourceXIndex=resultEnsemble.dictionary().getEntryIndex
							(strings[5],strings[9]);
						int sourceYIndex=resultEnsemble.dictionary().getEntryIndex
							(strings[5],strings[47]);
						int receiverIndexIndex=resultEnsemble.dictionary().getEntryIndex
							(strings[15],strings[38]);
						int receiverXIndex=resultEnsemble.dictionary().getEntryIndex
							(strings[15],strings[9]);
						int receiverYIndex=resultEnsemble.dictionary().getEntryIndex
							(strings[15],strings[47]);
						{
							if(velocitySlider.isCheckSelected()){
								double velocity=velocitySlider.getDoubleValue();
								{for(int tIndex=0;tIndex<resultEnsemble.traceCount();tIndex++){
									FloatArrayWrapper data=resultEnsemble.trace(tIndex).data();
									double offset=resultEnsemble.trace(tIndex).header().getDouble(offsetIndex);
									float shift=(float)((1000.0*offset/velocity));
									{
										data.addShiftToFirstSampleCoord(0-shift);
										}
									}}
								}
							}
						}
					}
				}
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Redraws the offset view as a grid at depth 2000, the selected layer at 2001 drawn in red
	 * once it is valid, and, when showPreview is set, the sweep preview at 2000. The selected
	 * layer is refreshed only when rebuild is true or the selection has changed since the last
	 * call.
	 */
	public void updateOffsetView(boolean showPreview,boolean rebuild){
		try{
			InteractiveProfileModel profileModel=RefractionSession.getInstance().getProfileModel();
			PlotCanvas canvas=offsetViewPane.getCanvas();
			offsetViewPane.setXAxisLabel((strings[16]));
			offsetViewPane.setYAxisLabel(strings[26]);
			GridLayer grid=new GridLayer();
			{
				grid.drawVertical=true;
				grid.drawHorizontal=true;
				canvas.clearLayers();
				canvas.addLayer(grid,2000);
				{
					if(rebuild||activeLayer!=profileModel.getSelected()){
						{
							activeLayer=profileModel.getSelected();
							{
								if(activeLayer!=null){
									activeLayer.refresh();
									{
										if(activeLayer.isValid()){
											activeLayer.color=Color.RED;
											activeLayer.update();
											}
										}
									}
								}
							}
						}
					}
				{
					if(activeLayer!=null){
						canvas.addLayer(activeLayer,2001);
						}
					}
				{
					if(showPreview){
						// The sweep is written into the scratch previewLayer here, not into the
						// model; the second argument is true here and false when a finished sweep
						// is committed.
						mouseHandler.apply(previewLayer,true);
						previewLayer.refresh();
						{
							if(previewLayer.isValid()){
								canvas.addLayer(previewLayer,2000);
								}
							}
						}
					}
				canvas.getViewTransform().setMode(ViewTransform.Mode.Inverted);
				canvas.redraw();
				}
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Dispatches by source. The mouse handler updates the status line and preview while a sweep is
	 * in progress and commits it once completed. The range widgets adjust view ranges, the
	 * sequence worker triggers a reprocess, the R key removes the nearest pick, and the click
	 * handler loads a new location.
	 */
	public void handleGenericObjectListener(Object source,Object data){
		try{
			InteractiveProfileModel profileModel=RefractionSession.getInstance().getProfileModel();
			{
				if(source==mouseHandler){
					statusLabel.setText(" ");
					{
						if(mouseHandler.inProgress){
							{
								if(mouseHandler.isValid()){
									statusLabel.setForeground(Color.blue);
									String countText=String.format(strings[23],(int)(mouseHandler.getValue()));
									statusLabel.setText(countText);
									}
								else{
									statusLabel.setForeground(Color.red);
									statusLabel.setText(mouseHandler.getMessage());
									}
								}
							updateOffsetView(true,false);
							}
						}
					{
						// A finished sweep is applied to the selected layer and the handler is
						// reset before the model is updated, so the next sweep starts empty; with
						// no selected layer the sweep is not applied or reset.
						if(mouseHandler.completed){
							{
								if(profileModel.getSelected()!=null){
									mouseHandler.apply(profileModel.getSelected(),false);
									mouseHandler.reset();
									profileModel.updateSelected();
									}
								}
							updateOffsetView(false,true);
							updateEnsembleDisplay();
							}
						}
					}
				}
			{
				if(source==lowerWidget){
					offsetViewPane.getCanvas().getViewTransform().setSecondaryRange(lowerWidget.getMin(),
							lowerWidget.getMax(),lowerWidget.isRangeEnabled());
					offsetViewPane.getCanvas().redraw();
					return;
					}
				}
			{
				if(source==upperWidget){
					offsetViewPane.getCanvas().getViewTransform().setPrimaryRange(upperWidget.getMin(),
							upperWidget.getMax(),upperWidget.isRangeEnabled());
					offsetViewPane.getCanvas().redraw();
					return;
					}
				}
			{
				if(source==rangeWidget){
					ensemblePanel.setRange(rangeWidget.getMin(),rangeWidget.getMax(),rangeWidget.isRangeEnabled());
					return;
					}
				}
			{
				// Only reprocesses when the worker's change flags report a change.
				if(source==sequenceWorker){
					{
						if(sequenceWorker.changeFlags.changed){
							reprocessEnsemble(false);
							}
						}
					return;
					}
				}
			{
				if(source==keyEventHandler){
					{
						// keyCode 82 matches KeyEvent.VK_R. After removing a pick, the loaded
						// traces are cleared and both views are redrawn.
						if(keyEventHandler.keyCode==82){
							// "R" key pressed
							profileModel.removeNearest(keyEventHandler.pixelX,keyEventHandler.pixelY);
							ensemble.clearTraces(true);
							reprocessEnsemble(true);
							refreshView();
							basemapPane.getCanvas().repaint();
							}
						}
					return;
					}
				}
			{
				if(source==clickHandler){
					handleClick();
					}
				}
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Picks one of three loaders. In 2D the nearest bin of the velocity model is used; in 3D
	 * without the check box the grid gives an inline and crossline; with the check box the nearest
	 * sparse CMP is used. Each loader fills ensemble. The pick is then selected or added at cmpX,
	 * cmpY with the interpolated value, and the traces are reprocessed.
	 */
	public void handleClick(){
		try{
			cmpX=clickHandler.worldX;
			cmpY=clickHandler.worldY;
			{
				// Evaluates to true only when the check box is off and the session is 2D.
				if(gatherCheckBox.isSelected()?false:!RefractionSession.getInstance().is3D()){
					VelocityModel velocityModel=RefractionSession.getInstance().getVelocityModel();
					int traceIndex=velocityModel.nearestBin
						(clickHandler.worldX,clickHandler.worldY);
					int windowIndex=windowSizeCombo.getSelectedIndex();
					// A negative index means no bin was found, so the click position is kept, but
					// the negative index is still passed on to ensemble_Bin2D.
					if(traceIndex>=0){
						cmpX=velocityModel.binX(traceIndex);
						cmpY=velocityModel.binY(traceIndex);
						}
					ensemble.clearTraces(false);
					RefractionSession.getInstance().ensemble_Bin2D
						(ensemble,traceIndex,windowIndex,true);
					}
				else{
					{
						if(!gatherCheckBox.isSelected()){
							Grid3D_Conversion grid
								=RefractionSession.getInstance().getGrid3D();
							grid.setWorldLocation
								(clickHandler.worldX,clickHandler.worldY);
							int selectedIndex=windowSizeCombo.getSelectedIndex();
							ensemble.clearTraces(false);
							RefractionSession.getInstance().ensemble_Bin3D
								(ensemble,grid.inlineNumber,grid.crosslineNumber,selectedIndex,true);
							}
						else{
							SparseCmpGatherManager cmp=RefractionSession.getInstance().getGatherManager();
							cmp.selectNearestCMP(clickHandler.worldX,clickHandler.worldY,ensemble);
							cmpX=cmp.currentCmpX;
							cmpY=cmp.currentCmpY;
							// The sparse CMP path prepares and processes the ensemble through the
							// session itself; the binning paths pass true to their own loaders.
							RefractionSession.getInstance().prepareEnsemble(ensemble,true,true);
							RefractionSession.getInstance().processEnsemble(ensemble);
							}
						}
					}
				}
			InteractiveProfileModel profileModel=RefractionSession.getInstance().getProfileModel();

			double spacing=50;
			{
				if(RefractionSession.getInstance().units_feet()){
					spacing=50;
					}
				}

			{
			{
			// A selected layer gets the slider's current shift settings at once, so it matches
			// what applyShift does to the traces.
			interpolatedValue=interpolateValue(cmpX,cmpY);
			profileModel.selectOrAdd(cmpX,cmpY,interpolatedValue,spacing);
			{
				if(profileModel.getSelected()!=null){
					profileModel.getSelected().shiftEnabled = velocitySlider.isCheckSelected();
					profileModel.getSelected().shiftVelocity = velocitySlider.getDoubleValue();
				}
			}
			}
			}
			reprocessEnsemble(true);
			PlotCanvas canvas=basemapPane.getCanvas();
			canvas.redraw();
			canvas.repaint();
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		}
	
	/**
	 * Blends the value column of every row that is not hidden, taking receiver rows on pass 1 and
	 * shot rows on pass 2. d holds the squared distance, so each weight is 1/(1+distance^4): rows
	 * 1 and 2 units away weigh 1/2 and 1/17. Any exception makes the result 0.0.
	 */
	protected double interpolateValue(double x,double y){
		try{
			// Starting the weight at 1e-50 keeps the division finite when no row is used, and the
			// result is then 0.
			double sum=0,weight=1e-50;
			{for(int pass=1;pass<=2;pass++){
				Table_Abstract table=RefractionSession.getInstance().receiverTable();
				{
					if(pass==2){
						table=RefractionSession.getInstance().shotTable();
						}
					}
				int xIndex=table.column_indexOfColumn((strings[22]));
				int yIndex=table.column_indexOfColumn((strings[12]));
				int vIndex=table.column_indexOfColumn((strings[18]));
				int hIndex=table.column_indexOfColumn((strings[31]));
				{for(int i=0;i<table.row_count();i++){
					boolean isHidden=table.getBool(i,hIndex);
					{
						if(!isHidden){
							double d,dx=x-table.getDouble(i,xIndex),dy=y-table.getDouble(i,yIndex);
							d=dx*dx+dy*dy;
							double value=table.getDouble(i,vIndex);
							double w=1.0/(1.0+(d*d));
							sum+=w*value;
							weight+=w;
							}
						}
					}}
				}}
			double result= sum/weight;
			return result;
			}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			}
		return 0.0;
		}

}
