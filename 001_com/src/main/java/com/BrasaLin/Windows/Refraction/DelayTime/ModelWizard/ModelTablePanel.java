/*
 * Builds a wizard page that shows the rows of a DelayModel in an editable table through a
 * RowTableModel wrapper. The constructor sets up the editors and renderers: column 1 gets a
 * dropdown of ModelType values, and two columns looked up by header name get a button renderer and
 * a checkbox editor. Header names come from the strings array, which the static block fills before
 * any instance exists. The listener and wizard callbacks do nothing, so this page never stops the
 * wizard from moving on.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;

public class ModelTablePanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener {
	DelayModel model;
	private JList <DelayAnchor> list;
	JTable table;
	RowTableModel tableModel;
	
	
	
	ArrayList<ModelSelectorWidget> items = new ArrayList<ModelSelectorWidget>();
	
	/**
	 * Header names used to find columns by identifier in the constructor.
	 */
	private static final String[] strings;
	
	// Column names are stored packed and XOR-masked; each segment after the first is prefixed by its length
	static {
		String[] decoded = new String[2];
		String packed = "";
		int count = 0;
		// The first segment always has length 9; each later length is read from the character just
		// before that segment.
		int segmentLength = 9;
		int pos = 0;
		while(packed.length() > 0) {
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for(int index = 0; index < chars.length; index++)
				chars[index] = (char) (chars[index] ^ (85 ^ maskAt(index)));
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if(pos >= packed.length())
				break;
			segmentLength = packed.charAt(pos);
			pos++;
		}
		strings = decoded;
	}
	
	/**
	 * Picks one of seven constants by position modulo 7, so the mask repeats every seven
	 * characters; for example, position 8 gives 8 % 7 = 1, which returns 62.
	 */
	private static int maskAt(int position) {
		switch(position % 7) {
			case 0: return 126;
			case 1: return 62;
			case 2: return 64;
			case 3: return 32;
			case 4: return 119;
			case 5: return 20;
			default: return 85;
		}
	}
	
	// ====================================================================================================
	//  Constructor
	// ====================================================================================================
	public ModelTablePanel(DelayModel model) {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		
		try {
			this.model = model;
			list = new JList<>(model);
			tableModel = new RowTableModel(model);
			table = new JTable(tableModel);
			// Column 1 is addressed by index, while the next two are found by header name.
			TableColumn column = table.getColumnModel().getColumn(1);
			JComboBox<ModelType> combo = new JComboBox<>();
			for(ModelType type : ModelType.values())
				combo.addItem(type);
			column.setCellEditor(new DefaultCellEditor(combo));
			
			// JTable.getColumn throws IllegalArgumentException when no column has the given
			// identifier, and the catch below handles it.
			table.getColumn(strings[1]).setCellRenderer(new ButtonCellRenderer());
			table.getColumn(strings[0]).setCellEditor(new CheckBoxCellEditor(new JCheckBox()));
			JScrollPane scrollPane = new JScrollPane(table);
			addComponent(scrollPane, 10);
		} catch(Exception err) {
			com.SoldeBex.Shared.ExceptionMonitor.add(err);
		}
	}
	
	@Override
	public GenericObjectListener getObjectListener() {
		return null;
	}
	
	// ========================================================================================================
	//  refresh
	// ========================================================================================================
	@Override
	public void onShow() {
	}

	@Override public void insertUpdate(DocumentEvent e) {}
	@Override public void removeUpdate(DocumentEvent e) {}
	@Override public void changedUpdate(DocumentEvent e) {}
	
	@Override
	public void reset() {
		
	}

	@Override
	public void onLeave() {
		
	}

	@Override
	public boolean canAdvance() {
		// Always true, so this page never holds the wizard back.
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		
	}

}
