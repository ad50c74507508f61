package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RefractionWizardPage extends LinearLayoutWidget implements WizardPage, ActionListener,
		GenericObjectListener.Listener {
	protected SegyImportSettings settings;
	protected JCheckBox enableCheck = new JCheckBox(labels[25]);
	protected JTextField velocityField = new JTextField(labels[33]);
	protected JTextField scaleField = new JTextField("");
	protected JCheckBox filterCheck = new JCheckBox(labels[9]);
	protected JTextField filterMinField = new JTextField("");
	protected JTextField filterMaxField = new JTextField(labels[14]);
	protected JCheckBox limitCheck = new JCheckBox(labels[3]);
	protected JTextField limitMinField = new JTextField("");
	protected JTextField limitMaxField = new JTextField("");
	protected JCheckBox smoothCheck = new JCheckBox(labels[23]);
	protected JCheckBox defaultCheck = new JCheckBox(labels[6]);
	protected JTextField smoothField = new JTextField("");
	protected JCheckBox altCheck = new JCheckBox(labels[24]);
	protected JTextField altMinField = new JTextField(labels[16]);
	protected JTextField altMaxField = new JTextField(labels[21]);
	protected JCheckBox extraCheck = new JCheckBox(labels[12]);
	protected JTextField extraField1 = new JTextField(labels[13]);
	protected JTextField extraField2 = new JTextField(labels[31]);
	protected JCheckBox[] rowChecks;
	protected JComboBox[] rowCombos;
	protected JTextField[] rowFields1;
	protected JTextField[] rowFields2;
	protected JTextField[] rowFields3;
	protected GridLayoutWidget rowGrid;
	protected int rowCount;

	public RefractionWizardPage(SegyImportSettings pageSettings) {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		this.rowCount = 3;
		try {
			this.settings = pageSettings;
			this.addComponent(this.createMainPanel(), 0);
			this.addComponent(this.createAltPanel(), 0);
			this.addComponent(this.createExtraPanel(), 0);
			this.addStretch(10);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	public void handleGenericObjectListener(Object source, Object value) {
		try {
			this.updateEnabledState();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	protected void updateEnabledState() {
		int flowFlag = SegyImportSettings.getMode();

		try {
			boolean modeMatches = this.settings.mode.equalsIgnoreCase(labels[27]);
			boolean enabled = this.enableCheck.isSelected();

			JTextField field;
			int row = 0;
			while (true) {
				if (row < this.rowCount) {
					try {
						this.rowChecks[row].setEnabled(this.enableCheck.isSelected());
						this.rowCombos[row].setEnabled(this.enableCheck.isSelected());
						this.rowFields1[row].setEnabled(this.enableCheck.isSelected());
						this.rowFields2[row].setEnabled(this.enableCheck.isSelected());
						this.rowFields3[row].setEnabled(this.enableCheck.isSelected());
					} catch (Exception e) {
						throw passException(e);
					}

					++row;
					if (flowFlag != 0) {
						break;
					}
					continue;
				}

				this.velocityField.setEnabled(this.enableCheck.isSelected());
				this.scaleField.setEnabled(this.enableCheck.isSelected());
				this.smoothField.setEnabled(this.smoothCheck.isSelected());
				this.defaultCheck.setEnabled(this.smoothCheck.isSelected());
				break;
			}

			try {
				field = this.limitMinField;
			} catch (Exception e) {
				throw passException(e);
			}

			try {
				field.setEnabled(this.limitCheck.isSelected() & this.enableCheck.isSelected());
				field = this.limitMaxField;
			} catch (Exception e) {
				throw passException(e);
			}

			try {
				field.setEnabled(this.limitCheck.isSelected() & this.enableCheck.isSelected());
				field = this.filterMinField;
			} catch (Exception e) {
				throw passException(e);
			}

			try {
				field.setEnabled(this.filterCheck.isSelected() & this.enableCheck.isSelected());
				field = this.filterMaxField;
			} catch (Exception e) {
				throw passException(e);
			}

			try {
				field.setEnabled(this.filterCheck.isSelected() & this.enableCheck.isSelected());
				if (!modeMatches || !enabled) {
					this.altCheck.setSelected(false);
					this.altCheck.setEnabled(false);
					if (flowFlag != 0) {
						this.altCheck.setEnabled(true);
					}
				} else {
					this.altCheck.setEnabled(true);
				}
			} catch (Exception e) {
				throw passException(e);
			}

			try {
				field = this.altMinField;
			} catch (Exception e) {
				throw passException(e);
			}

			try {
				field.setEnabled(modeMatches && this.altCheck.isSelected());
				field = this.altMaxField;
			} catch (Exception e) {
				throw passException(e);
			}

			try {
				field.setEnabled(modeMatches && this.altCheck.isSelected());
				this.extraCheck.setEnabled(enabled);
				if (!enabled) {
					this.extraCheck.setSelected(false);
				}
			} catch (Exception e) {
				throw passException(e);
			}

			this.extraField2.setEnabled(this.extraCheck.isSelected());
			this.extraField1.setEnabled(this.extraCheck.isSelected());
			ArrayList<float[]> values = new ArrayList<>();
			int index = 0;

			while (index < values.size()) {
				float[] value = values.get(index);

				try {
					index++;
					if (flowFlag != 0) {
						return;
					}
				} catch (Exception e) {
					throw passException(e);
				}
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			this.handleGenericObjectListener(null, null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	protected JComponent createExtraPanel() {
		try {
			JLabel warningLabel = new JLabel(labels[19]);
			warningLabel.setForeground(Color.red);
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3, labels[2]);
			panel.addComponent(warningLabel, 0);
			panel.addComponent(this.extraCheck, 0);
			panel.addHorzPair(new JLabel(labels[35]), 0, this.extraField1, 10);
			panel.addHorzPair(new JLabel(labels[26]), 0, this.extraField2, 10);
			this.extraField1.setEnabled(false);
			this.extraField2.setEnabled(false);
			this.extraCheck.addActionListener(this);
			this.extraCheck.setEnabled(false);
			return panel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createAltPanel() {
		try {
			JLabel warningLabel = new JLabel(labels[38]);
			warningLabel.setForeground(Color.red);
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3, labels[5]);
			String warning = labels[37];
			panel.addComponent(warningLabel, 0);
			panel.addComponent(new JLabel(warning), 0);
			panel.addComponent(this.altCheck, 0);
			panel.addHorzPair(new JLabel(labels[20]), 0, this.altMinField, 10);
			panel.addHorzPair(new JLabel(labels[32]), 0, this.altMaxField, 10);
			this.altMinField.setEnabled(false);
			this.altMaxField.setEnabled(false);
			this.altCheck.addActionListener(this);
			this.altCheck.setEnabled(false);
			return panel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createMainPanel() {
		int flowFlag = SegyImportSettings.getMode();

		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3, labels[28]);
			panel.addComponent(new JLabel(labels[15]), 0);
			panel.addComponent(this.enableCheck, 0);
			GridLayoutWidget grid = panel.createGridLayoutWidget(0, 0);
			int gridRow;
			grid.addSimple(gridRow = 0, new JLabel(labels[22]), this.velocityField);
			grid.addSimple(++gridRow, new JLabel(labels[10]), this.scaleField);
			grid.addSimple(++gridRow, new JLabel(" "), this.filterCheck);
			grid.addSimple(++gridRow, new JLabel(labels[7]), this.filterMinField);
			grid.addSimple(++gridRow, new JLabel(labels[17]), this.filterMaxField);
			grid.addSimple(++gridRow, new JLabel(" "), this.limitCheck);
			grid.addSimple(++gridRow, new JLabel(labels[29]), this.limitMinField);
			grid.addSimple(++gridRow, new JLabel(labels[8]), this.limitMaxField);
			grid.addSimple(++gridRow, new JLabel(" "), this.smoothCheck);
			grid.addSimple(++gridRow, new JLabel(labels[4]), this.smoothField);
			grid.addSimple(++gridRow, new JLabel(" "), this.defaultCheck);
			this.defaultCheck.setSelected(true);
			this.smoothField.setEnabled(this.smoothCheck.isSelected());
			this.defaultCheck.setEnabled(this.smoothCheck.isSelected());
			this.velocityField.setEnabled(false);
			this.scaleField.setEnabled(false);
			this.filterMinField.setEnabled(false);
			this.filterMaxField.setEnabled(false);
			this.smoothCheck.addActionListener(this);
			this.enableCheck.addActionListener(this);
			this.filterCheck.addActionListener(this);
			this.limitCheck.addActionListener(this);
			this.rowChecks = new JCheckBox[this.rowCount];
			this.rowCombos = new JComboBox[this.rowCount];
			this.rowFields1 = new JTextField[this.rowCount];
			this.rowFields2 = new JTextField[this.rowCount];
			this.rowFields3 = new JTextField[this.rowCount];
			this.rowGrid = panel.createGridLayoutWidget(0, labels[18], 0);
			int tableRow = 0;
			this.rowGrid.addSimple(tableRow++, new JLabel(""), new JLabel(labels[1]),
					new JLabel(labels[39]), new JLabel(labels[34]), new JLabel(labels[0]), 0, 1, 2, 2, 2);

			int i = 0;
			while (true) {
				if (i < this.rowCount) {
					try {
						this.rowChecks[i] = new JCheckBox(labels[36]);
						this.rowCombos[i] = new JComboBox();
						this.rowCombos[i].addItem(labels[11]);
						this.rowCombos[i].addItem(labels[30]);
						this.rowFields1[i] = new JTextField("");
						this.rowFields2[i] = new JTextField("");
						this.rowFields3[i] = new JTextField("");
						this.rowGrid.addSimple(tableRow++, this.rowChecks[i], this.rowFields1[i], this.rowCombos[i],
								this.rowFields2[i], this.rowFields3[i], 0, 1, 2, 2, 2);
					} catch (Exception e) {
						throw passException(e);
					}

					++i;
					if (flowFlag != 0) {
						break;
					}
					continue;
				}

				i = 0;
				break;
			}

			try {
				while (true) {
					if (i >= this.rowCount) {
						return panel;
					}

					try {
						this.rowChecks[i].setEnabled(this.enableCheck.isSelected());
						this.rowCombos[i].setEnabled(this.enableCheck.isSelected());
						this.rowFields1[i].setEnabled(this.enableCheck.isSelected());
						this.rowFields2[i].setEnabled(this.enableCheck.isSelected());
						if (flowFlag != 0) {
							return this;
						}
						this.rowFields3[i++].setEnabled(this.enableCheck.isSelected());
					} catch (Exception e) {
						throw passException(e);
					}

					if (flowFlag != 0) {
						return panel;
					}
				}
			} catch (Exception e) {
				throw passException(e);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public GenericObjectListener getObjectListener() {
		return null;
	}

	@Override
	public boolean canAdvance() {
		return true;
	}

	@Override
	public void onLeave() {
		int flowFlag = SegyImportSettings.computeCode();

		try {
			applySettings: {
				try {
					this.settings.entries.clear();
					if (this.enableCheck.isSelected()) {
						int row = 0;
						do {
							if (row >= this.rowCount) {
								break;
							}

							try {
								if (flowFlag == 0) {
									break applySettings;
								}

								if (this.rowChecks[row].isSelected()) {
									SegyImportSettings.Layout entry = new SegyImportSettings.Layout();
									entry.stride = this.rowCombos[row].getSelectedIndex();
									entry.lineCount = Tools_Widget.extractInteger(this.rowFields1[row], 1, 1, 237);
									entry.traceCount = Tools_Widget.extractInteger(this.rowFields2[row], 1, -999999999,
											999999999);
									entry.sampleCount = Tools_Widget.extractInteger(this.rowFields3[row], 1, -999999999,
											999999999);
									this.settings.entries.add(entry);
								}
							} catch (Exception rowError) {
								throw passException(rowError);
							}

							row++;
						} while (flowFlag != 0);
					}
				} catch (Exception listError) {
					listError.printStackTrace();
				}

				this.settings.strict = this.smoothCheck.isSelected();
				this.settings.validated = this.defaultCheck.isSelected();
				this.settings.fold = Tools_Widget.extractInteger(this.smoothField, 2, 2, 50);
				this.settings.visible = this.enableCheck.isSelected();
				this.settings.maxOffset = (float) Tools_Widget.extractDouble(this.velocityField, 2000.0D, 200.0D, 10000.0D);
				this.settings.spacing = (float) Tools_Widget.extractDouble(this.scaleField, 4.0D, 2.0D, 8.0D);
				this.settings.active = this.limitCheck.isSelected();
				this.settings.startIndex = Tools_Widget.extractInteger(this.limitMinField, 0, 0, 50000);
				this.settings.sampleLimit = Tools_Widget.extractInteger(this.limitMaxField, 0, 0, 510000);
				this.settings.smooth = this.filterCheck.isSelected();
				this.settings.minValue = (float) Tools_Widget.extractDouble(this.filterMinField, 0.0D, 0.0D, 50000.0D);
				this.settings.maxValue = (float) Tools_Widget.extractDouble(this.filterMaxField, 20000.0D, 0.0D, 510000.0D);
				this.settings.reverse = this.altCheck.isSelected();
				this.settings.minOffset = 0.5F
						* (float) Tools_Widget.extractDouble(this.altMaxField, 200.0D, 40.0D, 1000.0D);
				this.settings.maxTime = (float) Tools_Widget.extractDouble(this.altMinField, 5000.0D, 800.0D, 10000.0D);
				this.settings.sorted = this.extraCheck.isSelected();
				this.settings.stepX = (float) Tools_Widget.extractDouble(this.extraField1, 100.0D, 40.0D, 1000.0D);
			}

			this.settings.stepY = (float) Tools_Widget.extractDouble(this.extraField2, 10.0D, 1.0D, 99.0D);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onShow() {
		try {
			this.updateEnabledState();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	private static Exception passException(Exception e) {
		return e;
	}

	private static final String[] labels;

	// Decodes the label table: two blobs of length-prefixed chunks, each XOR-ed with its own key.
	static {
		String[] decoded = new String[40];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u0007';
		int offset = -1;
		int key = 49;
		boolean lastBlob = false;
		while (blobLength > 0) {
			offset++;
			char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
					case 0:
						mask = 31;
						break;
					case 1:
						mask = 66;
						break;
					case 2:
						mask = 16;
						break;
					case 3:
						mask = 115;
						break;
					case 4:
						mask = 115;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 41;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < blobLength) {
				chunkLength = blob.charAt(offset);
				continue;
			}
			if (lastBlob) {
				break;
			}
			blob = "";
			blobLength = "".length();
			chunkLength = '3';
			offset = -1;
			key = 30;
			lastBlob = true;
		}
		labels = decoded;
	}
}
