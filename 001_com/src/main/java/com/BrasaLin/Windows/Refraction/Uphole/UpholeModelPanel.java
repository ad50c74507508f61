/*
 * Builds a two-tab Swing panel for an uphole velocity model: a model tab with a combo of table
 * names, three buttons, shot and receiver status labels and a database table view, and a profile
 * tab with a zoomable control plot beside a two-page viewer. A PointerState on the control plot
 * reports changes through handleGenericObjectListener, and while it drags, updateProfile samples
 * grid elevations along the pointer's start–end line into a ProfileData and paints coloured
 * velocity cells. Choosing a combo entry saves the pointer box into UpholeSettings, replaces the
 * session's UpholeData and calls restoreModel, which reloads the table, grid and plot and then
 * puts the box back. Shared state lives in the RefractionSession singleton and in a static mode
 * flag that every loop-heavy method reads once on entry.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Uphole.ColumnConfig;
import com.BrasaLin.Refraction.Uphole.UpholeData;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.JDBC.DatabaseTabs;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PageViewer;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.OverlaySettings;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PlotType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Shared.Notifier;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the listener for its own buttons, the combo and pointer notifications
 * (GenericObjectListener), messenger broadcasts, notifier tokens and change events; the
 * ApplicationFrame texts come from fixed indices of the static strings table.
 */
public class UpholeModelPanel extends JTabbedPane
implements ActionListener,
GenericObjectListener.Listener,
ItemListener,
Messenger.Listener,
Notifier.Listener,
ApplicationFrame,
ChangeListener

{

	/**
	 * Static, so every instance shares it; reloadModelList reads its table names to fill the model
	 * combo.
	 */
	protected static DatabaseConnection jdbcConnection;

	/**
	 * Rebuilt by each refreshUpholeTable call, which also makes it the right side of topSplit.
	 */
	protected  DatabaseTabs upholeTable;
	protected  ControlPanel controlPanel;

	/**
	 * topSplit is the model tab and verticalSplit the profile tab; stateChanged identifies the
	 * profile tab by comparing the event source with verticalSplit.
	 */
	JSplitPane topSplit, verticalSplit;

	/**
	 * Taken from the session in loadGridData and refilled there; ProfileData.sampleRay
	 * interpolates each sample's elevation from it.
	 */
	protected Guard gridModel;
	/**
	 * Built with two pages; updateProfile puts the profile on page 0 and a null layer on page 1.
	 */
	protected PageViewer plotPanel;
	/**
	 * Its listener sends selections to handleGenericObjectListener, which calls saveCurrentModel.
	 */
	protected ComboStringListWrapper modelCombo = new ComboStringListWrapper();
	protected JButton runButton, wizardButton;
	protected JButton analysisButton;
	protected JLabel shotStatusLabel = new JLabel(" "), recStatusLabel = new JLabel(" ");
	/**
	 * Null until the first saveCurrentModel; while it is null restoreModel redraws but does not
	 * reapply a pointer box.
	 */
	protected UpholeSettings savedSettings;

	/**
	 * Created lazily by updateProfile; saveCurrentModel and restoreModel set it back to null so
	 * the next update rebuilds it with the current uphole's depth.
	 */
	protected ProfileData profileData;


	/**
	 * Holds the pointer's start/end points and its min/max box; configurePlot adds it as a handler
	 * on the control canvas.
	 */
	protected PointerState upholeModel = new PointerState();


	@Override
	public String getTitle() {
		return strings[13];
	}

	@Override
	public String getSubtitle() {
		return strings[23];
	}

	@Override
	public String getDescription() {
		return strings[18];
	}
	@Override
	public boolean isClosable() {
		return true;
	}

	/**
	 * Listeners are registered first, then both tabs are built; any exception is handed to
	 * ExceptionMonitor, so a partly built panel can remain.
	 */
	public UpholeModelPanel(){

		try{

			// Registering before the tabs are built lets the pointer that createProfileSplit
			// attaches report to this panel from its first event.
			upholeModel.addListener(this);
			Messenger.singleton().addListener(this);

			// the model tab (table and wizard) and the profile tab
			topSplit=createModelSplit();
			add(topSplit);
			verticalSplit=createProfileSplit();
			add(verticalSplit);

		}catch(Exception ex){ExceptionMonitor.add(ex);}

	}



	/**
	 * Puts the model controls on the left and a DatabaseTabs view on the right; returns null if
	 * anything throws, and the constructor adds that result as the tab.
	 */
	protected JSplitPane createModelSplit(){
		// The static mode is copied once, so a setMode call during this method does not change its
		// branches.
		final int THREAD_SWITCH=getMode();

		try{

			JSplitPane base=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			// With no uphole in the session and the mode at 0, the right side is an empty table
			// for the Uphole context.
			if (RefractionSession.getInstance().getUphole() == null){
				upholeTable=DatabaseTabs.createEmpty(RefractionContext.Uphole);
				if(THREAD_SWITCH != 0) {
					upholeTable=new DatabaseTabs(RefractionSession.getInstance().getUphole().getConnection(), RefractionSession.getInstance().getUphole().getDatabaseName(), RefractionContext.Uphole);
				}
			}
			else {
				// Otherwise the table view is opened on the uphole's connection and database name.
				upholeTable=new DatabaseTabs(RefractionSession.getInstance().getUphole().getConnection(), RefractionSession.getInstance().getUphole().getDatabaseName(), RefractionContext.Uphole);
			}


			LinearLayoutWidget left=LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget modelRow=left.createHorizontal(0, strings[14], 0);
			modelRow.addComponent(modelCombo,10);
			// Combo selections reach handleGenericObjectListener through this registration.
			modelCombo.listener().addListener(this);

			// All three buttons share this panel as their ActionListener; actionPerformed tells
			// them apart by event source.
			runButton=modelRow.createButton(strings[16],this,0);
			wizardButton=modelRow.createButton(strings[17],this,0);
			analysisButton=modelRow.createButton("Uphole analysis...",this,0);


			// Status grid; the row counter places the shot label on row 0 and the receiver label
			// on row 1.
			GridLayoutWidget grid=left.createGridLayoutWidget(0, strings[15], 0);
			int row=0;

			grid.addSimple(row++, new JLabel(strings[7]), shotStatusLabel);
			grid.addSimple(row++, new JLabel(strings[1]), recStatusLabel);


			base.setLeftComponent(left);
			base.setRightComponent(upholeTable);

			// The uphole's connection is disconnected only after the DatabaseTabs has been
			// constructed from it; both paths then return the same split.
			if (RefractionSession.getInstance().getUphole() == null){
				return base;
			}
			else{
				if(RefractionSession.getInstance().getUphole().getConnection() != null) {
					RefractionSession.getInstance().getUphole().getConnection().disconnect();
				}
			}

			return base;

		}catch(Exception ex){ExceptionMonitor.add(ex);}
		return null;

	}

	/**
	 * Puts the ControlPanel on the left and a two-page PageViewer on the right, then attaches the
	 * pointer handler; returns null if anything throws.
	 */
	protected JSplitPane createProfileSplit(){
		try{

			JSplitPane base=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			controlPanel=new ControlPanel(true);
			base.setLeftComponent(controlPanel);
			controlPanel.addStretch(10);
			// Keeps the control plot at least 300 by 300 when the split divider is moved.
			controlPanel.setMinimumSize(new Dimension(300,300));


			plotPanel=new PageViewer(2);
			base.setRightComponent(plotPanel);

			// Must follow the ControlPanel construction, because configurePlot works on
			// controlPanel.plot.
			configurePlot();

			return base;

		}catch(Exception ex){ExceptionMonitor.add(ex);}
		return null;
	}



	/**
	 * Chooses the table view with the same rules as createModelSplit but swaps it into the
	 * existing topSplit, so topSplit must already exist; it then rebuilds the elevation grid.
	 */
	protected void refreshUpholeTable() {
		final int THREAD_SWITCH=getMode();
		try{
			if (RefractionSession.getInstance().getUphole() == null){
				upholeTable=DatabaseTabs.createEmpty(RefractionContext.Uphole);
				if(THREAD_SWITCH != 0) {
					upholeTable=new DatabaseTabs(RefractionSession.getInstance().getUphole().getConnection(), RefractionSession.getInstance().getUphole().getDatabaseName(), RefractionContext.Uphole);
				}
			}
			else {
				upholeTable=new DatabaseTabs(RefractionSession.getInstance().getUphole().getConnection(), RefractionSession.getInstance().getUphole().getDatabaseName(), RefractionContext.Uphole);
			}


			// Replacing the right component makes the tab show the new table view.
			topSplit.setRightComponent(upholeTable);

			if (RefractionSession.getInstance().getUphole() == null){
			}
			else{
				if(RefractionSession.getInstance().getUphole().getConnection() != null) {
					RefractionSession.getInstance().getUphole().getConnection().disconnect();
				}
			}

			// Each table refresh also refills the Guard grid from the shot and receiver tables, so
			// profile elevations follow the current session.
			loadGridData();

		}catch(Exception ex){ExceptionMonitor.add(ex);}

	}

	/**
	 * Makes sure a named subdirectory of the project path is handled, then replaces the combo
	 * entries with the table names from the shared connection.
	 */
	protected void reloadModelList(){
		try{

			String base=RefractionSession.getInstance().projectPath();

			Tools_FileSystem.confirmSubDirectoryExists(base,strings[20]);

			ArrayList<String> names=jdbcConnection.getTableNames();
			modelCombo.setStringArray(names);


		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	/**
	 * Resets the control plot's view, enables its event handlers and adds the pointer handler;
	 * failures here are printed instead of going to ExceptionMonitor.
	 */
	protected void configurePlot(){
		try{

			controlPanel.plot.getCanvas().resetView();
			controlPanel.plot.getCanvas().enableEventHandlers();
			controlPanel.plot.getCanvas().addHandler(upholeModel);


		}catch(Exception ex){ex.printStackTrace();}
	}
	/**
	 * Clears the viewer pages first, so with no uphole the viewer is left empty; otherwise it
	 * rebuilds the profile from the pointer box and shows it on page 0.
	 */
	protected void updateProfile(){
		try{

			plotPanel.clearPages();
			if(RefractionSession.getInstance().getUphole() == null) {
				return;
			}


			final double minOffset=upholeModel.minX;
			final double maxOffset=upholeModel.maxX;
			final double minElevation=upholeModel.minY;
			final double maxElevation=upholeModel.maxY;


			if(profileData == null){
				System.out.println(strings[0]);
				// A new profile uses a layer spacing of 0.5, so an uphole 10 deep gives 10/0.5+1 =
				// 21 layers.
				profileData=new ProfileData(0.5f);
			}


			// A zero in any of the four bounds counts as no box: with minX 100, maxX 400, minY 50
			// and maxY 80 a black, unlabelled highlight covers that box and the profile is marked
			// for resampling; with minX 0 the highlight is left as it was and dirty keeps its
			// earlier value, which is false on a new profile.
			if(minOffset != 0.0 && maxOffset != 0.0 && minElevation != 0.0 && maxElevation != 0.0){

				controlPanel.highlight.visible=true;
				controlPanel.highlight.showLabels=false;
				controlPanel.highlight.minX=minOffset;
				controlPanel.highlight.maxX=maxOffset;
				controlPanel.highlight.minY=minElevation;
				controlPanel.highlight.maxY=maxElevation;
				controlPanel.highlight.color=Color.BLACK;

				profileData.dirty=true;

			}

			// Resamples only when dirty is set; otherwise the earlier samples are drawn again.
			profileData.updateSamples();

			plotPanel.getPlot(0).addLayer(profileData,0);
			plotPanel.getPlot(1).addLayer(null,1);

			plotPanel.setPageTitle(0,strings[8]);

			plotPanel.setMode(ViewTransform.Mode.Normal);
			plotPanel.updateLayout();
			plotPanel.setProfile(profileData, PlotType.Kind.Uphole);

			// Repaints the control canvas so a changed highlight box shows.
			controlPanel.plot.getCanvas().repaint();

		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	/**
	 * Copies the pointer's points and box into savedSettings, swaps in a new UpholeData selected
	 * by the combo's current name, then lets restoreModel rebuild everything.
	 */
	protected void saveCurrentModel(){
		try{

			if(savedSettings == null) {
				savedSettings=new UpholeSettings();
			}


			// These copies must happen before restoreModel, which writes the same values back into
			// the pointer after reloading.
			savedSettings.startX=upholeModel.startX;
			savedSettings.startY=upholeModel.startY;
			savedSettings.endX=upholeModel.endX;
			savedSettings.endY=upholeModel.endY;
			savedSettings.minOffset=upholeModel.minX;
			savedSettings.maxOffset=upholeModel.maxX;
			savedSettings.minElevation=upholeModel.minY;
			savedSettings.maxElevation=upholeModel.maxY;

			// Dropping the profile makes the next updateProfile build one for the new uphole's
			// maximum depth.
			profileData=null;


			String gridName=modelCombo.getSelectedString();
			RefractionSession.getInstance().setUphole(new UpholeData());
			RefractionSession.getInstance().getUphole().select(gridName);

			restoreModel();

		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}



	/**
	 * Plain holder for the pointer's start/end points and its box; the min/max fields are named
	 * offset and elevation but store the pointer's X and Y bounds.
	 */
	public class UpholeSettings{
		protected double startX,startY,endX,endY;
		protected double minOffset, maxOffset, minElevation, maxElevation;


	}
	/**
	 * Returns early when the session has no uphole or the uphole has no database name; otherwise
	 * it refreshes the table and grid, reattaches the pointer, hides the highlight and redraws
	 * before restoring any saved box.
	 */
	protected void restoreModel(){
		try{

			if(RefractionSession.getInstance().getUphole() == null) {
				return;
			}
			final UpholeData uphole=RefractionSession.getInstance().getUphole();
			if(uphole.getDatabaseName() == null) {
				return;
			}
			if(!uphole.isLoaded()){
			}


			refreshUpholeTable();

			configurePlot();
			profileData=null;
			controlPanel.clearHighlight();

			if(savedSettings == null) {
			}


			// The redraw happens before the savedSettings check, so the control plot shows the new
			// uphole even on the first selection.
			controlPanel.redraw();
			if(savedSettings == null) {
				return;
			}


			// Same zero rule as updateProfile: a saved box with any bound at 0 is not copied back,
			// but updateProfile still runs.
			if(savedSettings.minOffset != 0 && savedSettings.maxOffset != 0 && savedSettings.minElevation != 0 && savedSettings.maxElevation != 0){
				upholeModel.startX=savedSettings.startX;
				upholeModel.startY=savedSettings.startY;
				upholeModel.endX=savedSettings.endX;
				upholeModel.endY=savedSettings.endY;
				upholeModel.minX=savedSettings.minOffset;
				upholeModel.maxX=savedSettings.maxOffset;
				upholeModel.minY=savedSettings.minElevation;
				upholeModel.maxY=savedSettings.maxElevation;
			}

			updateProfile();

		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}



	/**
	 * Rebuilds the session's Guard grid from every shot and then every receiver row, adding each
	 * x, y and elevation with weight 1.0, and finally calls apply(1); column positions are found
	 * by names from the strings table.
	 */
	public void loadGridData(){
	final int THREAD_SWITCH=getMode();
		try{

			gridModel=RefractionSession.getInstance().getGuard();
			// Cleared before any point is added, ahead of the shot rows.
			gridModel.clear();

			final Table_Abstract shotTable=RefractionSession.getInstance().shotTable();
			final Table_Abstract recTable=RefractionSession.getInstance().receiverTable();


			final int Sx=shotTable.column_indexOfColumn(strings[11]);
			final int Sy=shotTable.column_indexOfColumn(strings[21]);
			final int Sz=shotTable.column_indexOfColumn(strings[22]);

			final int Rx=recTable.column_indexOfColumn(strings[6]);
			final int Ry=recTable.column_indexOfColumn(strings[9]);
			final int Rz=recTable.column_indexOfColumn(strings[5]);

			int i=0;
			while(i<shotTable.row_count()){
				final double x=shotTable.getDouble(i,Sx);
				final double y=shotTable.getDouble(i,Sy);
				final double z=shotTable.getDouble(i,Sz);
				// The elevation is cast to float, which keeps about seven significant digits.
				gridModel.addPoint(x, y, (float)z , 1.0f);
				i++;

				if(THREAD_SWITCH != 0) {
					break;
				}
			}
			// the row index is only reset when the shot loop ran to its end
			if(THREAD_SWITCH == 0) {
				i=0;
			}
			while(i<recTable.row_count()){
				final double x=recTable.getDouble(i,Rx);
				final double y=recTable.getDouble(i,Ry);
				final double z=recTable.getDouble(i,Rz);
				gridModel.addPoint(x, y, (float)z, 1.0f);
				i++;
				if(THREAD_SWITCH != 0) {
					return;
				}
			}

			// Reached only when the receiver loop ends without its early return, so the grid is
			// applied once after both tables.
			gridModel.apply(1);

		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}



	/**
	 * When the profile split is the source, the pointer handler is reattached to the control plot.
	 */
	@Override
	public void stateChanged(ChangeEvent arg0) {
		try{

			final Object src=arg0.getSource();

			if(src == verticalSplit){
				configurePlot();
			}


		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}



	/**
	 * Every notifier token is ignored.
	 */
	@Override
	public void onNotified(Notifier notifier, String token) {
	return;
	}



	/**
	 * Only UpholeModelChanged has an effect: the combo list is reloaded from the shared
	 * connection.
	 */
	@Override
	public void handleMessenger(Messenger.Message msg, Object arg1, Object arg2) {
		try{
			if(msg == Messenger.Message.UpholeModelChanged) {
				reloadModelList();

				RefractionSession.getInstance();
			}


		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}


	@Override
	public void itemStateChanged(ItemEvent arg0) {

	}

	/**
	 * For the pointer, a drag in progress rebuilds the profile; with the mode at 0 the console
	 * message and canvas redraw happen only once dragging has stopped. A combo notification saves
	 * and reloads the model instead.
	 */
	@Override
	public void handleGenericObjectListener(Object themodel, Object msg) {
		final int THREAD_SWITCH=getMode();
		try{

			if(themodel == upholeModel){

				final boolean dragging=upholeModel.dragging;
				if(dragging){
					updateProfile();
				}
				if(!dragging || THREAD_SWITCH != 0){
					System.out.println(strings[10]);
					controlPanel.plot.getCanvas().redraw();
				}
			}

			else if(themodel == modelCombo)saveCurrentModel();


		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	/**
	 * The three checks are independent, and each event source matches at most one button.
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		try{


			if(arg0.getSource() == wizardButton) {
				runWizard();
				refreshUpholeTable();
			}

			if(arg0.getSource() == runButton) {
				reloadModelList();
			}

			if(arg0.getSource() == analysisButton) {
				IComponentManager manager=SharedApplicationData.singleton().getComponentManager();
				// The analysis panel opens only when a component manager is registered; otherwise
				// the click does nothing.
				if(manager != null)
					manager.showComponent(UpholeAnalysisPanel.class.getName(), "Uphole analysis", "Uphole velocity inversion of the open project", true);
			}


		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}



	/**
	 * Runs a three-step wizard (file page, column editor, column mapping) that share one
	 * ColumnConfig; only a finished wizard installs a new UpholeData built from it, but the table
	 * is refreshed either way.
	 */
	protected void runWizard(){
		try{


			final ColumnConfig config=new ColumnConfig();


			ArrayList<WizardDialog.WizardStep>ws=new ArrayList<WizardDialog.WizardStep>();

			UpholeFilePage modelSelector=new UpholeFilePage(config);
			ColumnMappingPanel columnMapper=new ColumnMappingPanel(config);


			ws.add(new WizardDialog.WizardStep(modelSelector,strings[19],strings[3]));
			ws.add(editorStep(config));
			ws.add(new WizardDialog.WizardStep(columnMapper,strings[12],strings[2]));


			final WizardDialog wizard=new WizardDialog(ws,strings[4],600,900);

			wizard.showDialog();

			if(wizard.finished){

				// The selected columns are renamed before UpholeData.fromConfig reads the shared
				// config.
				columnMapper.renameSelectedColumns();
				final UpholeData model=UpholeData.fromConfig(config);
				RefractionSession.getInstance().setUphole(model);

			}


			refreshUpholeTable();


		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}


	/** the wizard page that numbers the uphole file's columns (UpholeEditor) */
	protected WizardDialog.WizardStep editorStep(ColumnConfig config){
		// The step's third argument is a fixed identifier, while the other two steps take theirs
		// from the strings table.
		return new WizardDialog.WizardStep(new UpholeEditor(config),"Uphole columns","upholeColumns");
	}


	/**
	 * Applies the dialog's rows and option to the current session uphole, then saveCurrentModel
	 * replaces that uphole with a new one selected by the combo name; an unconfirmed dialog
	 * changes nothing.
	 */
	protected void loadFromDialog(){
		try{


			final ColumnSelectDialog dlg=new ColumnSelectDialog();
			dlg.showDialog();

			if(!dlg.confirmed) {
				return;
			}

			RefractionSession.getInstance().getUphole().applyColumns(dlg.rows, dlg.optionChecked);
			saveCurrentModel();


		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}



    /**
     * Static and shared by all panels; each method copies it once on entry, and the static
     * initialiser sets it to 0.
     */
    private static int mode;
    public static void setMode(int mode) {
        UpholeModelPanel.mode = mode;
    }
    public static int getMode() {
        return UpholeModelPanel.mode;
    }
    // 110 while the mode is 0, otherwise 0
    public static int getModeCode() { return getMode()==0? 110 : 0; }



	/**
	 * Vertical layout with a button row above a zoomable map plot; it owns the highlight overlay
	 * and the profile point layer that redraw puts on the canvas.
	 */
	protected  class ControlPanel extends LinearLayoutWidget implements ActionListener,ItemListener{


		public MapPanel plot;
		public JButton toggleButton;
		/**
		 * Drawn as a canvas layer by redraw; updateProfile sets its box and clearHighlight hides
		 * it.
		 */
		public  OverlaySettings highlight=new OverlaySettings();
		public PolygonPaintable legend;

		protected PointLayer profileLayer=null;					// the PointLayer for the profile data

		public LinearLayoutWidget buttonRow;

		public ControlPanel(boolean vert){
			super(LinearLayoutWidget.Direction.Vertical, 0, null);

			try{


				buttonRow=this.createHorizontal(0, null, 0);

				// Inside ControlPanel, strings means this class's own three-entry table, which
				// hides the outer class's table.
				toggleButton=buttonRow.createButton(strings[1],this,0);


				buttonRow.addStretch(10);

				// Applies a size change of -2 to the font of the button row.
				Tools_FontChanger.changeSizeOfFont(buttonRow,-2,null,true);

				plot=new MapPanel(true);
				plot.setZoomable(true, true);
				plot.setZoomable(true, true);

				// Handlers are enabled here and again by configurePlot, which also adds the
				// pointer.
				plot.getCanvas().enableEventHandlers();

				// Weight 10 lets the plot take the spare height below the button row.
				this.addComponent(plot,10);


			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}



		/**
		 * Hides the highlight, so redraw shows no box until updateProfile makes it visible again.
		 */
		public void clearHighlight(){
			try{

				highlight.visible=false;

				if(RefractionSession.getInstance().getUphole() != null) {
					return;
				}


			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}

		/**
		 * Rebuilds the canvas layers: with no uphole the canvas is drawn empty; otherwise the
		 * uphole's points and the highlight are added and the view switches to Basemap mode.
		 */
		public void redraw(){
			try{

				profileLayer=null;

				final PlotCanvas canvas=plot.getCanvas();
				canvas.clearLayers();


				if(RefractionSession.getInstance().getUphole() == null) {
					canvas.redraw();
					return;
				}


				final Guard dialogModel=  null;


				if(dialogModel!= null){
					dialogModel.highlighted=true;
					canvas.addLayer(dialogModel,0);
				}


				// A failure building the point layer is only printed, so the highlight is still
				// added and drawn.
				try{
					profileLayer=this.createProfileLayer();
					canvas.addLayer(profileLayer,0);
				}catch(Exception ex){ex.printStackTrace();}


				canvas.addLayer(highlight,0);

				canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
				canvas.redraw();


			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}



		@Override
		public void itemStateChanged(ItemEvent arg0) {


		}



		@Override
		public void actionPerformed(ActionEvent arg0) {
			try{

				redraw();


			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}



		/**
		 * Wraps the session uphole's points table in an unfilled black PointLayer with symbol size
		 * 3; returns null when there is no uphole or something throws.
		 */
		public PointLayer createProfileLayer(){
			try{

				if(RefractionSession.getInstance().getUphole() == null) {
					return null;
				}

				PointLayer profile=new PointLayer();
				profile.setTable(RefractionSession.getInstance().getUphole().getPoints());


				profile.setDescription(strings[2]);
				profile.setName(strings[0]);

				profile.filled=false;
				profile.color=Color.BLACK;
				profile.symbolSize=3;

				return profile;


			}catch(Exception ex){ExceptionMonitor.add(ex);}
			return null;
		}



		/**
		 * Filled once by the static initialiser below and used for the toggle button and the point
		 * layer's name and description.
		 */
		private  static  final  String[] strings;

		// the packed text holds length-prefixed chunks; the first chunk length is given separately
		static {
			final String[] decoded=new String[3];
			int count=0;
			final String packed="";
			int chunkLength=8;
			// Starting at -1 lets the pre-increment land on the chunk start: the first 8
			// characters are read from 0 to 7, pos becomes 8, the character there gives the next
			// length, and the next chunk starts at 9.
			int pos=-1;
			while(packed.length() > 0){
				pos++;
				decoded[count++]=decode(packed.substring(pos, pos+chunkLength), 18);
				pos+=chunkLength;
				if(pos >= packed.length()) {
					break;
				}
				chunkLength=packed.charAt(pos);
			}
			strings=decoded;
		}

		/**
		 * Each character is XORed with the key XORed with a mask that cycles through seven values
		 * by position, so applying it twice with the same key gives the input back.
		 */
		private static String decode(String encoded, int key) {
			final char[] chars=encoded.toCharArray();
			for(int i=0;i<chars.length;i++){
				final int mask;
				switch(i % 7) {
					case 0:
						mask = 53; break;
					case 1:
						mask = 38; break;
					case 2:
						mask = 50; break;
					case 3:
						mask = 111; break;
					case 4:
						mask = 81; break;
					case 5:
						mask = 10; break;
					default:
						mask = 111; break;
				}
				chars[i]=(char)(chars[i] ^ (key ^ mask));
			}
			// Interning returns the JVM's shared instance for equal text.
			return new String(chars).intern();
		}
	}//end class ControlPanel



	/**
	 * Paintable velocity section along the pointer line: samples every sampleSpacing units, with
	 * positions, grid elevations, per-layer velocities and layer depths in parallel arrays that
	 * start at 50 entries and are reallocated when too small.
	 */
	public  class ProfileData implements Paintable
	{

		/**
		 * Set to steps+1 by sampleRay; updateSamples and paint cover indices 0 through it.
		 */
		int lastIndex=0;			// last sample index along the ray
		double distance=0;			// total ray length
		/**
		 * Spacing of samples along the line, in map units; paint and expandBounds also use it as
		 * the cell width.
		 */
		double sampleSpacing=25;

		int sampleCount=0;			// entries assigned/allocated in other arrays
		int layerCount=0;			// # layers
		double layerSpacing=0;
		double xPositions[]=new double[50];			// distance along ray
		double yPositions[]=new double[50];
		double elevations[]=new double[50];
		/**
		 * Indexed [sample][layer]; updateSamples passes each sample's row to addTrace to be
		 * filled.
		 */
		float velocities[][]=new float[50][50];
		float depths[]=new float[50];			// depth of each layer
		/**
		 * Set by updateProfile once the pointer box is complete; updateSamples does nothing while
		 * it is false.
		 */
		boolean dirty=false;

		/**
		 * Scratch arrays that paint regrows to layerCount+10 when they are shorter than
		 * layerCount+1.
		 */
		protected int leftOffsets[]=new int[100];
		protected int rightOffsets[]=new int[100];


		/**
		 * layerCount = floor(maxDepth / layerSpacing) + 1; with no uphole the thrown message goes
		 * to ExceptionMonitor and both stay 0.
		 */
		public ProfileData(float layerSpacing){
			try{

				if(RefractionSession.getInstance().getUphole() == null) {
					throw new Exception(errorMessage);
				}

				this.layerSpacing=layerSpacing;
				this.layerCount=(int)(RefractionSession.getInstance().getUphole().getMaxDepth()/this.layerSpacing)+1;

			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}

		/**
		 * Fills sample positions and grid elevations from start toward end; a line shorter than 5
		 * units leaves lastIndex at 0 and samples nothing.
		 */
		public void sampleRay(double startX, double startY, double endX, double endY){
		final int THREAD_SWITCH=UpholeModelPanel.getModeCode();
			try{

				this.lastIndex=0;

				final double dx=endX-startX;
				final double dy=endY-startY;
				// The tiny term keeps the square root positive for identical endpoints.
				distance=Math.sqrt(1.0e-8 + dx*dx + dy*dy);
				if(distance < 5){
					return;
				}


				final int steps=2 + (int)(distance/sampleSpacing);

				lastIndex=steps+1;
				if(lastIndex >= sampleCount){
					sampleCount=lastIndex+50;
					allocateArrays();
				}

				// Also grows the arrays when a larger layerCount needs more depth slots than were
				// allocated.
				if(depths.length < layerCount) {
					allocateArrays();
				}


				final double dirX=dx/distance;
				final double dirY=dy/distance;

				for(int i=0;i<sampleCount;i++)
				{
					xPositions[i]=startX + dirX*sampleSpacing*i;
					yPositions[i]=startY + dirY*sampleSpacing*i;
					elevations[i]=gridModel.interpolate(xPositions[i], yPositions[i]);

					if(THREAD_SWITCH == 0) {
						return;
					}
				}


			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}
		/**
		 * Resamples along the pointer line, gives the uphole a starting model (0.5, its max depth)
		 * when its velocity is not positive, rebuilds depths as k×layerSpacing and asks the uphole
		 * to fill each sample's velocity row.
		 */
		public void updateSamples(){
		final int THREAD_SWITCH=UpholeModelPanel.getModeCode();
			try{

				if(RefractionSession.getInstance().getUphole() == null) {
					return;
				}
				if(dirty == false) {
					return;
				}


				sampleRay(upholeModel.startX,upholeModel.startY,
						upholeModel.endX,upholeModel.endY);

				if(RefractionSession.getInstance().getUphole().getVelocity() <= 0.0) {
					RefractionSession.getInstance().getUphole().initialize(0.5, RefractionSession.getInstance().getUphole().getMaxDepth());
				}


				float d=0;					// depth of the upper interface

				int i=0;
				while(i<this.layerCount){
					this.depths[i]=d;
					d += this.layerSpacing;
					i++;

					if(THREAD_SWITCH == 0) {
						break;
					}
				}
				// the index is only reset when the depth loop ran to its end
				if(THREAD_SWITCH != 0) {
					i=0;
				}
				// Passes sample positions and elevations with the depth list; velocities[i] must
				// hold layerCount entries, which allocateArrays ensures.
				while(i<=this.lastIndex){
					RefractionSession.getInstance().getUphole().addTrace(this.xPositions[i],this.yPositions[i],this.elevations[i],
							this.depths,this.velocities[i]);
					i++;

					if(THREAD_SWITCH == 0) {
						return;
					}
				}


			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}
		/**
		 * Replaces all arrays, so earlier samples and velocities are discarded, and refills depths
		 * as 0, spacing, 2×spacing and so on.
		 */
		protected void allocateArrays(){
		final int THREAD_SWITCH=UpholeModelPanel.getMode();
			try{


				xPositions=new double[this.sampleCount];
				yPositions=new double[this.sampleCount];
				elevations=new double[this.sampleCount];

				velocities=new float[this.sampleCount][this.layerCount];
				depths=new float[this.layerCount];


				float d=0;					// depth of the upper interface

				for(int i=0;i<this.layerCount;++i){
					this.depths[i]=d;
					d += this.layerSpacing;

					if(THREAD_SWITCH != 0 && THREAD_SWITCH != 0) {
						break;
					}
				}


			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}

		/**
		 * With the mode at 0, every velocity cell of every allocated sample widens the colour
		 * range.
		 */
		@Override
		public  void expandValueRange(Range_Double range,int sampleType)
		{
		final int THREAD_SWITCH=UpholeModelPanel.getModeCode();

			for(int i=0;i<this.sampleCount;++i){

				for(int k=0;k<this.layerCount;++k){
					range.expandRange(velocities[i][k]);

					if(THREAD_SWITCH == 0) {
						break;
					}
				}
				if(THREAD_SWITCH==0) {
					break;
				}
			}
		}
		/**
		 * X spans one spacing beyond both ends of the distance axis (lastIndex 7 gives −25 to
		 * 200); Y spans each elevation plus one spacing down to elevation minus the uphole's max
		 * depth. Exceptions are dropped silently.
		 */
		@Override
		public  void expandBounds(Range_Double xRange, Range_Double yRange,int layer)
		{
		final int THREAD_SWITCH=UpholeModelPanel.getMode();
			try{
				xRange.expandRange(-this.sampleSpacing);
				xRange.expandRange(this.sampleSpacing+this.sampleSpacing*lastIndex);
				for(int i=0;i<sampleCount;i++){
					yRange.expandRange(elevations[i] + sampleSpacing);
					yRange.expandRange(elevations[i] - RefractionSession.getInstance().getUphole().getMaxDepth());
					if(THREAD_SWITCH != 0) {
						return;
					}
				}
				yRange.rangeValid();
			}catch (Exception ex) {}
		}


		/**
		 * Draws one column of cells per sample on the first pass only, using distance along the
		 * line for X; cells with a velocity of 0 or less are white, others take the render
		 * source's colour.
		 */
		@Override
		public  void paint( DrawContext context, int plotType)
		{
		final int THREAD_SWITCH=UpholeModelPanel.getModeCode();
			try{

				if(context.pass != 0) {
					return;
				}

				RenderSource source=context.renderer;
				ViewTransform transform=context.transform;
				Graphics2D graphics=context.graphics;
				graphics.setStroke(ColorUtils.thinStroke);

				final double ax=transform.getScaleX();
				final double bx=transform.getOffsetX();
				final double ay=transform.getScaleY();
				final double by=transform.getOffsetY();

				final int width=1+(int)(ax*sampleSpacing);			// width of all rectangles


				if(leftOffsets.length < (layerCount+1) ){
					leftOffsets=new int[layerCount+10];
					rightOffsets=new int[layerCount+10];
				}

				leftOffsets[0]=0;
				rightOffsets[0]=-(int)(ay*depths[0]);

				// Needs at least two layers: with fewer, the index layerCount−2 is negative and
				// the exception goes to ExceptionMonitor before anything is drawn.
				leftOffsets[layerCount-1]=-(int)(ay*(depths[layerCount-1]+depths[layerCount-2]));
				rightOffsets[layerCount-1]=-(int)(ay*depths[layerCount-1]);

				for(int k=1;k<(layerCount-1);++k){
					leftOffsets[k]=-(int)(ay*(depths[k]+depths[k-1]));
					rightOffsets[k]=-(int)(ay*(depths[k]+depths[k+1]));

					if(THREAD_SWITCH == 0) {
						return;
					}
				}


				int top,bottom;
				int left, height;
				Color color=Color.black;
				double midX, midY, y1, y2;

				for(int i=0;i<=lastIndex;i++){

					// Column i is centred at distance spacing×i, so its left edge sits half a
					// spacing before it and the width covers one spacing plus a pixel.
					midX=sampleSpacing*i-0.5*sampleSpacing;
					left=(int)(midX*ax+bx);

					midY=this.elevations[i];

					if(THREAD_SWITCH==0){
						return;
					}

					for(int k=0;k<layerCount;++k){
						if(k==0) {
							y1=midY;
						}else{
							// Each cell spans the midpoints to its neighbouring depths: with
							// spacing 0.5 and elevation 100, layer 0 runs from 100 to 99.75, layer
							// 1 from 99.75 to 99.25, and the last layer ends at elevation minus
							// its depth.
							y1=midY - 0.5*(depths[k-1]+depths[k]);
						}

						if(k==layerCount-1) {
							y2=midY - depths[layerCount-1];
						}else{
							y2=midY - 0.5*(depths[k+1]+depths[k]);
						}

						top=(int)(y1*ay+by);
						bottom=(int)(y2*ay+by);
						height=1+Math.abs(bottom-top);

						// Taking the minimum keeps the rectangle valid when the Y scale flips
						// screen order.
						top=Math.min(top, bottom);

						color=Color.white;
						if(velocities[i][k] > 0){
							color=source.getColor(velocities[i][k]);
						}

						graphics.setColor(color);
						graphics.fillRect(left,top,width,height);
					}
				}

				graphics.setColor(Color.black);


			}catch(Exception ex){ExceptionMonitor.add(ex);}
		}
		/**
		 * Reports no passes and no render need, and prepare does nothing; drawing happens only
		 * through paint on pass 0.
		 */
		@Override
		public  int getPassCount(int plotType)
		{return 0;
		}
		@Override
		public  boolean needsRender(int plotType)
		{return false;
		}
		@Override
		public  void prepare( DrawContext context)
		{}

		/**
		 * Message for the exception the constructor throws when the session has no uphole.
		 */
		private static  final  String errorMessage;

		static {
			errorMessage=decode("", 57);
		}

		private static String decode(String encoded, int key) {
			final char[] chars=encoded.toCharArray();
			for(int i=0;i<chars.length;i++){
				final int mask;
				switch(i % 7) {
					case 0:
						mask = 55; break;
					case 1:
						mask = 52; break;
					case 2:
						mask = 61; break;
					case 3:
						mask = 16; break;
					case 4:
						mask = 73; break;
					case 5:
						mask = 33; break;
					default:
						mask = 91; break;
				}
				chars[i]=(char)(chars[i] ^ (key ^ mask));
			}
			return new String(chars).intern();
		}

	}// end inner class ProfileData



	/**
	 * Outer table of 24 entries shared by the panel's labels, titles, column names and console
	 * messages.
	 */
	private static  final  String[] strings;

	static {
		// Sets the mode before the table is decoded, so every method starts with mode 0.
		setMode(0);
		final String[] decoded=new String[24];
		// The second segment appends at the index the first returned, using its own first length
		// and key.
		final int count=unpackStrings("", 23, 20, decoded, 0);
		unpackStrings("", 9, 25, decoded, count);
		strings=decoded;
	}

	// the packed text holds length-prefixed chunks; the first chunk length is given separately
	private static int unpackStrings(String packed, int firstLength, int key, String[] target, int count) {
		int chunkLength=firstLength;
		int pos=-1;
		if(packed.length() == 0) return count;
		while(true){
			pos++;
			target[count++]=decode(packed.substring(pos, pos+chunkLength), key);
			pos+=chunkLength;
			if(pos >= packed.length()) {
				return count;
			}
			// The character after each chunk is used as a number giving the next chunk's length.
			chunkLength=packed.charAt(pos);
		}
	}

	/**
	 * Same XOR scheme as the nested decoders, with a different seven-mask cycle.
	 */
	private static String decode(String encoded, int key) {
		final char[] chars=encoded.toCharArray();
		for(int i=0;i<chars.length;i++){
			final int mask;
			switch(i % 7) {
				case 0:
					mask = 81; break;
				case 1:
					mask = 76; break;
				case 2:
					mask = 107; break;
				case 3:
					mask = 37; break;
				case 4:
					mask = 37; break;
				case 5:
					mask = 14; break;
				default:
					mask = 126; break;
			}
			chars[i]=(char)(chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

}
