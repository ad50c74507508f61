package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class PickingWidget extends LinearLayoutWidget
	implements ActionListener, ListSelectionListener,
										ITraceTableScannerMonitor 
{	
	protected WindowTableModel windowModel = new WindowTableModel();
	protected JTextField windowSizeField    = new JTextField(labels[10]);
	protected JCheckBox pairedCheckBox     = new JCheckBox(labels[7]);
	protected JButton applyButton           = new JButton(labels[8]);
	protected JProgressBar progressBar      = new JProgressBar();
	protected JButton nextButton            = new JButton(labels[12]);
	protected JButton previousButton        = new JButton(labels[9]);
	protected boolean updating               = true;
	protected boolean deferred               = false;
	
	public Ensemble getEnsemble() {
		return ensemble;
	}

	public GenericObjectListener getListener() {
		return listener;
	}

	protected TableWidget table = new TableWidget();
	protected Ensemble ensemble = new Ensemble();
	protected GenericObjectListener listener = new GenericObjectListener();
	
	protected class PickWindow {
		public int kind             =   1;
		public int traceCount       =   0;
		public long[] traceIndices;
		public double startTime;
		public double endTime;
	}

	protected class PickScanner extends TraceTableScanner {
		protected double windowLength         = 100.0;
		public boolean paired           = false;
		public ArrayList<PickWindow> windows = new ArrayList<PickWindow>();
		protected int phase                 =   0;
		
		protected double[] sourceProjections;
		protected double[] receiverProjections;
		protected double totalLength;

		protected double[] projectDistances(double angle, Table_Abstract table) {
			try {
				int count = table.row_count();
				double[] result = new double[count];
				
				int xColumn = table.column_indexOfColumn(columnNames[1]);
				int yColumn = table.column_indexOfColumn(columnNames[0]);
				
				for (int row = 0; row < count; row++) {
					double x = table.getDouble(row, xColumn);
					double y = table.getDouble(row, yColumn);
					result[row] = x * Math.cos(angle) +
									y * Math.sin(angle);
				}
				return result;							
			} catch (Exception error) {
				ExceptionMonitor.add(error);
				return null;				
			}		
		}
		
		public void buildWindows(ITraceTableScannerMonitor monitor, double windowSize) {
			try {
				windows.clear();
				windowLength = Math.max(10.0, windowSize);
				
				RefractionSession session = RefractionSession.getInstance();
				ITraceTable table = session.getTraceData().traceTable();
				
				double angle = RefractionUtils.getAngle();
				sourceProjections = projectDistances(angle, session.shotTable());
				receiverProjections = projectDistances(angle, session.receiverTable());				
				
				phase = 0;
				totalLength = 0;
				scan(table, monitor);
				totalLength += windowLength;
				phase++;
				
				int count = (int) (totalLength / windowLength);
				for (int windowIndex = 0; windowIndex < count; windowIndex++) {
					PickWindow window = new PickWindow();
					window.startTime = windowIndex * windowLength;
					window.endTime = window.startTime + windowLength;
					windows.add(window);
					
					if (paired) {
						window = new PickWindow();
						window.kind = -1;
						window.startTime = windowIndex * windowLength;
						window.endTime = window.startTime + windowLength;
						windows.add(window);
					}
				}

				phase = 1;
				scan(table, monitor);
				for (PickWindow window : windows) {
					if (window.traceCount > 0) {
						window.traceIndices = new long[window.traceCount];
					}
					window.traceCount = 0;
				}

				phase = 2;
				scan(table, monitor);
			} catch (Exception error) {
				ExceptionMonitor.add(error);
			}
		}

		
		@Override
		public void scanRow() throws Exception {
			try {
				if (phase == 0) {
					totalLength = Math.max(totalLength, offset);
					return;
				}
					
				int index = (int)(offset / windowLength);
				PickWindow window = windows.get(index);
				
				if (paired) {
					index *= 2;
					if (receiverProjections[receiverRow] - sourceProjections[shotRow] < 0) {
						index++;
					}
					window = windows.get(index);
				}
					
				if (phase == 1) {
					window.traceCount++;									
					return;
				}
				
				if (window.traceCount < window.traceIndices.length) {
					window.traceIndices[window.traceCount] = rowIndex;
					window.traceCount++;
				}
			} catch (Exception error) {
				ExceptionMonitor.add(error);
			}												
		}

		@Override
		public void finish() throws Exception {
		}
		
		private static final String[] columnNames;
		
		// Decodes the string table.
		static {
			String[] decoded = new String[2];
			int decodedCount = 0;
			String data = "";
			int dataLength = "".length();
			char chunkLength = '\b';
			int position = -1;
			while (true) {
				if (dataLength == 0) { columnNames = decoded; break; }
				position++;
				char[] chars = data.substring(position, position + chunkLength).toCharArray();
				int key = 108;
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 111;
							break;
						case 1:
							mask = 34;
							break;
						case 2:
							mask = 17;
							break;
						case 3:
							mask = 71;
							break;
						case 4:
							mask = 87;
							break;
						case 5:
							mask = 19;
							break;
						default:
							mask = 72;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				decoded[decodedCount++] = new String(chars).intern();
				if ((position += chunkLength) < dataLength) {
					chunkLength = data.charAt(position);
					continue;
				}
				columnNames = decoded;
				break;
			}
		}	
	}
	
	protected class WindowTableModel extends AbstractTableModel {
		public PickScanner scanner = new PickScanner();
		
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
		

		@Override
		public String getColumnName(int column) {
			try {
				if (column == 0)
					return columnHeaders[1];
				if (column == 1)
					return columnHeaders[7];
				if (column == 2)
					return columnHeaders[8];
				if (column == 3)
					return columnHeaders[10];
				return columnHeaders[9];
			} catch (Exception error) {
				ExceptionMonitor.add(error);
				return columnHeaders[5];
			}
		}
		
		@Override
		public int getRowCount() {
			return scanner.windows.size();
		}
		
		@Override
		public int getColumnCount() {
			return 4;
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			try {
				if (row < 0 || row >= scanner.windows.size())
					return columnHeaders[3];
				
				if (column == 0) {
					return Integer.toString((int)(0.5 + scanner.windows.get(row).startTime));
				}
				if (column == 1) {
					return Integer.toString((int)(0.5 + scanner.windows.get(row).endTime));
				}
				if (column == 2) {
					return Integer.toString(scanner.windows.get(row).traceCount);
				}
				if (column == 3) {
					if (!scanner.paired)
						return columnHeaders[0];

					if (scanner.windows.get(row).kind < 0)
						return columnHeaders[4];
					
					return columnHeaders[6];
				}
				return columnHeaders[2];
			} catch (Exception error) {
				ExceptionMonitor.add(error);
				return columnHeaders[5];
			}
		}		
		
		private static final String[] columnHeaders;
		
		// Decodes the string table from two data blocks.
		static {
			String[] decoded = new String[11];
			int decodedCount = 0;
			String data = "";
			int dataLength = "".length();
			char chunkLength = '\u0003';
			int position = -1;
			nextChunk:
			while (true) {
				if (dataLength == 0) { columnHeaders = decoded; break; }
				int key = 99;
				position++;
				String chunk = data.substring(position, position + chunkLength);
				int pass = -1;
				while (true) {
					char[] chars = chunk.toCharArray();
					for (int index = 0; index < chars.length; index++) {
						int mask;
						switch (index % 7) {
							case 0:
								mask = 91;
								break;
							case 1:
								mask = 100;
								break;
							case 2:
								mask = 83;
								break;
							case 3:
								mask = 3;
								break;
							case 4:
								mask = 43;
								break;
							case 5:
								mask = 23;
								break;
							default:
								mask = 98;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
					}
					decoded[decodedCount++] = new String(chars).intern();
					position += chunkLength;
					if (pass == 0) {
						if (position < dataLength) {
							chunkLength = data.charAt(position);
						} else {
							columnHeaders = decoded;
							break nextChunk;
						}
					} else {
						if (position < dataLength) {
							chunkLength = data.charAt(position);
							continue nextChunk;
						}
						data = "";
						dataLength = "".length();
						chunkLength = '\u0005';
						position = -1;
					}
					key = 74;
					position++;
					chunk = data.substring(position, position + chunkLength);
					pass = 0;
				}
			}
		}
	}

	public PickingWidget(boolean showNavigation, boolean deferredMode) {
		super(LinearLayoutWidget.Direction.Vertical, 0, null);
		try {
			deferred = deferredMode;
			
			GridLayoutWidget gridLayoutWidget;
			int gridRow = 0;

			gridLayoutWidget = createGridLayoutWidget(0, labels[6], 0);
			gridLayoutWidget.addSimple(gridRow++, new JLabel(labels[11]), windowSizeField);
						
			gridLayoutWidget.addSimple(gridRow++, pairedCheckBox, new JLabel(labels[3]));
			
			gridLayoutWidget.addSimple(gridRow++, applyButton, progressBar);
			progressBar.setMaximum(100);
			
			if (showNavigation) {
				gridLayoutWidget = createGridLayoutWidget(0, labels[5], 0);
				gridRow = 0;
				
				gridLayoutWidget.addSimple(gridRow++, previousButton, nextButton);

				nextButton.addActionListener(this);
				previousButton.addActionListener(this);
			}
			applyButton.addActionListener(this);
			
			table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getTable().getSelectionModel().addListSelectionListener(this);
			table.getTable().setModel(windowModel);
			addComponent(table, 10);
			
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			if (updating)
				return;
			if (e.getSource() != table.getTable().getSelectionModel())
				return;
			
			if (updating == true)
				return;

			if (deferred){
				listener.broadcast(this, null);
				return;
			}
			reloadPicks();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public void reloadPicks() {
		try {
			if (deferred)
				return;
			applyWindow(ensemble, true);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void applyWindow(Ensemble target, boolean notify) {
		try {
			int selectedIndex = table.getTable().getSelectedRow();
			int n = windowModel.scanner.windows.size();
			target.clearTraces(false);
			if (selectedIndex < 0 || selectedIndex >= n)
				return;
			
			PickWindow window = windowModel.scanner.windows.get(selectedIndex);				
			
			RefractionSession session = RefractionSession.getInstance();
			session.ensemble_Indices(target, window.traceIndices, window.traceCount, true);
			target.sortInt(0, labels[2], labels[0], labels[1], labels[4]);
			
			if (notify)
				listener.broadcast(this, null);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void setPercentDone(double percentDone) {
		try {
			progressBar.setValue((int)percentDone);
			progressBar.paintImmediately(0, 0, 600, 30);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void setMessage(String message) {
	}
	
	public void rebuildWindows() {
		try {
			updating = true;
			int windowSize = Tools_Widget.extractInteger(windowSizeField, 50, 1, 5000);			
			
			windowModel.scanner.paired = pairedCheckBox.isSelected();
			windowModel.scanner.buildWindows(this, windowSize);
			progressBar.setValue(0);
			windowModel.fireTableStructureChanged();
			
			progressBar.setValue(0);
			windowModel.fireTableStructureChanged();

			table.getTable().setRowSelectionInterval(0, 0);
			updating = false;
			reloadPicks();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public void selectNext(boolean reload) {
		try {
			int n = windowModel.scanner.windows.size();
			if (n < 1)
				return;
			int selectedIndex = table.getTable().getSelectedRow();
			if (selectedIndex >= n - 1)
				return;
			
			updating = true;
			table.getTable().setRowSelectionInterval(selectedIndex + 1, selectedIndex + 1);
			updating = false;
			
			if (reload)
				reloadPicks();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	public void selectPrevious(boolean reload) {
		try {
			int n = windowModel.scanner.windows.size();
			if (n < 1)
				return;
			int selectedIndex = table.getTable().getSelectedRow();
			if (selectedIndex < 1)
				return;
			
			updating = true;
			table.getTable().setRowSelectionInterval(selectedIndex - 1, selectedIndex - 1);
			updating = false;
			if (reload)
				reloadPicks();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == applyButton) {
				rebuildWindows();
				return;
			}
			if (e.getSource() == previousButton) {
				selectPrevious(true);
				return;
			}
			if (e.getSource() != nextButton)
				return;
			selectNext(true);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	private static final String[] labels;
	
	// Decodes the string table from two data blocks.
	static {
		String[] decoded = new String[13];
		int decodedCount = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0005';
		int position = -1;
		nextChunk:
		while (true) {
			if (dataLength == 0) { labels = decoded; break; }
			int key = 9;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 47;
							break;
						case 1:
							mask = 72;
							break;
						case 2:
							mask = 87;
							break;
						case 3:
							mask = 108;
							break;
						case 4:
							mask = 19;
							break;
						case 5:
							mask = 116;
							break;
						default:
							mask = 48;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				decoded[decodedCount++] = new String(chars).intern();
				position += chunkLength;
				if (pass == 0) {
					if (position < dataLength) {
						chunkLength = data.charAt(position);
					} else {
						labels = decoded;
						break nextChunk;
					}
				} else {
					if (position < dataLength) {
						chunkLength = data.charAt(position);
						continue nextChunk;
					}
					data = "";
					dataLength = "".length();
					chunkLength = '\u0016';
					position = -1;
				}
				key = 120;
				position++;
				chunk = data.substring(position, position + chunkLength);
				pass = 0;
			}
		}
	}
}
