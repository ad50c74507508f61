/*
 * Shows the layout and headers of a JavaSeis dataset in a Swing tab, driven by a file chooser on
 * the left. Each time the chooser reports a path, the viewer reads the grid and data definitions
 * to fill a summary table, a per-axis table and a trace-property table, then fills combo boxes
 * with the values along axes 5, 4 and 3. Changing a combo reloads, through a JavaSeisWrapper, the
 * raw trace headers of the chosen position into a table on the right, but only for
 * five-dimensional data. An isUpdating flag, shared by the loader and the combo listener, keeps
 * the loader's own refilling of the combos from triggering header reloads. Failures inside the
 * loaders and listeners are reported to ExceptionMonitor rather than thrown to the caller.
 */
package com.BrasaLin.Windows.JavaSeis;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.JavaSeis.JavaSeisWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.javaseis.grid.GridDefinition;
import org.javaseis.io.Seisio;
import org.javaseis.properties.AxisDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.PropertyDescription;
import org.javaseis.properties.TraceProperties;

/**
 * Acts as its own combo ItemListener and file-chooser listener, so both kinds of user action
 * arrive at methods of this class. As an ApplicationFrame it supplies a title, subtitle and
 * description from the string table and declares itself closable.
 */
public class JavaSeisFileViewer extends JTabbedPane implements ItemListener, GenericObjectListener.Listener, ApplicationFrame {
	protected FileChooserWidget fileSelector;
	protected JTable tracePropertiesTable;
	protected JTable summaryTable;
	protected JTable axisTable;
	protected JTable rawHeaderTable;
	protected JLabel axis5Label;
	protected JLabel axis4Label;
	protected JLabel axis3Label;
	protected JComboBox<String> axis5Combo;
	protected JComboBox<String> axis4Combo;
	protected JComboBox<String> axis3Combo;
	/**
	 * Reads raw headers separately from the Seisio used for metadata; refreshRawHeader points it
	 * at the chosen path on every call.
	 */
	protected JavaSeisWrapper seisWrapper;
	/**
	 * True from construction until the first load finishes, and again while the combos are cleared
	 * and refilled. itemStateChanged returns early while it is set, because removeAllItems,
	 * addItem and setSelectedIndex all fire item events that would otherwise reload headers for
	 * half-built selections.
	 */
	protected boolean isUpdating;
	/**
	 * Indexed UI strings filled once by the static initializer; entries are addressed by fixed
	 * position, so reordering them changes which text appears where.
	 */
	private static final String[] textTable;
	/**
	 * Static, so one value is shared by every viewer; loadFileMetadata reads it once at the start
	 * of each load.
	 */
	private static RefractionSession[] sharedRefractionItems;

	// Decodes the string table from its packed, XOR-masked form.
	static {
		// Sized for 41 entries, which covers the highest index the class reads, 40.
		String[] decoded = new String[41];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// The first entry's length is given here directly rather than read from the source; every
		// later length is the char that follows the previous entry.
		char chunkLength = '\b';
		int position = -1;
		// Reset before decoding so the shared array starts as null until a caller sets it.
		setSharedRefractionItems(null);
		outer: while (true) {
			if (packedLength == 0) { textTable = decoded; break outer; }
			// XOR key for the first segment; the second segment switches it to 33.
			int key = 18;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			// Mode -1 marks the first segment and 0 the second; after a segment's last entry, the
			// first moves on to the second source while the second publishes the array and stops.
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
							// Steps past the entry just decoded to its trailing length char, and
							// the position++ that follows skips that char. Starting from -1 with
							// length 8, the first entry spans 0–7, the length char sits at 8 and
							// the next entry begins at 9.
							if ((position += chunkLength) < packedLength) {
								chunkLength = packed.charAt(position);
								break;
							}
							textTable = decoded;
							break outer;
						default:
							decoded[count++] = value;
							if ((position += chunkLength) < packedLength) {
								chunkLength = packed.charAt(position);
								continue outer;
							}
							packed = "";
							packedLength = "".length();
							chunkLength = '\t';
							position = -1;
							break;
						}
						key = 33;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					// Each char is XORed with key ^ mask, where the mask cycles through seven
					// fixed values by index % 7, so the pattern repeats every seven characters of
					// an entry.
					switch (index % 7) {
					case 0:
						mask = 39;
						break;
					case 1:
						mask = 46;
						break;
					case 2:
						mask = 62;
						break;
					case 3:
						mask = 105;
						break;
					case 4:
						mask = 127;
						break;
					case 5:
						mask = 67;
						break;
					default:
						mask = 73;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	/**
	 * Builds every widget before the content panel, because the panel builders place these
	 * existing fields rather than creating their own.
	 */
	public JavaSeisFileViewer() {
		final String[] labels = textTable;

		tracePropertiesTable = new JTable();
		summaryTable = new JTable();
		axisTable = new JTable();
		rawHeaderTable = new JTable();
		axis5Label = new JLabel(labels[7], SwingConstants.RIGHT);
		axis4Label = new JLabel(labels[33], SwingConstants.RIGHT);
		axis3Label = new JLabel(labels[33], SwingConstants.RIGHT);
		axis5Combo = new JComboBox<>();
		axis4Combo = new JComboBox<>();
		axis3Combo = new JComboBox<>();
		seisWrapper = new JavaSeisWrapper();
		isUpdating = true;
		try {
			this.addTab(labels[9], createContentPanel());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/// <summary>
	/// JavaSeis file viewing control. Displays the file selector, summary information,
	/// and a table of axis properties.
	/// Also allows the user to view the trace properties and raw header properties
	/// in table form.
	/// </summary>
	protected JComponent createContentPanel() {
		try {
			JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			LinearLayoutWidget leftPanel = LinearLayoutWidget.vert(0, null);
			mainPanel.setLeftComponent(leftPanel);
			final String[] labels = textTable;

			// The viewer passes itself as the listener, and handleGenericObjectListener reacts
			// only when this selector is the sender; that callback is what starts each load.
			fileSelector = new FileChooserWidget(true, false, 0,
					labels[1], this);
			leftPanel.addComponent(fileSelector, 0);
			JTabbedPane leftTabs = new JTabbedPane();
			leftPanel.addComponent(leftTabs, 10);
			// The first left tab stacks the summary and axis tables; the second holds the
			// trace-property table. The right side of the split holds the axis selectors and raw
			// headers.
			leftTabs.addTab(labels[32], createTablesPanel());
			leftTabs.addTab(labels[27], new JScrollPane(tracePropertiesTable));
			mainPanel.setRightComponent(createSelectionPanel());
			return mainPanel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/// <summary>
	/// Create a panel allowing the user to select values for axes 5, 4, and 3 and
	/// display the table of raw header values, if applicable.
	/// </summary>
	protected JComponent createSelectionPanel() {
		try {
			LinearLayoutWidget mainPanel = LinearLayoutWidget.vert(5, null);
			LinearLayoutWidget selectionPanel = mainPanel
					.createHorizontal(3, null, 0);
			final String[] labels = textTable;

			LinearLayoutWidget panel = selectionPanel.createHorizontal(3, labels[4], 10);
			panel.addComponent(axis5Label, 0);
			panel.addComponent(axis5Combo, 4);
			panel = selectionPanel.createHorizontal(3, labels[37], 10);
			panel.addComponent(axis4Label, 0);
			panel.addComponent(axis4Combo, 4);
			panel = selectionPanel.createHorizontal(3, labels[21], 10);
			panel.addComponent(axis3Label, 0);
			panel.addComponent(axis3Combo, 4);
			// All three combos route to itemStateChanged, which ignores events while isUpdating is
			// set.
			axis5Combo.addItemListener(this);
			axis4Combo.addItemListener(this);
			axis3Combo.addItemListener(this);
			// Filled only by refreshRawHeader, below the three selectors.
			mainPanel.addComponent(new JScrollPane(rawHeaderTable), 10);
			return mainPanel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Stacks the summary table above the per-axis table; both get their models from
	 * loadFileMetadata.
	 */
	protected JComponent createTablesPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(5, null);
			panel.addComponent(new JScrollPane(summaryTable), 10);
			panel.addComponent(new JScrollPane(axisTable), 10);
			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/// <summary>
	/// Populate the summary table with high level information such as the
	/// number of samples per trace and the data format.
	/// Populate the axes table with a detailed description of each axis and fill
	/// the axis selectors.
	/// Also populate the trace properties table with a description of the trace
	/// header properties.
	/// </summary>
	protected void loadFileMetadata() {
		// Copied to a local so every check in this load sees one value, even if the shared static
		// changes during the load.
		RefractionSession[] refractionItems = getSharedRefractionItems();
		try {
			// Only the summary is cleared up front, so a path that is not JavaSeis leaves the axis
			// and trace-property tables showing their previous models.
			clearSummaryTable();
			if (!Seisio.isJavaSeis(fileSelector.getPath()))
			{ return; }
			Seisio seisFile = new Seisio(fileSelector.getPath());
			seisFile.open("");
			GridDefinition grid = seisFile.getGridDefinition();
			DataDefinition data = seisFile.getDataDefinition();
			long numDimensions = grid.getNumDimensions();
			Table_Abstract table = new Table_Memory();
			final String[] labels = textTable;

			int propertyField = table.column_append(labels[0], DataType.Text);
			int valueField = table.column_append(labels[12], DataType.Text);
			int rowIndex;
			// Volumes per hypercube only exists with a fourth axis, so this row is written only
			// for at least 4 dimensions; the other seven rows are always written.
			if (numDimensions >= 4) {
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, labels[11]);
				table.putString(rowIndex, valueField, Long.toString(grid.getNumVolumesPerHypercube()));
			}

			rowIndex = table.row_increment();
			final String[] labels2 = textTable;
			table.putString(rowIndex, propertyField, labels2[15]);
			table.putString(rowIndex, valueField, Long.toString(grid.getNumFramesPerVolume()));

			rowIndex = table.row_increment();
			table.putString(rowIndex, propertyField, labels2[17]);
			table.putString(rowIndex, valueField, Long.toString(grid.getNumTracesPerFrame()));

			rowIndex = table.row_increment();
			table.putString(rowIndex, propertyField, labels2[18]);
			table.putString(rowIndex, valueField, Long.toString(grid.getNumSamplesPerTrace()));

			rowIndex = table.row_increment();
			table.putString(rowIndex, propertyField, labels2[19]);
			table.putString(rowIndex, valueField, Long.toString(grid.getNumDimensions()));

			rowIndex = table.row_increment();
			table.putString(rowIndex, propertyField, labels2[34]);
			table.putString(rowIndex, valueField, data.getByteOrderString());

			rowIndex = table.row_increment();
			table.putString(rowIndex, propertyField, labels2[16]);
			table.putString(rowIndex, valueField, data.getDataTypeString());

			rowIndex = table.row_increment();
			table.putString(rowIndex, propertyField, labels2[29]);
			table.putString(rowIndex, valueField, data.getTraceFormatString());
			summaryTable.setModel(new TableModelAdapter(table));

			// Axis table: one label column, then one text column per dimension named by
			// textTable[25] plus the zero-based index, so a 5-D file gets columns 0 through 4.
			table = new Table_Memory();
			propertyField = table.column_append(labels2[10], DataType.Text);
			// Maps each dimension to its column index in the axis table.
			int[] axisIndices = new int[(int) numDimensions];
			int dim = 0;
			// Each loop that follows writes one row's values across all axes and then appends the
			// next row with its label, so a row's label is written by the loop before the one that
			// fills it. Rows in order: domain, label, units, length, logical delta, logical
			// origin, physical delta, physical origin. Moving or removing a loop shifts every
			// later label onto the wrong values.
			while (true) {
				if (dim < (int) numDimensions) {
					try {
						String axisSuffix = Integer.toString(dim);
						axisIndices[dim] = table.column_append(textTable[25] + axisSuffix, DataType.Text);
						dim++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)
						{ continue; }
					} catch (Exception ex) {
						// Rethrown so the outer catch reports it and the rest of the load is
						// skipped.
						throw passThrough(ex);
					}
				}
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, textTable[22]);
				break;
			}

			int logScaleIndex = 0;
			while (true) {
				if (logScaleIndex < (int) numDimensions) {
					try {
						table.putString(rowIndex, axisIndices[logScaleIndex], grid.getAxisDomainString(logScaleIndex));
						logScaleIndex++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)

						{ continue; }
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, textTable[23]);
				break;
			}

			logScaleIndex = 0;
			while (true) {
				if (logScaleIndex < (int) numDimensions) {
					try {
						table.putString(rowIndex, axisIndices[logScaleIndex], grid.getAxisLabelString(logScaleIndex));
						logScaleIndex++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)

						{ continue; }
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, textTable[40]);
				break;
			}

			logScaleIndex = 0;
			while (true) {
				if (logScaleIndex < (int) numDimensions) {
					try {
						table.putString(rowIndex, axisIndices[logScaleIndex], grid.getAxisUnitsString(logScaleIndex));
						logScaleIndex++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)

						{ continue; }
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, textTable[28]);
				break;
			}

			logScaleIndex = 0;
			while (true) {
				if (logScaleIndex < (int) numDimensions) {
					try {
						table.putString(rowIndex, axisIndices[logScaleIndex], Long.toString(grid.getAxisLength(logScaleIndex)));
						logScaleIndex++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)

						{ continue; }
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, textTable[35]);
				break;
			}

			logScaleIndex = 0;
			while (true) {
				if (logScaleIndex < (int) numDimensions) {
					try {
						table.putString(rowIndex, axisIndices[logScaleIndex], Long.toString(grid.getAxisLogicalDelta(logScaleIndex)));
						logScaleIndex++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)

						{ continue; }
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, textTable[24]);
				break;
			}

			logScaleIndex = 0;
			while (true) {
				if (logScaleIndex < (int) numDimensions) {
					try {
						table.putString(rowIndex, axisIndices[logScaleIndex], Long.toString(grid.getAxisLogicalOrigin(logScaleIndex)));
						logScaleIndex++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)
						{ continue; }
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, textTable[5]);
				break;
			}

			logScaleIndex = 0;
			while (true) {
				if (logScaleIndex < (int) numDimensions) {
					try {
						table.putString(rowIndex, axisIndices[logScaleIndex], Double.toString(grid.getAxisPhysicalDelta(logScaleIndex)));
						logScaleIndex++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)
						{ continue; }
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				rowIndex = table.row_increment();
				table.putString(rowIndex, propertyField, textTable[6]);
				break;
			}

			logScaleIndex = 0;
			while (true) {
				if (logScaleIndex < (int) numDimensions) {
					try {
						table.putString(rowIndex, axisIndices[logScaleIndex], Double.toString(grid.getAxisPhysicalOrigin(logScaleIndex)));
						logScaleIndex++;
						if (refractionItems != null) {
							break;
						}
						if (refractionItems == null)
						{ continue; }
					} catch (Exception ex) {
						throw passThrough(ex);
					}
				}
				// After the last row the model is installed, and the combos are emptied with
				// isUpdating already set so their item events do not reach refreshRawHeader.
				axisTable.setModel(new TableModelAdapter(table));
				isUpdating = true;
				axis5Combo.removeAllItems();
				axis4Combo.removeAllItems();
				axis3Combo.removeAllItems();
				break;
			}

			// Grid axis 4 is the fifth axis; with fewer than five dimensions its combo is disabled
			// and shows a placeholder label instead of values.
			axis5Block: {
				try {
					if (numDimensions < 5) {
						axis5Label.setText(labels2[3]);
						axis5Combo.setEnabled(false);
						if (refractionItems == null) {
							break axis5Block;
						}
					}
				} catch (Exception ex) {
					throw passThrough(ex);
				}

				AxisDefinition axis5 = grid.getAxis(4);
				long valueIndex = 0;
				while (true) {
					if (valueIndex < axis5.getLength()) {
						// Each entry pairs the logical and physical coordinate of step i. With
						// logical origin 1 and delta 2, i = 3 gives 1 + 3×2 = 7; with physical
						// origin 0.0 and delta 12.5 it gives 37.5. Both are narrowed to int and
						// float before formatting.
						long logicalValue = (axis5.getLogicalOrigin() + (valueIndex * axis5.getLogicalDelta()));
						double physicalValue = (axis5.getPhysicalOrigin() + (valueIndex * axis5.getPhysicalDelta()));
						String formattedValue = String.format(labels2[8], (int) logicalValue, (float) physicalValue);
						axis5Combo.addItem(formattedValue);
						valueIndex++;
						try {
							if (refractionItems != null) {
								break;
							}
							if (refractionItems == null)
							{ continue; }
						} catch (Exception ex) {
							throw passThrough(ex);
						}
					}
					// Selected while isUpdating is still true, so this does not reload headers;
					// the axis label then replaces the placeholder.
					axis5Combo.setSelectedIndex(0);
					axis5Label.setText(grid.getAxisLabelString(4));
					break;
				}
				axis5Combo.setEnabled(true);
			}
			axis4Block: {
				try {
					if (numDimensions < 4) {
						axis4Label.setText(textTable[26]);
						axis4Combo.setEnabled(false);
						if (refractionItems == null) {
							break axis4Block;
						}
					}
				} catch (Exception ex) {
					throw passThrough(ex);
				}
				// Despite its name, this holds grid axis 3, the fourth axis, which feeds
				// axis4Combo.
				AxisDefinition axis5Def = grid.getAxis(3);
				long valueIndex = 0;
				while (true) {
					if (valueIndex < axis5Def.getLength()) {
						long logicalValue2 = (axis5Def.getLogicalOrigin() + (valueIndex * axis5Def.getLogicalDelta()));
						double physicalValue2 = (axis5Def.getPhysicalOrigin() + (valueIndex * axis5Def.getPhysicalDelta()));
						String display = String.format(textTable[39], (int) logicalValue2, (float) physicalValue2);
						axis4Combo.addItem(display);
						valueIndex++;
						try {
							if (refractionItems != null) {
								break;
							}
							if (refractionItems == null)
							{ continue; }
						} catch (Exception ex) {
							throw passThrough(ex);
						}
					}
					axis4Combo.setSelectedIndex(0);
					axis4Label.setText(grid.getAxisLabelString(3));
					break;
				}
				axis4Combo.setEnabled(true);
			}
			axis3Block: {
				try {
					if (numDimensions < 3) {
						axis3Label.setText(textTable[26]);
						axis3Combo.setEnabled(false);
						if (refractionItems == null) {
							break axis3Block;
						}
					}
				} catch (Exception ex) {
					throw passThrough(ex);
				}
				// Grid axis 2, the third axis, which feeds axis3Combo; it is skipped only when
				// there are fewer than three dimensions.
				AxisDefinition axis3Def = grid.getAxis(2);
				long valueIndex = 0;
				while (true) {
					if (valueIndex < axis3Def.getLength()) {
						long logicalValue3 = (axis3Def.getLogicalOrigin() + (valueIndex * axis3Def.getLogicalDelta()));
						double physicalValue3 = (axis3Def.getPhysicalOrigin() + (valueIndex * axis3Def.getPhysicalDelta()));
						String formattedValue3 = String.format(textTable[39], (int) logicalValue3, (float) physicalValue3);
						axis3Combo.addItem(formattedValue3);
						valueIndex++;
						try {
							if (refractionItems != null) {
								break;
							}
							if (refractionItems == null)
							{ continue; }
						} catch (Exception ex) {
							throw passThrough(ex);
						}
					}
					axis3Combo.setSelectedIndex(0);
					axis3Label.setText(grid.getAxisLabelString(2));
					break;
				}
				axis3Combo.setEnabled(true);
			}
			// Cleared only after all three combos are rebuilt; from here on user selections reload
			// raw headers.
			isUpdating = false;
			// Trace-property table: one row per header property, with columns holding, in order,
			// its count, description, format, label and offset. The column variables are reused
			// from the summary table, so go by what is written to each rather than by their names.
			TraceProperties traceProps = seisFile.getTraceProperties();

			PropertyDescription[] propertyDescriptions = traceProps.getTraceProperties();
			table = new Table_Memory();
			final String[] _labels = textTable;

			propertyField = table.column_append(_labels[36], DataType.Text);
			valueField = table.column_append(_labels[38], DataType.Text);
			int countField = table.column_append(_labels[2], DataType.Text);
			int labelField = table.column_append(_labels[30], DataType.Text);
			int offsetField = table.column_append(_labels[31], DataType.Text);

			// An empty property array leaves a table with columns but no rows.
			for (int i = 0; i < propertyDescriptions.length; ++i) {
				rowIndex = table.row_increment();
				try {
					table.putInt(rowIndex, propertyField, propertyDescriptions[i].getCount());
					table.putString(rowIndex, valueField, propertyDescriptions[i].getDescription());
					table.putString(rowIndex, countField, propertyDescriptions[i].getFormatString());
					table.putString(rowIndex, labelField, propertyDescriptions[i].getLabel());
					table.putInt(rowIndex, offsetField, propertyDescriptions[i].getOffset());
					if (refractionItems != null) {
						return;
					}
					if (refractionItems == null)
					{ continue; }
				} catch (Exception ex) {
					throw passThrough(ex);
				}

			}
			tracePropertiesTable.setModel(new TableModelAdapter(table));
			// Closed only after every table is built; the raw header view reads through
			// seisWrapper instead.
			seisFile.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	protected void refreshRawHeader() {
		try {
			// Cleared first so a path that is invalid or not 5-D leaves the table empty rather
			// than showing the previous file's headers.
			rawHeaderTable.setModel(new DefaultTableModel());
			seisWrapper.setJavaSeisPath(fileSelector.getPath());
			if (!seisWrapper.valid())
			{ return; }
			// Only five-dimensional data is shown; the selected indices of the axis 5, 4 and 3
			// combos are passed in that order.
			if (seisWrapper.numDimensions() == 5) {
				int cubeIndex = axis5Combo.getSelectedIndex();
				int frameIndex = axis4Combo.getSelectedIndex();
				int traceIndex = axis3Combo.getSelectedIndex();
				seisWrapper.load_Cube_Volume_Frame(cubeIndex, frameIndex, traceIndex);
				rawHeaderTable.setModel(
						new TableModelAdapter(seisWrapper.rawHeaderTable()));
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			// Skips events fired while loadFileMetadata rebuilds the combos.
			if (isUpdating)
			{ return; }
			refreshRawHeader();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	protected void clearSummaryTable() {
		try {
			// An empty DefaultTableModel removes every row and column from the summary view.
			summaryTable.setModel(new DefaultTableModel());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Loads metadata before refreshing headers, because refreshRawHeader reads the combo
	 * selections, which match the new file only once loadFileMetadata has refilled them.
	 */
	public void handleGenericObjectListener(Object sender, Object args) {
		try {
			if (sender != fileSelector)
			{ return; }
			loadFileMetadata();
			refreshRawHeader();
			return;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return;
		}
	}
	/**
	 * Title, description and subtitle come from fixed string-table entries.
	 */
	@Override
	public String getTitle() {
		return textTable[20];
	}
	@Override
	public String getDescription() {
		return textTable[13];
	}
	@Override
	public String getSubtitle() {
		return textTable[14];
	}
	@Override
	public boolean isClosable() {
		return true;
	}

	/**
	 * Static, so a value set here applies to the next load of every viewer.
	 */
	public static void setSharedRefractionItems(RefractionSession[] value) {
		sharedRefractionItems = value;
	}
	public static RefractionSession[] getSharedRefractionItems() {
		return sharedRefractionItems;
	}

	/**
	 * Returns the exception unchanged so call sites can write throw passThrough(ex) and let the
	 * outer catch report it.
	 */
	private static Exception passThrough(Exception ex) {
		return ex;
	}
}
