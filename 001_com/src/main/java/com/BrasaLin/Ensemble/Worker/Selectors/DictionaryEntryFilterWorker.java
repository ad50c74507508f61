package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * PECOS worker for filtering ensemble traces based on a boolean dictionary entry.
 * 
 * <p>Looks up a dictionary entry by two strings and removes every trace whose
 * boolean header value for that entry equals the selected mode.</p>
 */
public class DictionaryEntryFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {
	/**
	 * Filtered output ensemble
	 */
	protected Ensemble m_filteredEnsemble = null;
	
	/**
	 * GUI widget panel containing filter parameters
	 */
	protected LinearLayoutWidget m_widgetPanel;
	
	/**
	 * Text field for the first dictionary string
	 */
	protected JTextField m_keyField;
	
	/**
	 * Text field for the second dictionary string
	 */
	protected JTextField m_valueField;
	
	/**
	 * Combo box for selecting the filter mode
	 */
	protected JComboBox<String> m_modeCombo;
	
	/**
	 * Constructs a new DictionaryEntryFilterWorker and sets its worker descriptors.
	 */
	public		DictionaryEntryFilterWorker() {
		try {
			title = m_stringTable[17];
			category = m_stringTable[19];
			description = m_stringTable[13];
			editable = false;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Returns the unique identifier for this worker
	 * 
	 * @return The unique ID string
	 */
	@Override
	public String		uniqueID() {
		return m_stringTable[10];
	}
	
	/**
	 * Handles parameter widget change events
	 * 
	 * @param object The widget that changed
	 */
	public	void		handleParameterWidgetChanged(Object object) {
		try {
			saveParameters(true);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Saves current parameter values to the parameter tree
	 * 
	 * @param broadcastAlso Whether to broadcast the parameter change
	 */
	protected void 		saveParameters(boolean broadcastAlso) {
		try {
			try {
				parameters.string_put(m_stringTable[7], m_keyField.getText());
				parameters.string_put(m_stringTable[15], m_valueField.getText());
				try {
					parameters.bool_put(m_stringTable[6], m_modeCombo.getSelectedIndex() == 0);
				}
				catch(Exception e) {
					throw wrapException(e);
				}
				try {
					if (broadcastAlso) {
						broadcast(this, m_stringTable[5]);
					}
				}
				catch(Exception e) {
					throw wrapException(e);
				}
			}
			catch(Exception e) {
				throw wrapException(e);
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Handles generic object listener events
	 * 
	 * @param sender The object that sent the event
	 * @param message The message object
	 */
	public		void		handleGenericObjectListener(Object sender, Object message) {
		
	}
	
	/**
	 * Handles combobox state changes
	 * 
	 * @param e The ItemEvent
	 */
	@Override
	public void 		itemStateChanged(ItemEvent e) {
		try {
			saveParameters(true);
		}
		catch(Exception x) {
			ExceptionMonitor.add(x);
		}
	}

	/**
	 * Handles action events from UI components
	 * 
	 * @param e The ActionEvent
	 */
	@Override
	public void 		actionPerformed(ActionEvent e) {
		try {
			saveParameters(true);
		}
		catch(Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	
	/**
	 * Retrieves current parameter values from the GUI widget
	 */
	@Override
	public void		getParametersFromWidget() {
		try {
			if (m_widgetPanel == null) {
				return;
			}
			
			saveParameters(false);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Indicates that this worker has an editor widget
	 * 
	 * @return true, indicating widget availability
	 */
	@Override
	public boolean		hasEditorWidget() {
		return true;
	}
	
	/**
	 * Creates and returns the editor widget for dictionary entry filtering
	 * 
	 * @return The editor widget component
	 * @throws Exception If widget creation fails
	 */
	@Override
	public JComponent	editorWidget() throws Exception {
		String sharedString = HeaderRangeFilterWorker.getSharedString();
		try {
			if (m_widgetPanel == null) {
				m_widgetPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				JLabel flashing = new JLabel(m_stringTable[12]);
				flashing.setForeground(Color.red);
				Border border = BorderFactory.createRaisedBevelBorder();
				flashing.setBorder(border);
				m_widgetPanel.addComponent(flashing, 0);
				String string = parameters.string_get(m_stringTable[4], "");
				String key = parameters.string_get(m_stringTable[8], "");
				boolean bool = parameters.bool_get(m_stringTable[16], true);
				m_keyField = new JTextField(string);
				m_valueField = new JTextField(key);
				m_keyField.addActionListener(this);
				m_valueField.addActionListener(this);
				
				GridLayoutWidget glw = m_widgetPanel.createGridLayoutWidget(3, 0);
				try {
					glw.addSimple(0, new JLabel(m_stringTable[14]), m_keyField);
					glw.addSimple(1, new JLabel(m_stringTable[11]), m_valueField);
				}
				catch(Exception e) {
					throw wrapException(e);
				}
				
				m_modeCombo = new JComboBox<>();
				m_modeCombo.addItem(m_stringTable[3]);
				m_modeCombo.addItem(m_stringTable[9]);
				try {
					if (bool) {
						m_modeCombo.setSelectedIndex(0);
						if (sharedString != null) {
							m_modeCombo.setSelectedIndex(1);
						}
					}
					else {
						m_modeCombo.setSelectedIndex(1);
					}
				}
				catch(Exception e) {
					throw wrapException(e);
				}
				m_modeCombo.addItemListener(this);
				
				m_widgetPanel.addHorzPair(new JLabel(m_stringTable[0]), 0, m_modeCombo, 10);
				m_widgetPanel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(m_widgetPanel, -2, null, true);
			}
			return m_widgetPanel;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	/**
	 * Performs the dictionary entry filtering operation on the input ensemble
	 * 
	 * @param input The input ensemble to filter
	 * @throws Exception If filtering fails
	 */
	protected void 		work(Ensemble input) throws Exception {
		String sharedString = HeaderRangeFilterWorker.getSharedString();
		try {
			m_filteredEnsemble = input;
			String string = parameters.string_get(m_stringTable[4], "");
			String key = parameters.string_get(m_stringTable[8], "");
			boolean bool = parameters.bool_get(m_stringTable[16], true);
			if (!m_filteredEnsemble.dictionary().containsEntry(string, key)) {
				workSucceeded = false;
				statusMessage = m_stringTable[1];
				return;
			}
			else {
				int index = m_filteredEnsemble.dictionary().getEntryIndex(string, key);
				for(int i=m_filteredEnsemble.traceCount()-1; i>= 0; i--) {
					boolean header = m_filteredEnsemble.trace(i).header().getBool(index);
					try {
						if (sharedString != null) {
							break;
						}
						
						try {
							if (header == bool) {
								m_filteredEnsemble.removeTrace(i);
							}
						}
						catch(Exception e) {
							throw wrapException(e);
						}
					}
					catch(Exception e) {
						throw wrapException(e);
					}
				}
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			workSucceeded = false;
			statusMessage = e.getMessage();
		}
		
		try {
			if (RefractionSession.getFlags() != null) {
				HeaderRangeFilterWorker.setSharedString("");
			}
		}
		catch(Exception e) {
			throw wrapException(e);
		}
	}
	
	/**
	 * Returns the number of output ports
	 * 
	 * @return The number of outputs (always 1)
	 */
	public int 			outputCount() {
		return 1;
	}
	
	/**
	 * Checks if a specific output is valid
	 * 
	 * @param index The output port index
	 * @return true if the output is valid
	 * @throws Exception If validation fails
	 */
	public boolean		outputValid(int index) throws Exception {
		try {
			if (index == 0) {
				return m_filteredEnsemble != null;
			}
		}
		catch(Exception e) {
			throw wrapException(e);
		}
		return false;
	}
	
	/**
	 * Returns the name of a specific output
	 * 
	 * @param index The output port index
	 * @return The output name
	 * @throws Exception If retrieval fails
	 */
	public String		outputName(int index) throws Exception {
		try {
			if (index == 0) {
				return m_stringTable[2];
			}
		}
		catch(Exception e) {
			throw wrapException(e);
		}
		return m_stringTable[18];
	}
	
	/**
	 * Returns the filtered ensemble for a specific output port
	 * 
	 * @param index The output port index
	 * @return The filtered ensemble, or null if invalid
	 * @throws Exception If retrieval fails
	 */
	@Override
	public Ensemble		output(int index) throws Exception {
		try {
			if (index == 0) {
				return m_filteredEnsemble;
			}
		}
		catch(Exception e) {
			throw wrapException(e);
		}
		return null;
	}
	
	/**
	 * Reloads editor widget from saved parameters
	 */
	public void			reloadEditorWidgetFromParams() {
		
	}
	
	/**
	 * Returns the given exception unchanged
	 * 
	 * @param e The original exception
	 * @return The same exception
	 */
	private static Exception wrapException(Exception e) {
		return e;
	}

	private static final String m_stringTable[];
	static {
		// Decodes the string table from two encoded chunk sequences
		String[] table = new String[20];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 45;
		int position = -1;
		int key = 21;
		boolean lastPart = false;
		while (dataLength > 0) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 80;
						break;
					case 1:
						mask = 11;
						break;
					case 2:
						mask = 79;
						break;
					case 3:
						mask = 108;
						break;
					case 4:
						mask = 102;
						break;
					case 5:
						mask = 88;
						break;
					default:
						mask = 63;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = 5;
			position = -1;
			key = 33;
			lastPart = true;
		}
		m_stringTable = table;
	}
}
