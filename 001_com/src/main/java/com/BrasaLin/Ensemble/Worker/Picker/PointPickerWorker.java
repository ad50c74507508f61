package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PointPickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener,ActionListener,ItemListener {

	protected Ensemble ensemble = null;
	protected float values[]=null;
	//=============================== Widgets ======================================================================
	protected JTabbedPane tabbedPane;
	protected SliderWidget slider;
	protected JTextField pickerField;
	protected JComboBox<String> primaryCombo,secondaryCombo;
	protected JButton actionButton;
	protected JCheckBox checkBox;
	protected JTextField minValueField,maxValueField;
	//============================ Parameters  =====================================================================
	public boolean enabled = false;
	public double minValue=0.0,maxValue=0.0;

	protected String title = strings[37];
	private static final String[] strings;

	//=== Decodes the encoded string table used by this worker
	static {
		String[] decoded = new String[49];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u000e';
		int pos = -1;
		outer: while (true) {
			if (dataLength == 0) { strings = decoded; break outer; }
			int key = 85;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int chunkKey = key;
				int index = 0;
				while (true) {
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = chunkKey;
					charCount = remaining;
					if (remaining <= index) {
						String value = new String(buffer).intern();
						int countCopy = charCount;
						switch (currentStage) {
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0007';
								pos = -1;
								break;
						}
						key = 79;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					char[] target = buffer;
					int charKey = chunkKey;
					int charIndex = index;
					char current = target[charIndex];
					int mask;
					switch (index % 7) {
						case 0:
							mask = 100;
							break;
						case 1:
							mask = 7;
							break;
						case 2:
							mask = 32;
							break;
						case 3:
							mask = 65;
							break;
						case 4:
							mask = 123;
							break;
						case 5:
							mask = 117;
							break;
						default:
							mask = 81;
							break;
					}
					target[charIndex] = (char) (current ^ (charKey ^ mask));
					index++;
				}
			}
		}
	}

	public PointPickerWorker() {
		try {
			enabled = true;
			title = strings[39];
			category = strings[8];
			description = strings[16];
			editable = true;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return strings[6];
	}

	public void handleParameterWidgetChanged(Object source) {
		try {
			storeParameters(true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if(tabbedPane == null) return ;
			storeParameters(false);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		int keyState[] = PickingWorker.getKeyState();
		try {
			if(tabbedPane == null) {
				RefractionSession refraction = RefractionSession.getInstance();
				boolean isClusterMode = refraction.isWindowMode();

				tabbedPane = new JTabbedPane();
				LinearLayoutWidget tab;

				tab = LinearLayoutWidget.vert(3,null);
				tabbedPane.addTab(strings[9],tab);

				JLabel label = new JLabel(strings[36]);
				label.setBorder(BorderFactory.createRaisedBevelBorder());
				tab.addComponent(label,0);

				double sliderValue = parameters.double_get(strings[45],20.0);
				slider = new SliderWidget(this,null,strings[24],0,sliderValue,0.1,100.0);
				slider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
				tab.addComponent(slider,0);

				primaryCombo = new JComboBox<String>();
				secondaryCombo = new JComboBox<String>();

				primaryCombo.addItem(strings[38]);
				primaryCombo.addItem(strings[41]);
				primaryCombo.addItem(strings[47]);
				primaryCombo.addItem(strings[34]);
				primaryCombo.addItem(strings[27]);
				primaryCombo.addItem(strings[15]);

				secondaryCombo.addItem(strings[38]);
				secondaryCombo.addItem(strings[41]);
				secondaryCombo.addItem(strings[12]);
				secondaryCombo.addItem(strings[19]);
				secondaryCombo.addItem(strings[23]);
				secondaryCombo.addItem(strings[17]);

				String primarySel = parameters.string_get(strings[7],strings[12]);
				String secondarySel = parameters.string_get(strings[48],strings[38]);

				primaryCombo.setSelectedItem(primarySel);
				secondaryCombo.setSelectedItem(secondarySel);

				primaryCombo.addActionListener(this);
				secondaryCombo.addActionListener(this);

				LinearLayoutWidget subTab = tab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,strings[26],0);
				LinearLayoutWidget combo = subTab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
				combo.addComponent(new JLabel(strings[2]),0);
				combo.addComponent(primaryCombo,10);
				combo = subTab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
				combo.addComponent(new JLabel(strings[43]),0);
				combo.addComponent(secondaryCombo,10);

				//=== Button text depends on the mode and on the key state
				String buttonText = "";
				if(isClusterMode) {
					buttonText = strings[44];
					if(keyState == null) {
						buttonText = strings[31];
					}
				} else {
					buttonText = strings[31];
				}
				actionButton = tab.createButton(buttonText,this,0);

				tab = LinearLayoutWidget.vert(3,null);
				tabbedPane.addTab(strings[46],tab);

				GridLayoutWidget grid = tab.createGridLayoutWidget(0,strings[4],0);
				int row = 0;
				checkBox = new JCheckBox(strings[35]);
				checkBox.setSelected(parameters.bool_get(strings[5],false));
				grid.addComponent(checkBox, row, 1, 1.0, 10.0);
				row++;

				minValueField = new JTextField(parameters.string_get(strings[0], ""));
				maxValueField = new JTextField(parameters.string_get(strings[10], strings[21]));
				grid.addSimple(row++,new JLabel(strings[13]),minValueField);
				grid.addSimple(row++,new JLabel(strings[33]),maxValueField);

				tab.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(tabbedPane, -2, null, true);

			}
			return tabbedPane;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void applyDefaults() {
		try {
			parameters.bool_put(strings[18], true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void storeParameters(boolean notify) {
		try {
			if(tabbedPane == null) return ;

			parameters.double_put(strings[45],slider.getDoubleValue());
			parameters.string_put(strings[7],primaryCombo.getSelectedItem().toString());

			parameters.string_put(strings[48],secondaryCombo.getSelectedItem().toString());

			parameters.bool_put(strings[40],checkBox.isSelected());
			parameters.double_put(strings[1],Tools_Widget.extractDouble(minValueField, 0.0, 0.0, 1000000.0));
			parameters.double_put(strings[25],Tools_Widget.extractDouble(maxValueField, 0.0, 0.0, 1000000.0));

			enabled = parameters.bool_get(strings[5],false);
			minValue = parameters.double_get(strings[0],0.0);
			maxValue = parameters.double_get(strings[10],1000000.0);
			if(notify) broadcast(this,strings[22]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName() {
		try {
			return parameters.string_get(strings[42], strings[28]);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			return "";
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		try {
			storeParameters(true);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if(actionButton == event.getSource()) {
				broadcast(this,strings[20]);
				return;
			}

			storeParameters(true);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	protected void work(Ensemble inputEnsemble) throws Exception {
		try {
			RefractionSession refraction = RefractionSession.getInstance();
			boolean isClusterMode = refraction.isWindowMode();

			this.ensemble = inputEnsemble;
			//================================================================
			double sliderValue = parameters.double_get(strings[32], 20.0);
			sliderValue = Math.max(sliderValue, 0.1);
			sliderValue = Math.min(sliderValue, 100.0);
			String primarySel = parameters.string_get(strings[11], strings[30]);
			String secondarySel = parameters.string_get(strings[48],strings[38]);
			boolean secondarySingle = parameters.bool_get(strings[14], false);
			//=========
			sliderValue *= 0.01f;	//=== Convert into 0 to 1 range
			//=================================================================

			try {
				EnsemblePicks.computePicks(inputEnsemble,primarySel,secondarySel,(float)sliderValue);
				inputEnsemble.pickPlotData().addRequiredPick(secondarySel);
				if(isClusterMode == false) {
					inputEnsemble.pickPlotData().add(secondarySel, Color.red, 9, Java2D_PointSymbol.FilledOval);
				}
			} catch(Exception e) {
				throw e;
			}

			hasOutputPick = true;
			outputPickName = secondarySel;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			workSucceeded = false;
			statusMessage = e.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int channel) throws Exception {
		try {
			if(channel != 0) return false;
			return ensemble != null;
		} catch(Exception e) {
			throw unwrap(e);
		}
	}

	public String outputName(int channel) throws Exception {
		try {
			if(channel == 0) return strings[29];
		} catch(Exception e) {
			throw unwrap(e);
		}
		return strings[3];
	}

	@Override
	public Ensemble output(int channel) throws Exception {
		try {
			if(channel == 0) {
				return ensemble;
			}
			return null;
		} catch(Exception e) {
			throw unwrap(e);
		}
	}

	private static Exception unwrap(Exception e) {
		return e;
	}

}
