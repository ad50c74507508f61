package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionFlags;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class SegyViewWidget extends LinearLayoutWidget implements GenericObjectListener.Listener, ActionListener, ItemListener, ChangeListener
{
	public GenericObjectListener getBroadcaster() {
		return broadcaster;
	}
	protected GenericObjectListener broadcaster;

	protected Segy segy;
	protected Ensemble ensemble;
	protected boolean suppressEvents;
	protected TableWidget binaryHeaderTable;
	protected TableWidget ensembleTable;
	protected JTextField traceNumberField;
	protected JSlider traceSlider;
	protected JComboBox<String> formatCombo;

	protected TraceHeaderTableModel headerModel;

	private static final String[] STRINGS;

	// Decodes the string table.
	static {
		String[] decoded = new String[67];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		outer:
		while (encodedLength > 0) {
			int key = 66;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 2;
							break;
						case 1:
							mask = 113;
							break;
						case 2:
							mask = 29;
							break;
						case 3:
							mask = 119;
							break;
						case 4:
							mask = 7;
							break;
						case 5:
							mask = 121;
							break;
						default:
							mask = 2;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (stage == 0) {
					if (position < encodedLength) {
						chunkLength = encoded.charAt(position);
					} else {
						break outer;
					}
				} else {
					if (position < encodedLength) {
						chunkLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					chunkLength = '\u001f';
					position = -1;
				}
				key = 8;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		STRINGS = decoded;
	}

	public SegyViewWidget(Segy segy) 
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		broadcaster = new GenericObjectListener();
		ensemble = new Ensemble();
		suppressEvents = true;
		binaryHeaderTable = new TableWidget();
		ensembleTable = new TableWidget();
		traceNumberField = new JTextField("");
		traceSlider = new JSlider();
		formatCombo = new JComboBox<String>();
		headerModel = new TraceHeaderTableModel();

		try {
			this.segy = segy;
			this.segy.getListenerController().addListener(this);

			LinearLayoutWidget hbox = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			hbox.addComponent(formatCombo, 0);
			formatCombo.addItem(STRINGS[29]);
			formatCombo.addItem(STRINGS[5]);
			formatCombo.addItem(STRINGS[2]);
			formatCombo.addItem(STRINGS[51]);
			formatCombo.setSelectedIndex(0);
			formatCombo.addItemListener(this);
			headerModel.setFormat(DataType.Int);

			traceNumberField.setMinimumSize(new Dimension(100, 13));
			traceNumberField.addActionListener(this);
			hbox.addComponent(traceNumberField, 2);
			hbox.addComponent(traceSlider, 10);
			traceSlider.addChangeListener(this);

			JTabbedPane tabPane = new JTabbedPane();
			String help = getHelpText();
			if (help.length() > 10) {
				JEditorPane htmlPane = new JEditorPane();
				htmlPane.setContentType(STRINGS[19]);
				htmlPane.setEditable(false);
				htmlPane.setText(help);
				tabPane.addTab(STRINGS[35], new JScrollPane(htmlPane));
			}
			tabPane.addTab(STRINGS[40], binaryHeaderTable);
			tabPane.addTab(STRINGS[33], ensembleTable);
			addComponent(tabPane,10);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected String formatField(String name, String bytes, String description)
	{
		try {
			return 
				STRINGS[53] + name + 
				STRINGS[38] + bytes + 
				STRINGS[47] + description +
				STRINGS[43];
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return "";
		}
	}


	protected String getHelpText()
	{
		try {
			String help = STRINGS[61];
			help += STRINGS[44];
			help += STRINGS[49];
			help += STRINGS[62];
			help += STRINGS[17];
			help += STRINGS[23];
			help += STRINGS[26];
			help += STRINGS[52];
			help += STRINGS[37];
			help += STRINGS[56];
			help += STRINGS[59];
			help += STRINGS[41];
			help += STRINGS[48];
			help += STRINGS[3];
			help += STRINGS[31];
			help += STRINGS[39];
			help += STRINGS[32];
			help += formatField(STRINGS[24], STRINGS[20], STRINGS[60]);
			help += formatField(STRINGS[13], STRINGS[58], STRINGS[9]);
			help += formatField(STRINGS[63], STRINGS[12], STRINGS[45]);
			help += formatField(STRINGS[63], STRINGS[1], STRINGS[45]);
			help += formatField(STRINGS[63], STRINGS[42], STRINGS[45]);
			help += formatField(STRINGS[63], STRINGS[22], STRINGS[64]);
			help += formatField(STRINGS[63], STRINGS[7], STRINGS[27]);
			help += formatField(STRINGS[63], STRINGS[4], STRINGS[6]);
			help += formatField(STRINGS[63], STRINGS[54], STRINGS[11]);
			help += formatField(STRINGS[8], STRINGS[18], STRINGS[45]);
			help += formatField(STRINGS[25], STRINGS[15], STRINGS[45]);
			help += formatField(STRINGS[25], STRINGS[57], STRINGS[45]);
			help += formatField(STRINGS[25], STRINGS[30], STRINGS[45]);
			help += formatField(STRINGS[25], STRINGS[50], STRINGS[46]);
			help += formatField(STRINGS[25], STRINGS[10], STRINGS[65]);
			help += formatField(STRINGS[25], STRINGS[36], STRINGS[66]);
			help += formatField(STRINGS[25], STRINGS[21], STRINGS[55]);
			help += formatField(STRINGS[25], STRINGS[16], STRINGS[28]);
			help += STRINGS[0];
			help += STRINGS[14];
			help += STRINGS[34];
			return help;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return "";
		}
	}

	public byte[] getFirstTraceHeader()
	{
		return headerModel.getFirstHeader();
	}

	public int getTraceIndex()
	{
		try {
			return Integer.parseInt(traceNumberField.getText())-1;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return 0;
		}
	}

	protected void refresh()
	{
		try {
			binaryHeaderTable.getTable().setModel(new DefaultTableModel());

			if (!segy.isFileOK()) {
				return;
			}

			int traceIndex = Integer.parseInt(traceNumberField.getText())-1;
			int bytesPerTrace = segy.bytesPerTrace();
			headerModel.loadTraces(segy.fileName(), traceIndex, segy.binaryHeader().byteOrder, bytesPerTrace);
			binaryHeaderTable.getTable().setModel(headerModel);

			try {
				ensemble.clearTraces(false);
				segy.populateEnsemble(ensemble, traceIndex, 10,true, true);

				ensembleTable.getTable().setModel(new EnsembleTableModel(traceIndex, ensemble));
			} catch (Exception e) {
				// Not much we can do here. 
			}

			broadcaster.broadcast(this, null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		try {
			if (suppressEvents) return;
			suppressEvents = true;
			traceNumberField.setText(Integer.toString(1+traceSlider.getValue()));
			refresh();
			suppressEvents = false;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			if (suppressEvents) return;
			if (formatCombo.getSelectedIndex() == 0) headerModel.setFormat(DataType.Int);
			if (formatCombo.getSelectedIndex() == 1) headerModel.setFormat(DataType.Short);
			if (formatCombo.getSelectedIndex() == 2) headerModel.setFormat(DataType.Float);
			if (formatCombo.getSelectedIndex() == 3) headerModel.setFormat(DataType.FloatIBM);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (suppressEvents) return;
			int index = Integer.parseInt(traceNumberField.getText())-1;
			suppressEvents = true;
			index = Math.max(index, 0);
			traceSlider.setValue(index);
			refresh();
			suppressEvents = false;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object arg) {
		try {
			if (source != segy) return;
			suppressEvents = true;
			formatCombo.setEnabled(segy.isFileOK());
			traceSlider.setEnabled(segy.isFileOK());
			traceNumberField.setEnabled(segy.isFileOK());
			if (!segy.isFileOK()) return;

			int traceCount = (int) segy.traceCount();
			if (traceSlider.getValue() > traceCount - 8) {
				int maxIndex = traceCount-8;
				maxIndex = Math.max(maxIndex, 0);
				traceSlider.setValue(maxIndex);
				// The text field shows a 1-based trace number
				traceNumberField.setText(Integer.toString(1+maxIndex));
			}
			traceSlider.setMaximum(traceCount-8);
			refresh();
			suppressEvents = false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public class EnsembleTableModel extends AbstractTableModel {
		protected Ensemble ensemble;
		protected int traceOffset;

		private static final String[] ENSEMBLE_STRINGS;

		// Decodes the string table.
		static {
			String[] decoded = new String[2];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char chunkLength = '\u0005';
			int position = -1;
			while (encodedLength > 0) {
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int key = 121;
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 74;
							break;
						case 1:
							mask = 95;
							break;
						case 2:
							mask = 71;
							break;
						case 3:
							mask = 83;
							break;
						case 4:
							mask = 1;
							break;
						case 5:
							mask = 57;
							break;
						default:
							mask = 117;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if ((position += chunkLength) < encodedLength) {
					chunkLength = encoded.charAt(position);
					continue;
				}
				break;
			}
			ENSEMBLE_STRINGS = decoded;
		}

		@Override
		public String getColumnName(int column) {
			try {
				if (column < 1) return " ";
				return Integer.toString(column + traceOffset);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				return ENSEMBLE_STRINGS[1];
			}
		}

		@Override
		public int getRowCount() {
			try {
				if (ensemble == null) return 0;
				if (ensemble.traceCount() < 1) return 0;
				return ensemble.trace(0).data().length();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public int getColumnCount() {
			try {
				if (ensemble == null) return 0;
				if (ensemble.traceCount() < 1) return 0;
				return 1+ensemble.traceCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public Object getValueAt(int row, int col) {
			try {
				if (ensemble == null) return ENSEMBLE_STRINGS[0];
				if (ensemble.traceCount() < 1) return ENSEMBLE_STRINGS[1];

				if (col >= 1) return ensemble.trace(col-1).data().getStringValue(row);
				return Integer.toString(row);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				return ENSEMBLE_STRINGS[1];
			}
		}

		public EnsembleTableModel(int traceNum, Ensemble ens) {
			int flag = ScreenCaptureDialog.getInitFlag();
			ensemble = ens;
			traceOffset = traceNum;
			if (flag == 0) {
				RefractionFlags.update(new int[2]);
			}
		}
	}



	public class TraceHeaderTableModel extends AbstractTableModel {
		protected ArrayList<String>     columnNames;
		protected ArrayList<ByteBuffer> headerBuffers;
		protected DataType              format;
		protected int                   loadedCount;
		protected byte[]                readBuffer;
		protected byte[]                firstHeader;
		protected ArrayList<String>     shortRowNames;
		protected ArrayList<String>     rowNames;

		private static final String[] HEADER_STRINGS;

		// Decodes the string table.
		static {
			String[] decoded = new String[8];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char chunkLength = '\u0007';
			int position = -1;
			outer:
			while (encodedLength > 0) {
				int key = 61;
				position++;
				String chunk = encoded.substring(position, position + chunkLength);
				int stage = -1;
				while (true) {
					char[] chars = chunk.toCharArray();
					for (int index = 0; index < chars.length; index++) {
						int mask;
						switch (index % 7) {
							case 0:
								mask = 101;
								break;
							case 1:
								mask = 108;
								break;
							case 2:
								mask = 64;
								break;
							case 3:
								mask = 9;
								break;
							case 4:
								mask = 75;
								break;
							case 5:
								mask = 85;
								break;
							default:
								mask = 21;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
					}
					decoded[count++] = new String(chars).intern();
					position += chunkLength;
					if (stage == 0) {
						if (position < encodedLength) {
							chunkLength = encoded.charAt(position);
						} else {
							break outer;
						}
					} else {
						if (position < encodedLength) {
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\u000b';
						position = -1;
					}
					key = 12;
					position++;
					chunk = encoded.substring(position, position + chunkLength);
					stage = 0;
				}
			}
			HEADER_STRINGS = decoded;
		}

		public void clear()
		{
			try {
				loadedCount = 0;
				fireTableStructureChanged();
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		public void setFormat(DataType format)
		{
			try {
				this.format = format;
				fireTableStructureChanged();
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		public TraceHeaderTableModel()
		{
			int flag = ScreenCaptureDialog.getInitFlag();
			columnNames = new ArrayList<String>();
			headerBuffers = new ArrayList<ByteBuffer>();
			format = DataType.Int;
			loadedCount = 0;

			readBuffer = new byte[240];
			firstHeader = new byte[240];

			shortRowNames = new ArrayList<String>();
			rowNames = new ArrayList<String>();

			try {
				for (int i = 0; i < 10; i++) {
					columnNames.add(HEADER_STRINGS[0]);
					headerBuffers.add(ByteBuffer.allocate(240));
					if (flag == 0) {
						break;
					}
				}

				for (int fieldIndex = 1; fieldIndex <= 240; fieldIndex++) {
					shortRowNames.add(String.format(HEADER_STRINGS[3], fieldIndex, fieldIndex + 1));
					rowNames.add(String.format(HEADER_STRINGS[2], fieldIndex, fieldIndex + 3));
					if (flag == 0) {
						break;
					}
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}

		}

		public void loadTraces(String inputName, int firstTrace, ByteOrder byteOrder, int bytesPerTrace) {
			int flag = ScreenCaptureDialog.getFlag();
			try {
				loadedCount = 0;
				RandomAccessFile file = new RandomAccessFile(inputName, "");

				// Don't try to read files that are smaller than 3600 bytes (the header's size)
				if (file.length() < 3600) {
					file.close();
					return;
				}
				long fileLength = file.length();

				for (int index = firstTrace; index < 10+firstTrace; index++)
				{
					if (flag != 0) {
						return;
					}
					long offset = 3600 + bytesPerTrace * ((long)index);
					if ((offset < 3600) || (offset >= fileLength)) continue;

					file.seek(offset);
					if (file.read(readBuffer, 0, 240) != 240) {
						continue;
					}
					ByteBuffer destBuffer = headerBuffers.get(loadedCount);
					destBuffer.rewind();
					destBuffer.put(readBuffer);

					destBuffer.order(byteOrder);
					columnNames.set(loadedCount, Integer.toString(index+1));
					if (loadedCount == 0) {
						System.arraycopy(readBuffer, 0, firstHeader, 0, 240);
					}
					++loadedCount;
				}
				file.close();

				fireTableStructureChanged();
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}

		}

		public byte[] getFirstHeader()
		{
			return firstHeader;
		}

		@Override
		public String getColumnName(int column) {
			try {
				if (column == 0) {
					return HEADER_STRINGS[7];
				}
				return columnNames.get(column-1);
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
				return HEADER_STRINGS[1];
			}
		}

		@Override
		public int getRowCount() {
			if (format == DataType.Short) {
				return 239;
			}	
			return 237;

		}

		@Override
		public int getColumnCount() {
			return 1+loadedCount;
		}

		@Override
		public Object getValueAt(int row, int col) {
			try {
				if (col == 0) {
					if (format == DataType.Short) {
						return shortRowNames.get(row);
					}

					return rowNames.get(row);
				}

				if ((col-1) < 0 || (col-1) >= loadedCount) {
					return HEADER_STRINGS[6];
				}
				ByteBuffer srcBuffer = headerBuffers.get(col-1);

				if (format == DataType.Short)  {
					return Integer.toString(srcBuffer.getShort(row));
				}
				if (format == DataType.Int) {
					return Integer.toString(srcBuffer.getInt(row));
				}
				if (format == DataType.Float) {
					return Float.toString(srcBuffer.getFloat(row));
				}
				if (format == DataType.Long) {
					return Long.toString(srcBuffer.getLong(row));
				}
				if (format == DataType.FloatIBM) {
					float value = Tools_ByteArray.extractFloatUsingIBM(srcBuffer.array(), row);
					return Float.toString(value);
				}

				return HEADER_STRINGS[5];
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
				return HEADER_STRINGS[4];
			}

		}
	}
}
