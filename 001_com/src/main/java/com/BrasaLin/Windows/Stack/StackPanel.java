package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeGainWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeScaleWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.VelocityModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Stack.StackLine;
import com.BrasaLin.Stack.StackLibrary;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RangeInputWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyEventHandler;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.LayoutOptions;
import com.BrasaLin.Windows.Shared.TabbedPanelWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class StackPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, StackLibrary.Listener, ApplicationFrame {
	private static final String[] STRINGS;
	static {
		String[] decoded = new String[63];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0004';
		int position = -1;

		outer:
		while (true) {
			if (encodedLength == 0) { STRINGS = decoded; break; }
			int seed = 43;
			position++;
			String part = encoded.substring(position, position + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int index = 0;

				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (stage) {
						case 0:
							decoded[count++] = value;
							if ((position += partLength) < encodedLength) {
								partLength = encoded.charAt(position);
								break;
							}
							STRINGS = decoded;
							break outer;
						default:
							decoded[count++] = value;
							if ((position += partLength) < encodedLength) {
								partLength = encoded.charAt(position);
								continue outer;
							}
							encoded = "";
							encodedLength = "".length();
							partLength = '\u0004';
							position = -1;
							break;
						}
						seed = 86;
						position++;
						part = encoded.substring(position, position + partLength);
						stage = 0;
						break;
					}

					int key;

					switch (index % 7) {
					case 0:
						key = 52;
						break;
					case 1:
						key = 127;
						break;
					case 2:
						key = 48;
						break;
					case 3:
						key = 46;
						break;
					case 4:
						key = 44;
						break;
					case 5:
						key = 123;
						break;
					default:
						key = 58;
						break;
					}

					chars[index] = (char) (chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}
	}

	protected TabbedPanelWidget tabs;
	protected SequenceEditorWidget sequenceWidget;
	protected JButton runButton;
	protected EnsembleSettingsWidget ensembleView;
	protected EnsembleWorker_Sequence sequenceWorker;

	protected JCheckBox showTracesCheck;
	protected JCheckBox showAxesCheck;

	protected ParameterTree parameters;
	protected String parameterFile;
	protected LayoutOptions fieldHelper;

	protected GridLayoutWidget gridLayout;
	protected JTextField minVelocityField;
	protected JTextField maxVelocityField;
	protected JTextField traceCountField;
	protected JTextField minOffsetField;
	protected JTextField maxOffsetField;

	protected JTextField stepField;
	protected JTextField minDistanceField;
	protected JTextField maxDistanceField;
	protected JTextField sampleField;
	protected JCheckBox reverseCheck;
	protected ModelGrid plotPanel;
	protected MapPanel plotWidget;
	protected JButton okButton;
	protected JButton refreshButton;
	protected JComboBox<String> filterSizeCombo;
	protected JCheckBox showCmpCheck;
	protected JButton loadButton;

	protected StackSelector fileSelector;
	protected RangeInputWidget ensembleOverlay;
	protected RangeInputWidget sequenceOverlay;

	protected Ensemble gatherEnsemble;
	protected Ensemble workEnsemble;
	protected Ensemble resultEnsemble;

	protected String selectedFile;
	protected StackLibrary stackModel;

	protected ClickEventHandler pickHandler;
	protected KeyEventHandler zoomHandler;

	protected boolean hasSparseData;

	public EnsembleWorker_Sequence getSequenceWorker() {
		return this.sequenceWorker;
	}

	@Override
	public String getTitle() {
		return STRINGS[12];
	}

	@Override
	public String getDescription() {
		return STRINGS[41];
	}

	@Override
	public String getSubtitle() {
		return STRINGS[24];
	}

	@Override
	public boolean isClosable() {
		return true;
	}

	public StackPanel() {
		super(1);
		this.tabs = new TabbedPanelWidget();
		this.parameters = new ParameterTree();
		this.fieldHelper = new LayoutOptions();
		this.minVelocityField = new JTextField(STRINGS[4]);
		this.maxVelocityField = new JTextField(STRINGS[50]);
		this.traceCountField = new JTextField(STRINGS[47]);
		this.minOffsetField = new JTextField("");
		this.maxOffsetField = new JTextField(STRINGS[0]);
		this.stepField = new JTextField("");
		this.minDistanceField = new JTextField(STRINGS[38]);
		this.maxDistanceField = new JTextField(STRINGS[3]);
		this.sampleField = new JTextField(STRINGS[13]);
		this.reverseCheck = new JCheckBox(STRINGS[19]);
		this.plotWidget = new MapPanel(false);
		this.filterSizeCombo = new JComboBox<>();
		this.showCmpCheck = new JCheckBox(STRINGS[1]);
		this.gatherEnsemble = new Ensemble();
		this.workEnsemble = new Ensemble();
		this.pickHandler = new ClickEventHandler(1);
		this.zoomHandler = new KeyEventHandler();
		this.hasSparseData = false;

		try {
			RefractionSession refr = RefractionSession.getInstance();
			this.stackModel = RefractionSession.getInstance().getStackLibrary();
			this.stackModel.addListener(this);
			this.setLeftComponent(this.createLeftPanel());
			this.setRightComponent(this.createPlotPanel());
			this.parameterFile = refr.projectPath() + STRINGS[58];
			this.parameters.read(this.parameterFile);
			this.fieldHelper.addParameter(STRINGS[52], this.minVelocityField, STRINGS[48]);
			this.fieldHelper.addParameter(STRINGS[54], this.maxVelocityField, STRINGS[62]);
			this.fieldHelper.addParameter(STRINGS[21], this.traceCountField, STRINGS[26]);
			this.fieldHelper.addParameter(STRINGS[40], this.minOffsetField, "");
			this.fieldHelper.addParameter(STRINGS[25], this.maxOffsetField, STRINGS[43]);
			this.fieldHelper.addParameter(STRINGS[11], this.stepField, "");
			this.fieldHelper.addParameter(STRINGS[36], this.minDistanceField, STRINGS[31]);
			this.fieldHelper.addParameter(STRINGS[59], this.maxDistanceField, STRINGS[27]);
			this.fieldHelper.addParameter(STRINGS[33], this.sampleField, STRINGS[23]);
			this.fieldHelper.load(this.parameters.ParameterTree_get(STRINGS[60]));
			this.ensembleView.loadParameters(this.parameters);
			Messenger.singleton().addListener(this);
			this.redrawPlot();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void saveParameters() {
		try {
			this.fieldHelper.storeParameters();
			this.ensembleView.storeParameters();
			this.parameters.save(this.parameterFile);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void onStackEvent(String fieldName, StackLibrary.StackEvent event) {
	}

	protected JComponent createPlotPanel() {
		try {
			this.plotPanel = new ModelGrid(this);
			this.plotPanel.setSelectedName(this.fileSelector.getSelectedStack());
			PrintStream out = System.out;
			String selectedName = this.fileSelector.getSelectedStack();
			out.println(STRINGS[51] + selectedName);
			this.plotPanel.setEnsembleSettings(this.ensembleView);
			return this.plotPanel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createParameterPanel() {
		try {
			GridLayoutWidget grid = new GridLayoutWidget(0, STRINGS[5]);
			int row = 0;
			grid.addSimple(row++, new JLabel(STRINGS[14]), this.minVelocityField);
			grid.addSimple(row++, new JLabel(STRINGS[56]), this.maxVelocityField);
			grid.addSimple(row++, new JLabel(STRINGS[35]), this.traceCountField);
			grid.addSimple(row++, new JLabel(STRINGS[20]), this.minOffsetField);
			grid.addSimple(row++, new JLabel(STRINGS[9]), this.maxOffsetField);
			grid.addSimple(row++, new JLabel(STRINGS[53]), this.stepField);
			grid.addSimple(row++, new JLabel(STRINGS[29]), this.sampleField);
			grid.addSimple(row++, new JLabel(STRINGS[49]), this.minDistanceField);
			grid.addSimple(row++, new JLabel(STRINGS[28]), this.maxDistanceField);
			this.reverseCheck.addActionListener(this);
			this.minVelocityField.addActionListener(this);
			this.maxVelocityField.addActionListener(this);
			this.traceCountField.addActionListener(this);
			this.minOffsetField.addActionListener(this);
			this.maxOffsetField.addActionListener(this);
			this.stepField.addActionListener(this);
			this.minDistanceField.addActionListener(this);
			this.maxDistanceField.addActionListener(this);
			this.sampleField.addActionListener(this);
			return grid;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createControlPanel() {
		String[] flags = StackFlags.get();

		try {
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			this.fileSelector = new StackSelector(this);
			panel.addComponent(this.fileSelector, 0);
			this.selectedFile = this.fileSelector.getSelectedStack();
			panel.addComponent(this.createParameterPanel(), 0);
			this.loadButton = panel.createButton(STRINGS[42], this, 0);
			panel.addComponent(this.showCmpCheck, 0);
			this.showCmpCheck.addActionListener(this);
			LinearLayoutWidget filterRow = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[6], 0);
			this.filterSizeCombo.addItem(STRINGS[8]);

			addItems: {
				twoDimensional: {
					if (RefractionSession.getInstance().is3D()) {
						int step = 1;

						while (step <= 3) {
							int size = 2 * step + 1;
							String item = String.format(STRINGS[45], size, size);
							this.filterSizeCombo.addItem(item);
							step++;
							if (flags != null) {
								break addItems;
							}
						}

						if (flags == null) {
							break twoDimensional;
						}
					}

					int step = 1;

					while (step <= 3) {
						int size = 2 * step + 1;
						String item = String.format(STRINGS[30], size);
						this.filterSizeCombo.addItem(item);
						step++;
						if (flags != null) {
							break addItems;
						}
					}
				}

				this.filterSizeCombo.setSelectedIndex(0);
				filterRow.addComponent(this.filterSizeCombo, 10);
			}

			panel.addComponent(new JLabel(STRINGS[10]), 0);
			this.plotWidget.setAxesVisible(false, false);
			this.plotWidget.setStatusVisible(false, false);
			panel.addComponent(this.plotWidget, 10);
			this.pickHandler.addListener(this);
			this.zoomHandler.addListener(this);
			LinearLayoutWidget buttonRow = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			this.okButton = buttonRow.createButton(STRINGS[15], this, 0);
			this.refreshButton = buttonRow.createButton(STRINGS[55], this, 0);
			buttonRow.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createDisplayPanel() {
		try {
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			this.showTracesCheck = new JCheckBox(STRINGS[17]);
			this.showAxesCheck = new JCheckBox(STRINGS[34]);
			this.showTracesCheck.setSelected(true);
			this.showAxesCheck.setSelected(false);
			this.showTracesCheck.addActionListener(this);
			this.showAxesCheck.addActionListener(this);
			panel.addComponent(this.showTracesCheck, 0);
			panel.addComponent(this.showAxesCheck, 0);
			panel.createGapLabel(20);
			this.ensembleView = new EnsembleSettingsWidget(STRINGS[32]);
			panel.addComponent(this.ensembleView, 0);
			panel.addStretch(10);
			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createLeftPanel() {
		try {
			RefractionSession session = RefractionSession.getInstance();
			String sequenceFile = session.projectPath() + STRINGS[7];
			LinearLayoutWidget sequencePanel = LinearLayoutWidget.vert(3, null);
			this.runButton = sequencePanel.createButton(STRINGS[2], this, 0);
			this.sequenceWidget = new SequenceEditorWidget(STRINGS[22], EnsembleWorker_Sequence.SequenceType.Interactive);
			this.sequenceWidget.loadFile(sequenceFile);
			sequencePanel.addComponent(this.sequenceWidget, 10);
			this.sequenceWorker = this.sequenceWidget.getSequence();
			this.sequenceWorker.addListener(this);
			// an empty sequence gets two default amplitude workers
			if (this.sequenceWorker.size() < 1) {
				this.sequenceWorker.add(new AmplitudeGainWorker());
				this.sequenceWorker.add(new AmplitudeScaleWorker());
			}

			this.tabs.addTab(ButtonDirection.Basemap, this.createControlPanel(), STRINGS[39]);
			this.tabs.addTab(ButtonDirection.Sequence, sequencePanel, STRINGS[46]);
			this.tabs.addTab(ButtonDirection.Wiggle, this.createDisplayPanel(), STRINGS[57]);
			this.tabs.setPreferredSize(new Dimension(300, 500));
			Tools_FontChanger.changeSizeOfFont(this.runButton, 2);
			return this.tabs;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected void applyParameters() {
		try {
			StackParameters settings = this.plotPanel.getStackParameters();
			settings.reversed = this.reverseCheck.isSelected();
			double minDistance = Tools_Widget.extractDouble(this.minDistanceField, 0.0D, 0.0D, 25000.0D);
			double maxDistance = Tools_Widget.extractDouble(this.maxDistanceField, 0.0D, minDistance + 100.0D, 30000.0D);
			settings.setDistanceRange(minDistance, maxDistance);
			this.plotPanel.setDistanceRange(minDistance, maxDistance);
			double minVelocity = Tools_Widget.extractDouble(this.minVelocityField, 1000.0D, 10.0D, 25000.0D);
			double maxVelocity = Tools_Widget.extractDouble(this.maxVelocityField, 7000.0D, minVelocity + 100.0D, 30000.0D);
			int traceCount = Tools_Widget.extractInteger(this.traceCountField, 50, 20, 200);
			settings.setVelocityRange(minVelocity, maxVelocity);
			settings.setTraceCount(traceCount);
			double minOffset = Tools_Widget.extractDouble(this.minOffsetField, 100.0D, 0.0D, 3000.0D);
			double maxOffset = Tools_Widget.extractDouble(this.maxOffsetField, 2000.0D, minOffset + 100.0D, 100000.0D);
			double offsetStep = Tools_Widget.extractDouble(this.stepField, 8.0D, 1.0D, 32.0D);
			settings.setOffsetRange(minOffset, maxOffset);
			settings.setOffsetStep(offsetStep);
			double sampleInterval = Tools_Widget.extractDouble(this.sampleField, 25.0D, 5.0D, 200.0D);
			settings.setSampleInterval(sampleInterval);
			this.saveParameters();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected void redrawPlot() {
		try {
			RefractionSession.getInstance();
			PlotCanvas canvas = this.plotWidget.getCanvas();
			canvas.clearLayers();
			canvas.resetView();
			canvas.addLayer(RefractionUtils.createPointLayer(STRINGS[61]), -9999);
			canvas.addLayer(RefractionUtils.createPointLayer(STRINGS[37]), -9999);
			StackLine line = this.stackModel.get(this.selectedFile);
			this.hasSparseData = false;
			if (this.showCmpCheck.isSelected()) {
				SparseCmpGatherManager gathers = RefractionSession.getInstance().getSparseCmpGatherManager();
				if (gathers.size() > 0) {
					SparseCmpPaintable gatherPaintable = new SparseCmpPaintable(gathers);
					canvas.addLayer(gatherPaintable, -9999);
					this.hasSparseData = true;
				}
			}

			canvas.addLayer(line, -9999);
			canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
			canvas.resetView();
			canvas.resetView();
			canvas.redraw();
			canvas.addHandler(this.pickHandler);
			canvas.addHandler(this.zoomHandler);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void handleMessenger(Messenger.Message msg, Object objectSender, Object objectData) {
		try {
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected DatabaseConnection getDataSource() {
		try {
			return RefractionSession.getInstance().getDatabase();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	protected void chooseAndLoadFile() {
		try {
			String strFileName = Tools_Chooser.getFileName();
			if (strFileName.length() < 3) {
				return;
			}

			StackLine line = this.stackModel.get(this.selectedFile);
			line.importFile(strFileName);
			this.stackModel.save(this.selectedFile);
			this.redrawPlot();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.loadButton) {
				this.chooseAndLoadFile();
				return;
			}

			if (e.getSource() == this.showCmpCheck) {
				this.redrawPlot();
				return;
			}

			try {
				if (e.getSource() == this.runButton) {
					this.runButton.setForeground(Color.BLACK);
					this.runWorkflow(false);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			if (e.getSource() == this.showTracesCheck) {
				this.plotPanel.setShowTraces(this.showTracesCheck.isSelected());
				return;
			}

			if (e.getSource() == this.showAxesCheck) {
				this.plotPanel.setShowAxes(this.showAxesCheck.isSelected());
				return;
			}

			if (e.getSource() != this.minVelocityField) {
				try {
					if (e.getSource() != this.maxVelocityField) {
						try {
							if (e.getSource() != this.traceCountField) {
								try {
									if (e.getSource() != this.minOffsetField) {
										try {
											if (e.getSource() != this.maxOffsetField) {
												try {
													if (e.getSource() != this.minDistanceField) {
														try {
															if (e.getSource() != this.maxDistanceField) {
																try {
																	if (e.getSource() != this.stepField) {
																		if (e.getSource() != this.sampleField) {
																			if (e.getSource() == this.reverseCheck) {
																			}

																			if (e.getSource() == this.refreshButton) {
																				this.redrawPlot();
																				return;
																			}

																			return;
																		}
																	}
																} catch (Exception ex) {
																	throw wrapException(ex);
																}
															}
														} catch (Exception ex) {
															throw wrapException(ex);
														}
													}
												} catch (Exception ex) {
													throw wrapException(ex);
												}
											}
										} catch (Exception ex) {
											throw wrapException(ex);
										}
									}
								} catch (Exception ex) {
									throw wrapException(ex);
								}
							}
						} catch (Exception ex) {
							throw wrapException(ex);
						}
					}
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}

			this.applyParameters();
			this.plotPanel.computeStack();
			this.plotPanel.refreshAxes();
			this.plotPanel.refreshPlots();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void selectNearestGather() {
		String[] flags = StackFlags.get();

		try {
			StackLine line = this.stackModel.get(this.selectedFile);

			select: {
				if (this.hasSparseData) {
					RefractionSession session = RefractionSession.getInstance();
					SparseCmpGatherManager gathers = session.getSparseCmpGatherManager();
					gathers.selectNearestCMP(this.pickHandler.worldX, this.pickHandler.worldY, this.gatherEnsemble);
					session.getTraceData().traceTable().fillEnsembleHeaders(this.gatherEnsemble);
					session.prepareEnsemble(this.gatherEnsemble, true, true);
					session.processEnsemble(this.gatherEnsemble);
					int pixelX = this.plotWidget.toPixelX(gathers.currentCmpX);
					int pixelY = this.plotWidget.toPixelY(gathers.currentCmpY);
					line.selectAt(pixelX, pixelY);
					this.runWorkflow(true);
					if (flags == null) {
						break select;
					}
				}

				boolean selected = line.selectAt(this.pickHandler.pixelX, this.pickHandler.pixelY);
				if (selected) {
					this.binEnsemble();
				}
			}

			PlotCanvas canvas = this.plotWidget.getCanvas();
			canvas.redraw();
			canvas.repaint();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected void runWorkflow(boolean bReuseInputEnsemble) {
		String[] flags = StackFlags.get();

		try {
			run: {
				if (this.gatherEnsemble == null) {
					this.resultEnsemble = null;
					if (flags == null) {
						break run;
					}
				}

				this.gatherEnsemble.copyToOtherEnsemble(this.workEnsemble);
				this.resultEnsemble = this.sequenceWorker.work(this.workEnsemble);
			}

			this.applyParameters();
			this.plotPanel.setEnsemble(this.resultEnsemble);
			long start = System.currentTimeMillis();
			this.plotPanel.computeStack();
			long elapsed = System.currentTimeMillis() - start;
			PrintStream out = System.out;
			int traceCount = this.resultEnsemble.traceCount();
			out.println(STRINGS[18] + elapsed + STRINGS[16] + traceCount);
			this.plotPanel.refreshAxes();
			this.plotPanel.refreshPlots();
			this.runButton.setForeground(Color.BLACK);
			this.runButton.repaint();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void binEnsemble() {
		String[] flags = StackFlags.get();

		try {
			this.reset();
			StackLine line = this.stackModel.get(this.selectedFile);

			bin: {
				if (RefractionSession.getInstance().is3D()) {
					Grid3D_Conversion grid = RefractionSession.getInstance().getGrid3D();
					int filterIndex = this.filterSizeCombo.getSelectedIndex();
					grid.setWorldLocation(line.location.x, line.location.y);
					this.gatherEnsemble.clearTraces(false);
					RefractionSession.getInstance().ensemble_Bin3D(this.gatherEnsemble, grid.inlineNumber, grid.crosslineNumber, filterIndex, true);
					if (flags == null) {
						break bin;
					}
				}

				VelocityModel model = RefractionSession.getInstance().getVelocityModel();
				int filterIndex = this.filterSizeCombo.getSelectedIndex();
				int binIndex = model.nearestBin(line.location.x, line.location.y);
				this.gatherEnsemble.clearTraces(false);
				RefractionSession.getInstance().ensemble_Bin2D(this.gatherEnsemble, binIndex, filterIndex, true);
			}

			this.runWorkflow(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void reset() {
	}

	public void handleGenericObjectListener(Object objectSender, Object objectData) {
		try {
			if (objectSender == this.plotPanel) {
			}

			if (objectSender == this.fileSelector) {
				System.out.println(STRINGS[44]);
				this.selectedFile = this.fileSelector.getSelectedStack();
				this.plotPanel.setSelectedName(this.selectedFile);
				this.plotPanel.setEnsemble((Ensemble) null);
				this.redrawPlot();
				return;
			}

			if (objectSender == this.zoomHandler) {
				if (this.zoomHandler.keyCode != 82) {
					return;
				}

				StackLine line = this.stackModel.get(this.selectedFile);

				try {
					line.removePoint(this.zoomHandler.pixelX, this.zoomHandler.pixelY);
					if (line.location == null) {
						this.reset();
					}
				} catch (Exception ex) {
					throw wrapException(ex);
				}

				this.stackModel.fireChanged(this.selectedFile);
				this.plotWidget.getCanvas().repaint();
				return;
			}

			if (objectSender == this.sequenceWorker) {
				this.runButton.setForeground(Color.red);
				return;
			}

			if (objectSender != this.pickHandler) {
				return;
			}

			this.selectNearestGather();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	private static Exception wrapException(Exception ex) {
		return ex;
	}
}
