/*
 * Provides a horizontally split Swing panel for editing delay-time models. The left tabs hold a
 * model picker, a tree and a plot, plus the interval settings; the right tabs hold a second plot
 * and a grid of page cells. Choosing, importing or re-running the wizard routes through
 * setCurrentModel, which replaces the shared currentModel and its tree model and hands the model
 * to both views. Completed pointer strokes on the upper plot are applied to the grid cells in
 * turn, and tree clicks open a settings dialog whose result is applied to the model and then to
 * every cell. All labels come from the static strings array, which is filled when the class is
 * initialised.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.ASCII.TableEditorPane;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ChannelGridPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayAnchor;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModelListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModelPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeWizardData;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayViewPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.GridCell;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ListPickerDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelInputPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNamePanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelPickerDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelSettingsDialog2;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelWizardDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NodeType;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.OutputPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.TraceDataModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.TraceLabel;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * The panel is its own listener for buttons, the page combo, tree clicks, messenger broadcasts,
 * pointer events and model changes. Every handler with a body catches exceptions and reports them
 * to ExceptionMonitor instead of letting them propagate.
 */
public class DelayTimePanel3 extends JSplitPane implements ApplicationFrame, ActionListener,
		Messenger.Listener, GenericObjectListener.Listener, ItemListener, ChangeListener, MouseListener,
		DelayModelListener {

	@Override
	public String getSubtitle() {
		return strings[11];
	}

	@Override
	public String getTitle() {
		return strings[29];
	}

	@Override
	public String getDescription(){
		return strings[20];
	}
	
	@Override
	public boolean isClosable() {
		return false;
	}
	
	/**
	 * Created lazily by runModelWizard and cleared by setCurrentModel, so a wizard built for one
	 * model is never reused after the current model changes.
	 */
	DelayTimeWizardData wizardModel;
	WizardDialog wizardDialog;

	protected MapPanel firstView;
	protected MapPanel secondView;
	protected JTree tree;

	/**
	 * upperView sits under the tree on the left and receives pointer strokes; lowerView is the
	 * first tab on the right.
	 */
	protected DelayViewPanel upperView = new DelayViewPanel(true, false);
	protected DelayViewPanel lowerView = new DelayViewPanel(false, true);
	/**
	 * Attached to the upper plot's canvas in createTreePanel; stepToNextPage reads its start and
	 * end coordinates after each completed stroke.
	 */
	protected PointerState eventHandler = new PointerState();
	/**
	 * createModelTabs replaces this instance during construction, so the grid actually shown is
	 * the one built there.
	 */
	protected ChannelGridPanel pageList = new ChannelGridPanel(3);

	DelayModel currentModel;
	DelayTreeModel treeModel;

	protected JButton openButton;
	protected ComboStringListWrapper modelNameList = new ComboStringListWrapper();

	/**
	 * Starts true so name-list events fired while the panel is being built do not reload a model;
	 * refreshModelList sets it back to false.
	 */
	protected boolean updating = true;

	JScrollPane treeScroll;
	JButton showButton;
	JButton wizardButton;
	JButton renameButton;
	JButton saveButton;
	protected JButton applyButton;

	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JRadioButton firstRadio = new JRadioButton(strings[10]);
	protected JRadioButton secondRadio = new JRadioButton(strings[59]);
	protected JRadioButton thirdRadio = new JRadioButton(strings[52]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField pageField = new JTextField(strings[31]);
	protected JTextField valueField = new JTextField(strings[37]);
	protected JTextField offsetField = new JTextField(strings[22]);
	protected JTextField scaleField = new JTextField(strings[9]);
	protected JTextField startField = new JTextField(strings[62]);
	protected JTextField endField = new JTextField(strings[38]);
	protected JCheckBox tieCheck = new JCheckBox(strings[51]);
	protected JCheckBox zeroMeanCheck = new JCheckBox(strings[53]);
	protected JTextField unitsField = new JTextField("");
	protected JCheckBox flagCheck = new JCheckBox(strings[28]);
	protected JTextField tieField = new JTextField(strings[18]);

	protected JRadioButton stepRadio = new JRadioButton(strings[1]);
	protected JRadioButton linearRadio = new JRadioButton(strings[43]);
	protected ButtonGroup intervalGroup = new ButtonGroup();
	protected JTextField sampleRateField = new JTextField(strings[8]);
	/**
	 * Number of entries put into pageCombo, giving the choices 1 to 4.
	 */
	protected int pageCount = 4;
	/**
	 * Index of the grid cell that the next pointer stroke goes to; it wraps to 0 once it passes
	 * the selected combo index.
	 */
	protected int currentIndex = 0;
	protected JComboBox<String> pageCombo = new JComboBox<String>();
	protected JCheckBox autoCheck = new JCheckBox(strings[47]);

	/**
	 * The right side is built first so pageList already holds its final grid. The left side
	 * creates the tree that setCurrentModel needs before any model is loaded.
	 */
	public DelayTimePanel3() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			setRightComponent(createModelTabs());
			setLeftComponent(createTabbedPane());
			Messenger.singleton().addListener(this);

			// Fills the name list first, so loadSelectedModel can read a selection from it.
			refreshModelList();
			loadSelectedModel();
			// createIntervalPanel selects combo index 2, so the grid starts with three columns.
			pageList.setColumnCount(pageCombo.getSelectedIndex() + 1);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Asks the shared component manager to show TableEditorPane by class name; failures are
	 * reported here rather than thrown to the caller.
	 */
	protected void showAsciiEditor() throws Exception {
		/*** Show the ASCII editor ***/
		try {
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			manager.showComponent(TableEditorPane.class.getName(), strings[41],
					strings[57],
					false);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * A null or empty selection leaves the current model in place. Otherwise a new DelayModel is
	 * built from the name, and because it is a new reference setCurrentModel never skips it, so
	 * picking the same name again reloads it.
	 */
	protected void loadSelectedModel() {
		/*** Load the model selected in the name list ***/
		try {
			String name = modelNameList.getSelectedString();
			if (name == null)
				return;
			if (name.length() < 1)
				return;

			DelayModel model = new DelayModel(name);
			setCurrentModel(model);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Re-applies the current model to every cell, using each cell's own stored start, end, step
	 * and side indices rather than the last stroke. The sample rate comes from sampleRateField,
	 * with 100, 1 and 10000 passed to extractDouble. Cells and panels are matched by list index,
	 * so the redraw hits the panel of the same cell.
	 */
	protected void applyDelayToPages() {
		/*** Calculate times for current model ***/
		try {
			int pageTotal = pageList.cells.size();
			double sampleRate = Tools_Widget.extractDouble(sampleRateField, 100d, 1d, 10000d);
			for (int i = 0; i < pageTotal; i++) {
				GridCell cell = pageList.cells.get(i);
				cell.apply(currentModel, cell.startIndex, cell.endIndex, cell.stepIndex, cell.sideIndex,
						linearRadio.isSelected(), sampleRate);
				pageList.panels.get(i).getCanvas().redraw();
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Applies the last pointer stroke to one cell and then moves on to the next. With combo index
	 * 2 (three pages), strokes go to cells 0, 1 and 2; the fourth stroke finds currentIndex 3 > 2
	 * and wraps back to cell 0.
	 */
	protected void stepToNextPage() {
		try {
			// Clamps any negative index up to 0.
			while (currentIndex < 0) {
				currentIndex++;
			}
			if (currentIndex > pageCombo.getSelectedIndex()) {
				currentIndex = 0;
			}

			GridCell cell = pageList.cells.get(currentIndex);
			double sampleRate = Tools_Widget.extractDouble(sampleRateField, 100d, 1d, 10000d);
			cell.apply(currentModel, eventHandler.startX, eventHandler.startY, eventHandler.endX,
					eventHandler.endY, linearRadio.isSelected(), sampleRate);
			pageList.panels.get(currentIndex).getCanvas().redraw();

			// Refreshes the upper view's cell list before the index advances.
			updateSelectedPages();
			this.currentIndex++;
			upperView.plotPanel.getCanvas().repaint();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * modelNameList selections reload the model only when not inside a programmatic refill.
	 * Pointer events advance a page only once a stroke has ended without being cancelled, so
	 * intermediate drag events are ignored.
	 */
	public void handleGenericObjectListener(Object source, Object data) {
		try {
			if (source == modelNameList) {
				if (updating)
					return;
				loadSelectedModel();
			}

			if (source == eventHandler) {
				if (eventHandler.dragging)
					return;
				if (eventHandler.cancelled)
					return;
				stepToNextPage();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Loads a model only when the shared displayText is accepted by DelayModel.isModelName; any
	 * other text leaves the current model unchanged.
	 */
	void loadLastModel() {
		/*** Load the model named in the shared application data ***/
		try {
			new ListPickerDialog(null,strings[4]);
			String lastName = SharedApplicationData.singleton().displayText;
			if (DelayModel.isModelName(lastName)) {
				DelayModel model = new DelayModel(lastName);
				setCurrentModel(model);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns early only for the very same reference. Otherwise it disposes the previous model and
	 * drops the wizard built for it. It then builds a new tree model and registers this panel as
	 * the model's listener, so later changes reach onChange. Finally it hands the model to both
	 * views. The tree must already exist, which the constructor's order ensures.
	 */
	protected void setCurrentModel(DelayModel model) {
		/*** Listen to selected model in maps and tree ***/
		try {
			if (model == currentModel)
				return;
			if (currentModel != null) {
				currentModel.dispose();
			}

			wizardDialog = null;
			wizardModel = null;

			currentModel = model;
			treeModel = new DelayTreeModel(currentModel);
			currentModel.setFlag(0, Boolean.valueOf(true));
			currentModel.addListener(this);
			tree.setModel(treeModel);
			upperView.setModel(model);
			lowerView.setModel(model);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Runs the model wizard dialog and, on a positive result, builds a model from the returned
	 * name. It refills the list and preselects that name with updating set, so the list listener
	 * does not load a second instance before setCurrentModel installs this one.
	 */
	protected void importModel() {
		/*** Select and load a model from the model dialog ***/
		try {
			ModelWizardDialog dialog = new ModelWizardDialog();
			dialog.showDialog();
			if (dialog.getResult()) {
				DelayModel model = new DelayModel(dialog.getModelName());
				refreshModelList();
				updating = true;
				modelNameList.setPreferredSelected(model.getName());
				updating = false;
				setCurrentModel(model);
			}
		}

		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void stateChanged(ChangeEvent event) {
	}

	/**
	 * Collects cells 0 through the selected combo index inclusive; index 1, for example, passes
	 * two cells to the upper view.
	 */
	protected void updateSelectedPages() {
		try {
			ArrayList<GridCell> cells = new ArrayList<GridCell>();
			for (int i = 0; i <= pageCombo.getSelectedIndex(); i++) {
				GridCell cell = pageList.cells.get(i);
				cells.add(cell);
			}
			upperView.setCells(cells);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Only pageCombo events matter. The index is reset so the next stroke starts at the first
	 * page, and the column count becomes the index plus one. The combo fires both a deselect and a
	 * select event, and repeating this body gives the same result.
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
		try {
			if (event.getSource() != pageCombo)
				return;
			currentIndex = 0;
			pageList.setColumnCount(pageCombo.getSelectedIndex() + 1);
			updateSelectedPages();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns null after reporting when the session cannot provide a database.
	 */
	protected DatabaseConnection getDataSource() {
		/*** Get database from active refraction session ***/
		try {
			return RefractionSession.getInstance().getDatabase();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Only ProjectPolygonModified refreshes the views, including the broadcast this panel sends
	 * itself from saveButton.
	 */
	public void handleMessenger(Messenger.Message message, Object sender, Object data) {
		try {
			if (message == Messenger.Message.ProjectPolygonModified) {
				upperView.refresh();
				lowerView.refresh();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// The open button returns at once; the remaining checks are separate ifs, and only the
			// one matching the source runs.
			if (openButton == event.getSource()) {
				importModel();
				return;
			}

			if (event.getSource() == showButton) {
				showAsciiEditor();
			}
			if (event.getSource() == wizardButton) {
				runModelWizard();
			}

			// Clears the session's polygon paintable and refreshes the session, then broadcasts
			// the change, which comes back through handleMessenger to refresh both views.
			if (event.getSource() == saveButton) {
				RefractionSession.getInstance().getPolygonPaintable().clear();
				RefractionSession.getInstance().refresh();
				Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
			}

			if (event.getSource() == autoCheck) {
				pageList.setPaintEnabled(autoCheck.isSelected());
			}

			// The dialog supplies both the old name and the new name passed to rename.
			if (event.getSource() == renameButton) {
				ModelPickerDialog dialog = new ModelPickerDialog(currentModel);
				dialog.showDialog();
				if (dialog.isConfirmed()) {
					String oldName = dialog.getSelectedValue();
					String newName = dialog.getValue();
					currentModel.rename(oldName, newName);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * createTreePanel runs inside this method and also wires the tree and pointer listeners.
	 */
	protected JComponent createTabbedPane() {
		/*** Left half of window consisting of tree and interval settings ***/
		try {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(strings[50],
					createTreePanel());
			tabs.addTab(strings[40],
					createIntervalPanel());
			return tabs;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Replaces pageList with a four-column grid; the constructor calls this before anything reads
	 * pageList.cells.
	 */
	protected JComponent createModelTabs() {
		/*** Right half of window consisting of individual plots ***/
		try {
			JTabbedPane tabs = new JTabbedPane();

			tabs.addTab(strings[27],
					lowerView);
			lowerView.plotPanel.getCanvas().clearLayers();
			pageList = new ChannelGridPanel(4);
			tabs.addTab(strings[54],
					pageList);
			return tabs;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Builds a settings column whose three exclusive radios each pair with a text field. Each
	 * field's enabled state is copied from its radio once, at build time, so only scaleField
	 * starts enabled. Zero mean starts checked and the flag box starts unchecked.
	 */
	protected JComponent createDelayPanel() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
			radioGroup.add(firstRadio);
			radioGroup.add(secondRadio);
			radioGroup.add(thirdRadio);
			firstRadio.setSelected(true);
			firstRadio.addActionListener(this);
			secondRadio.addActionListener(this);
			thirdRadio.addActionListener(this);

			GridLayoutWidget grid = layout.createGridLayoutWidget(3, strings[45], 0);
			int col = 0;
			grid.addSimple(col++, firstRadio, scaleField);
			grid.addSimple(col++, secondRadio, valueField);
			grid.addSimple(col++, thirdRadio, offsetField);

			scaleField.setEnabled(firstRadio.isSelected());
			valueField.setEnabled(secondRadio.isSelected());
			offsetField.setEnabled(thirdRadio.isSelected());

			grid = layout.createGridLayoutWidget(0, strings[2], 0);
			col = 0;
			grid.addSimple(col++, new JLabel(strings[32]), startField);
			grid.addSimple(col++, new JLabel(strings[5]), endField);

			String label = strings[42];
			LinearLayoutWidget vertA = layout.createVertical(0, strings[19], 0);
			vertA.addComponent(new JLabel(label, JLabel.CENTER), 0);
			vertA.addComponent(zeroMeanCheck, 0);
			zeroMeanCheck.setSelected(true);
			vertA.addHorzPair(new JLabel(strings[56]), 0, unitsField, 10);

			label = strings[3];
			LinearLayoutWidget vertB = layout.createVertical(0, strings[0], 0);
			vertB.addComponent(new JLabel(label, JLabel.CENTER), 0);
			vertB.addComponent(flagCheck, 0);
			flagCheck.setSelected(false);

			vertB.addHorzPair(new JLabel(strings[14]), 0, tieField, 10);

			layout.addHorzPair(new JLabel(strings[39]), 0, pageField, 10);
			layout.addComponent(tieCheck, 0);

			applyButton = layout.createButton(strings[6], this, 0);
			layout.addComponent(statusLabel, 0);

			layout.addStretch(10);
			return layout;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Fills pageCombo with entries 1 to 4 followed by a suffix. It selects index 2 before adding
	 * the item listener, so that initial selection does not reach itemStateChanged. Linear
	 * interpolation is the default.
	 */
	protected JComponent createIntervalPanel() {
		try {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			for (int i = 1; i <= pageCount; i++) {
				String item = Integer.toString(i) + strings[25];
				pageCombo.addItem(item);
			}
			pageCombo.setSelectedIndex(2);
			pageCombo.addItemListener(this);

			layout.addComponent(pageCombo, 0);
			layout.addComponent(autoCheck, 0);
			autoCheck.setSelected(true);
			autoCheck.addActionListener(this);

			GridLayoutWidget grid = layout.createGridLayoutWidget(3, strings[61], 0);
			int col = 0;
			grid.addSimple(col++, stepRadio, linearRadio);
			grid.addSimple(col++, new JLabel(strings[58]), sampleRateField);
			intervalGroup.add(stepRadio);
			intervalGroup.add(linearRadio);
			linearRadio.setSelected(true);

			// Shrinks the font of the layout by two.
			Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			panel.add(layout, strings[33]);
			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * The tree starts with a tree model built from an empty DelayModel, so it has a model before
	 * any named model is loaded. Tree clicks go to mouseClicked.
	 */
	protected JComponent createTreePanel() {
		/*** Panel combines Model Picker Tree and Map Plot Panel ***/
		try {
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget rowA = layout.createHorizontal(0, strings[49], 0);

			rowA.addComponent(modelNameList, 10);

			modelNameList.listener().addListener(this);

			openButton = rowA.createButton(strings[30], this, 0);

			LinearLayoutWidget buttonRow = LinearLayoutWidget.horz(0, null);
			showButton = buttonRow.createButton(strings[17], this, 1);
			wizardButton = buttonRow.createButton(strings[16], this, 1);

			renameButton = buttonRow.createButton(strings[55], this, 1);
			saveButton = buttonRow.createButton(strings[34], this, 0);
			layout.addComponent(buttonRow, 0);

			JLabel hintA = new JLabel(strings[21], JLabel.LEFT);
			hintA.setForeground(Color.blue);
			hintA.setBorder(BorderFactory.createRaisedBevelBorder());
			layout.addComponent(hintA, 0);

			JLabel hintB = new JLabel(strings[13], JLabel.LEFT);
			hintB.setForeground(Color.blue);
			hintB.setBorder(BorderFactory.createRaisedBevelBorder());
			layout.addComponent(hintB, 0);

			DelayModel emptyModel = new DelayModel();
			DelayTreeModel emptyTree = new DelayTreeModel(emptyModel);

			tree = new JTree();
			tree.setModel(emptyTree);
			tree.addMouseListener(this);
			treeScroll = new JScrollPane(tree);

			layout.addComponent(treeScroll, 10);
			split.setTopComponent(layout);
			split.setBottomComponent(upperView);
			split.setOneTouchExpandable(true);
			split.setDividerLocation(0.5D);
			upperView.plotPanel.getCanvas().clearLayers();
			// Completed strokes on the upper plot reach handleGenericObjectListener through this
			// listener registration.
			upperView.plotPanel.getCanvas().addHandler(eventHandler);
			eventHandler.addListener(this);
			return split;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Sets updating around the refill so list events do not reload a model. If listModelNames
	 * throws, updating stays true and list selections are ignored until a later refresh succeeds.
	 */
	protected void refreshModelList() {
		/*** Manage model list ***/
		try {
			updating = true;
			ArrayList<String> names = DelayModel.listModelNames();
			modelNameList.setStringArray(names);
			updating = false;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The four wizard pages share one DelayTimeWizardData built from the current model. Reopening
	 * the wizard for the same model re-initialises and resets that data instead of rebuilding the
	 * pages. Nothing is committed unless the dialog ends finished. After a commit, both views get
	 * the model again, rename is called with the wizard's name for both arguments, and a summary
	 * is appended to the session history and saved.
	 */
	protected void runModelWizard() {
		/*** Step through the wizard pages for the current model ***/
		try {
			if (wizardDialog == null) {
				wizardModel = new DelayTimeWizardData(currentModel);

				ArrayList<WizardDialog.WizardStep> steps = new ArrayList<WizardDialog.WizardStep>();
				ModelNamePanel namePanel = new ModelNamePanel(wizardModel);
				DelayModelPanel modelPanel = new DelayModelPanel(wizardModel);
				ModelInputPanel inputPanel = new ModelInputPanel(wizardModel);
				OutputPage outputPanel = new OutputPage(wizardModel);
				steps.add(new WizardDialog.WizardStep(namePanel, strings[35], strings[15]));
				steps.add(new WizardDialog.WizardStep(modelPanel, strings[7], strings[46]));
				steps.add(new WizardDialog.WizardStep(inputPanel, strings[23], strings[44]));
				steps.add(new WizardDialog.WizardStep(outputPanel, strings[12], strings[60]));

				// Dialog size is 600 by 550.
				wizardDialog = new WizardDialog(steps, strings[26], 600, 550);
			} else {
				wizardModel.initialize();
				wizardModel.reset();
			}

			wizardDialog.showDialog();

			if (!wizardDialog.finished)
				return;
			wizardModel.commit();

			lowerView.setModel(currentModel);
			upperView.setModel(currentModel);
			currentModel.rename(wizardModel.modelName, wizardModel.modelName);

			RefractionSession.getInstance().getDisplay().getHistory()
					.addWithTime(strings[36] + wizardModel.modelName);
			RefractionSession.getInstance().getDisplay().getHistory().add(wizardModel.summaryLine());
			RefractionSession.getInstance().getDisplay().getHistory().add(wizardModel.detailLine());
			RefractionSession.getInstance().getDisplay().getHistory().add(wizardModel.headerLine());

			// Adds an extra history line only for the zero-mean and tie-to-another modes; the tie
			// line also records the tie target.
			if (wizardModel.mode == DelayTimeSettings2.DelayMode.ZeroMean) {
				RefractionSession.getInstance().getDisplay().getHistory().add(strings[24]);
			}
			if (wizardModel.mode == DelayTimeSettings2.DelayMode.TieToAnother) {
				RefractionSession.getInstance().getDisplay().getHistory().add(strings[48] + wizardModel.tieTarget);
			}
			RefractionSession.getInstance().getDisplay().getHistory().save();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Opens the settings dialog for the tree row nearest the click, so a click below the last row
	 * picks the closest row. The screen location is overwritten because getClosestPathForLocation
	 * needs coordinates relative to the tree.
	 */
	@Override
	public void mouseClicked(MouseEvent event) {
		/*** Open Model Settings Dialog ***/
		try {

			Point point = event.getLocationOnScreen();
			point = event.getPoint();
			TraceDataModel traceModel = null;
			TreePath path = tree.getClosestPathForLocation(point.x, point.y);
			Object node = path.getLastPathComponent();

			if (node == null)
				return;
			// Both a trace node and a trace label resolve to a TraceDataModel; any other node type
			// ends the click.
			if (node instanceof TraceDataModel) {
				traceModel = (TraceDataModel) node;
			}
			if (node instanceof TraceLabel) {
				TraceLabel label = (TraceLabel) node;
				traceModel = label.getTrace();
			}
			if (traceModel == null)
				return;
			// Only elevation and velocity traces open the settings dialog.
			if ((traceModel.getSource() != NodeType.Elevation) && (traceModel.getSource() != NodeType.Velocity))
				return;

			ModelSettingsDialog2 dialog = new ModelSettingsDialog2(traceModel, currentModel);
			dialog.showDialog();
			// On confirm, the chosen delay is applied to the trace's group, both plots repaint,
			// and every page cell is recomputed from the updated model.
			if (dialog.getResult()) {
				double delay = dialog.getDelay();
				DelayAnchor anchor = traceModel.getGroup();
				DelayTimeModel timeModel = dialog.getModel();
				currentModel.applyValue(timeModel, anchor, traceModel, delay);
				lowerView.plotPanel.repaint();
				upperView.plotPanel.repaint();
				applyDelayToPages();
				currentModel.select(currentModel.getName(), true);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Setting the same tree model again makes the JTree rebuild from it. The row count is read
	 * once before expanding, so only that many rows, counted as they shift during expansion, are
	 * expanded.
	 */
	@Override
	public void onChange(Object source, String header) {
		try {
			tree.setModel(treeModel);
			int rowCount = tree.getRowCount();
			for (int i = 0; i < rowCount; i++) {
				tree.expandRow(i);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Holds the 63 label texts, filled once by the static initialiser and read by index throughout
	 * the class.
	 */
	private static final String[] strings;
    static {
        // Runs when the class is initialised, before any instance field initialiser reads strings.
        // It reads length-prefixed chunks from data, transforms each chunk character by character
        // and stores the results in order, interned, from slot 0 upward.
        String[] decoded = new String[63];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u001b';
        int pos = -1;
        outer: while (dataLength > 0) {
            int key = 26;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask cycles through seven constants by character position, so positions
                    // 0 and 7 share a mask.
                    switch (index % 7) {
                        case 0:
                            mask = 66;
                            break;
                        case 1:
                            mask = 122;
                            break;
                        case 2:
                            mask = 99;
                            break;
                        case 3:
                            mask = 16;
                            break;
                        case 4:
                            mask = 76;
                            break;
                        case 5:
                            mask = 6;
                            break;
                        default:
                            mask = 104;
                            break;
                    }
                    // Each character is XORed with the current key combined with its position
                    // mask; the key is 26 for the first chunk read in the outer loop and 119 for
                    // the follow-up chunk.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (mode == 0) {
                    decoded[count++] = value;
                    // The character at the new position gives the length of the next chunk; the
                    // outer loop ends when the position reaches the data length.
                    if ((pos += chunkLength) >= dataLength) {
                        break outer;
                    }
                    chunkLength = data.charAt(pos);
                } else {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0015';
                    pos = -1;
                }
                key = 119;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
        strings = decoded;
    }
    
}
