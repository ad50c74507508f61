package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * PECOS worker for filtering ensemble traces by azimuth.
 * 
 * <p>Clones the input ensemble and filters it with an azimuth selector whose
 * limits are read from the parameter tree.</p>
 */
public class AzimuthFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {
	/**
	 * Filtered output ensemble
	 */
	protected Ensemble m_filteredEnsemble = null;
	
	/**
	 * GUI widget panel containing azimuth parameters
	 */
	protected LinearLayoutWidget m_widgetPanel;
	
	/**
	 * Slider for the first azimuth limit (0 to 360 degrees)
	 */
	protected SliderWidget m_startSlider;
	
	/**
	 * Slider for the second azimuth limit (0 to 180 degrees)
	 */
	protected SliderWidget m_endSlider;
	
	/**
	 * Checkbox for the boolean option of the azimuth selector
	 */
	protected JCheckBox m_enabledCheckBox;
	
	/**
	 * Azimuth selector that determines filtering behavior
	 */
	protected AzimuthSelector m_azimuthSelector = new AzimuthSelector();
	

	/**
	 * Constructs a new AzimuthFilterWorker and sets its worker descriptors.
	 */
	public		AzimuthFilterWorker() {
		try {
			title = m_stringTable[6];
			category = m_stringTable[8];
			description = m_stringTable[7];
			editable = true;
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
		return m_stringTable[1];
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
			parameters.double_put(m_stringTable[2], m_startSlider.getDoubleValue());
			parameters.double_put(m_stringTable[3], m_endSlider.getDoubleValue());
			parameters.bool_put(m_stringTable[11], m_enabledCheckBox.isSelected());
			if (broadcastAlso) {
				broadcast(this, m_stringTable[0]);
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
	 * Handles item state changes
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
	 * Creates and returns the editor widget for azimuth range selection
	 * 
	 * @return The editor widget component
	 * @throws Exception If widget creation fails
	 */
	@Override
	public JComponent	editorWidget() throws Exception {
		try {
			if (m_widgetPanel == null) {
				m_widgetPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				double minimum = parameters.double_get(m_stringTable[2], 0.0);
				double maximum = parameters.double_get(m_stringTable[3], 45.0);
				boolean enabled = parameters.bool_get(m_stringTable[11], true);

				m_startSlider = new SliderWidget(this, null, m_stringTable[12], 0, minimum, 0.0, 360.0);
				m_startSlider.setRangeLocked(false);
								
				m_enabledCheckBox = new JCheckBox(m_stringTable[9]);
				m_enabledCheckBox.addActionListener(this);
				m_enabledCheckBox.setSelected(enabled);
				
				m_endSlider = new SliderWidget(this, null, m_stringTable[5], 0, maximum, 0.0, 180.0);
				m_endSlider.setRangeLocked(true);
				
				m_widgetPanel.addComponent(m_startSlider, 0);
				m_widgetPanel.addComponent(m_enabledCheckBox, 0);
				m_widgetPanel.addComponent(m_endSlider, 0);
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
	 * Performs the azimuth filtering operation on a copy of the input ensemble
	 * 
	 * @param input The input ensemble to filter
	 * @throws Exception If filtering fails
	 */
	protected void 		work(Ensemble input) throws Exception {
		try {
			m_filteredEnsemble = input.clone();
			double d1 = Math.PI * parameters.double_get(m_stringTable[4], 0.0) / 180.0;
			double d2 = Math.PI * parameters.double_get(m_stringTable[15], 45.0) / 180.0;
			boolean remove = parameters.bool_get(m_stringTable[14], true);
			m_azimuthSelector.setLimits(d1, d2, remove);
			m_filteredEnsemble.filterAzimuth(m_azimuthSelector);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			workSucceeded = false;
			statusMessage = e.getMessage();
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
				return m_stringTable[10];
			}
		}
		catch(Exception e) {
			throw wrapException(e);
		}
		return m_stringTable[13];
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
		String[] table = new String[16];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 8;
		int position = -1;
		int key = 46;
		boolean lastPart = false;
		while (dataLength > 0) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 126;
						break;
					case 1:
						mask = 109;
						break;
					case 2:
						mask = 85;
						break;
					case 3:
						mask = 75;
						break;
					case 4:
						mask = 52;
						break;
					case 5:
						mask = 103;
						break;
					default:
						mask = 122;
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
			chunkLength = 13;
			position = -1;
			key = 64;
			lastPart = true;
		}
		m_stringTable = table;
	}
}
