/*
 * Each addParameter or addSection call appends a Binding object that knows one widget, its key and
 * its default, so load, storeParameters and reset simply walk the list in registration order. The
 * tree passed to load is kept and reused by storeParameters and reset. Each binding runs inside
 * its own try block, so a widget that fails is logged and skipped while the rest are still
 * handled.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Ensemble.PickPlaneSelectionWidget;

import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Binds the input widgets of a panel to the entries of a {@link ParameterTree}. Every widget is
 * registered with {@code addParameter} under a key and a default value; {@link #load} shows the values
 * of a tree (the default where the tree has none) and keeps the tree as the store,
 * {@link #storeParameters} writes the widgets into the store, {@link #reset} puts the defaults back
 * into the widgets (and into the store).
 * <p>
 * Radio buttons that share a key form one choice: the key holds the index of the selected button in
 * the order they were added; its default comes from {@code addSection(key, index)}.
 */
public class LayoutOptions
{
	/**
	 * The three actions every registered widget supports; load reads from the tree given, store
	 * writes into it, reset only touches the widget.
	 */
	protected interface Binding
	{
		void load(ParameterTree tree);
		void store(ParameterTree tree);
		void reset();
	}

	/**
	 * Kept in registration order; the radio lookup by key also relies on this order.
	 */
	protected final ArrayList<Binding> bindings = new ArrayList<Binding>();
	/**
	 * Stays null until load is called, and a null tree passed to load also clears it; while it is
	 * null, storeParameters and reset do not write anything.
	 */
	protected ParameterTree store;

	/** a check box; the key holds its state */
	public void addParameter(final String key, final JCheckBox box, final boolean defaultValue)
	{
		bindings.add(new Binding()
		{
			public void load(ParameterTree tree) { box.setSelected(tree.bool_get(key, defaultValue)); }
			public void store(ParameterTree tree) { tree.bool_put(key, box.isSelected()); }
			public void reset() { box.setSelected(defaultValue); }
		});
	}

	/** a text field; the key holds its text */
	public void addParameter(final String key, final JTextField field, final String defaultValue)
	{
		bindings.add(new Binding()
		{
			public void load(ParameterTree tree) { field.setText(tree.string_get(key, defaultValue)); }
			public void store(ParameterTree tree) { tree.string_put(key, field.getText()); }
			public void reset() { field.setText(defaultValue); }
		});
	}

	/** a combo box; the key holds the selected index */
	public void addParameter(final String key, final JComboBox<?> combo, final int defaultIndex)
	{
		bindings.add(new Binding()
		{
			public void load(ParameterTree tree) { select(tree.int_get(key, defaultIndex)); }
			public void store(ParameterTree tree) { tree.int_put(key, combo.getSelectedIndex()); }
			public void reset() { select(defaultIndex); }

			// Ignores an index outside the item list, such as a stored 5 in a three-item combo or
			// -1, and leaves the current selection as it is.
			void select(int index)
			{
				if (index >= 0 && index < combo.getItemCount()) combo.setSelectedIndex(index);
			}
		});
	}

	/** a table and column selection; the key holds both as a two-entry list */
	public void addParameter(final String key, final PickPlaneSelectionWidget widget, final String defaultTable, final String defaultColumn)
	{
		bindings.add(new Binding()
		{
			public void load(ParameterTree tree)
			{
				// A missing list, or one with other than two entries, falls back to the defaults
				// rather than showing a partial selection.
				ArrayList<String> values = tree.stringList_exists(key) ? tree.stringList_get(key) : null;
				if (values != null && values.size() == 2) widget.setPreferredSelections(values.get(0), values.get(1));
				else reset();
			}

			public void store(ParameterTree tree)
			{
				ArrayList<String> values = new ArrayList<String>();
				values.add(widget.getSelectedTable());
				values.add(widget.getSelectedColumn());
				tree.stringList_put(key, values);
			}

			public void reset() { widget.setPreferredSelections(defaultTable, defaultColumn); }
		});
	}

	/** opens a radio button choice: the key and the index of the button selected by default */
	public void addSection(String key, int defaultIndex)
	{
		bindings.add(new RadioChoice(key, defaultIndex));
	}

	/** adds a radio button to the choice of the key (in index order) */
	public void addParameter(String key, JRadioButton button)
	{
		RadioChoice choice = null;
		// When several choices share the key, the loop ends on the last one registered, so the
		// button joins that one.
		for (Binding b : bindings)
			if (b instanceof RadioChoice && ((RadioChoice) b).key.equals(key)) choice = (RadioChoice) b;
		if (choice == null)
		{
			// A button added before any addSection for its key opens a choice whose default is the
			// first button, index 0.
			choice = new RadioChoice(key, 0);
			bindings.add(choice);
		}
		choice.buttons.add(button);
	}

	/** shows the values of the tree (defaults where it has none); the tree becomes the store */
	public void load(ParameterTree tree)
	{
		// The tree is stored before the null check, so loading null also detaches the store.
		store = tree;
		if (tree == null) return;
		for (Binding b : bindings)
		{
			try
			{
				b.load(tree);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
	}

	/** writes the widget values into the store */
	public void storeParameters()
	{
		// Without a store, for example before the first load, nothing is written and no error is
		// raised.
		if (store == null) return;
		for (Binding b : bindings)
		{
			try
			{
				b.store(store);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
	}

	/** puts the default values back into the widgets and the store */
	public void reset()
	{
		for (Binding b : bindings)
		{
			try
			{
				b.reset();
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
		// Writes the defaults through at once, but only into a store that load has already set.
		storeParameters();
	}

	/** the tree last loaded (null before {@link #load}) */
	public ParameterTree getStore()
	{
		return store;
	}

	protected static class RadioChoice implements Binding
	{
		final String key;
		final int defaultIndex;
		final ArrayList<JRadioButton> buttons = new ArrayList<JRadioButton>();

		RadioChoice(String key, int defaultIndex)
		{
			this.key = key;
			this.defaultIndex = defaultIndex;
		}

		/**
		 * An out-of-range index, such as a stored 3 when the choice has two buttons, selects
		 * nothing new.
		 */
		void select(int index)
		{
			if (index >= 0 && index < buttons.size()) buttons.get(index).setSelected(true);
		}

		public void load(ParameterTree tree) { select(tree.int_get(key, defaultIndex)); }

		/**
		 * Writes the index of the selected button, for example 1 when the second of three is
		 * selected; when no button is selected the key is left unchanged.
		 */
		public void store(ParameterTree tree)
		{
			for (int i = 0; i < buttons.size(); i++)
				if (buttons.get(i).isSelected()) tree.int_put(key, i);
		}

		public void reset() { select(defaultIndex); }
	}
}
