/*
 * Builds form-style panels on a GridBagLayout. Row, column, weight and span arguments are turned
 * into constraints in one place, constraintsFor, and every add path goes through it. The overloads
 * differ only in which weights and spans they pass: weighted addSimple calls go through addRow,
 * while createButton, createLabel and createTextField build a widget, place it and return it so
 * the caller can keep a reference. Cells are addressed explicitly, so two children given the same
 * row and column share that cell instead of one being moved along.
 */
package com.SoldeBex.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * A panel that places its children in the cells of a grid: every child is added at a row and a column, may span
 * several rows and columns, and has two stretch weights. The space the panel has beyond its children's preferred
 * sizes is shared out between the columns in proportion to their horizontal weights and between the rows in
 * proportion to their vertical weights (a column or row takes the largest weight of the children in it). A child
 * fills the width of its cell and, when its vertical weight is above 0, the height too; it keeps to the left of
 * the cell otherwise.
 * <p>
 * Weights given in the calls are always (vertical, horizontal), after the row and the column. Where no weights
 * are given the first column is taken as the caption column (horizontal weight 0) and every other column gets
 * horizontal weight 1; the vertical weight is 0, so that a filler child with a vertical weight can take the
 * height the rows do not need.
 * <p>
 * The {@code spacing} of a panel is the gap in pixels between neighbouring rows and columns (columns are at least
 * {@link #MINIMUM_COLUMN_GAP} apart so that a caption never touches its field) and the margin around the grid; a
 * non-empty {@code title} draws a titled border around the panel.
 */
public class GridLayoutWidget extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Smallest horizontal gap in pixels between two columns. */
	protected static final int MINIMUM_COLUMN_GAP = 4;

	/**
	 * Clamped to at least 0. It is used both for the border margin and for the insets between
	 * cells.
	 */
	protected final int spacing;

	public GridLayoutWidget(int spacing, String title)
	{
		super(new GridBagLayout());
		this.spacing = Math.max(0, spacing);

		// With spacing 0 and no title, no border is set at all and the panel keeps its default.
		Border margin = this.spacing > 0 ? BorderFactory.createEmptyBorder(this.spacing, this.spacing, this.spacing, this.spacing) : null;
		if (title != null && !title.isEmpty())
		{
			Border titled = BorderFactory.createTitledBorder(title);
			// The titled border goes outside and the margin inside, so the gap lies between the
			// title line and the children.
			setBorder(margin == null ? titled : BorderFactory.createCompoundBorder(titled, margin));
		}
		else if (margin != null)
		{
			setBorder(margin);
		}
	}

	/** A grid without a title. */
	public GridLayoutWidget(int spacing)
	{
		this(spacing, null);
	}

	/** The horizontal weight a column gets where the call gives none: 0 for the caption column, 1 for the others. */
	protected static double defaultColumnWeight(int column)
	{
		// Example: addSimple(row, label, field, unit) gives weights 0, 1 and 1. The caption keeps
		// its preferred width, and field and unit split the extra width evenly. A negative column
		// counts as the caption column too.
		return column <= 0 ? 0.0 : 1.0;
	}

	/**
	 * The constraints of a child at {@code row}, {@code column} with the given weights and spans (spans below 1
	 * count as 1, negative weights as 0, negative row or column as 0).
	 */
	protected GridBagConstraints constraintsFor(int row, int column, double weightY, double weightX, int rowSpan, int columnSpan)
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = Math.max(0, column);
		constraints.gridy = Math.max(0, row);
		constraints.gridwidth = Math.max(1, columnSpan);
		constraints.gridheight = Math.max(1, rowSpan);
		// The > 0 tests turn negative weights, and NaN as well, into 0, which GridBagLayout needs
		// as a non-negative value.
		constraints.weightx = weightX > 0 ? weightX : 0.0;
		constraints.weighty = weightY > 0 ? weightY : 0.0;
		// A child is stretched vertically only when its row takes extra height. Otherwise a text
		// field would grow taller than one line.
		constraints.fill = constraints.weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		// Insets go only on the top and left, and only away from the first row and column, so gaps
		// fall between cells and the outer margin comes only from the border. Example: with
		// spacing 2, a child at row 1, column 1 gets top 2 and left max(2, 4) = 4.
		int top = constraints.gridy > 0 ? spacing : 0;
		int left = constraints.gridx > 0 ? Math.max(spacing, MINIMUM_COLUMN_GAP) : 0;
		constraints.insets = new Insets(top, left, 0, 0);
		return constraints;
	}

	/**
	 * Adds a child at {@code row}, {@code column}.
	 *
	 * @param weightY    share of the extra height for the child's row
	 * @param weightX    share of the extra width for the child's column
	 * @param rowSpan    number of rows the child covers
	 * @param columnSpan number of columns the child covers
	 */
	public void addComponent(Component component, int row, int column, double weightY, double weightX, int rowSpan, int columnSpan)
	{
		try
		{
			if (component == null)
				return;
			add(component, constraintsFor(row, column, weightY, weightX, rowSpan, columnSpan));
			// Lays the grid out again so children added after the panel is shown appear without
			// further calls.
			revalidate();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/** Adds a child at {@code row}, {@code column} covering one cell, with its vertical and horizontal weights. */
	public void addComponent(Component component, int row, int column, double weightY, double weightX)
	{
		addComponent(component, row, column, weightY, weightX, 1, 1);
	}

	/** Adds a child at {@code row}, {@code column} covering one cell, with the default weights. */
	public void addComponent(Component component, int row, int column)
	{
		addComponent(component, row, column, 0.0, defaultColumnWeight(column), 1, 1);
	}

	/**
	 * Adds the components of one row, from column 0 on, each in its own cell, with the default weights
	 * (null components leave their cell empty).
	 */
	public void addSimple(int row, Component... components)
	{
		if (components == null)
			return;
		// The array index is the column, so a null entry is skipped by addComponent and leaves its
		// column empty in this row.
		for (int column = 0; column < components.length; column++)
			addComponent(components[column], row, column);
	}

	/** Adds three components as one row, each with its horizontal weight. */
	public void addSimple(int row, Component first, Component second, Component third, int firstWeight, int secondWeight,
			int thirdWeight)
	{
		addRow(row, new Component[] { first, second, third }, new int[] { firstWeight, secondWeight, thirdWeight });
	}

	/** Adds four components as one row, each with its horizontal weight. */
	public void addSimple(int row, Component first, Component second, Component third, Component fourth, int firstWeight,
			int secondWeight, int thirdWeight, int fourthWeight)
	{
		addRow(row, new Component[] { first, second, third, fourth },
				new int[] { firstWeight, secondWeight, thirdWeight, fourthWeight });
	}

	/** Adds five components as one row, each with its horizontal weight. */
	public void addSimple(int row, Component first, Component second, Component third, Component fourth, Component fifth,
			int firstWeight, int secondWeight, int thirdWeight, int fourthWeight, int fifthWeight)
	{
		addRow(row, new Component[] { first, second, third, fourth, fifth },
				new int[] { firstWeight, secondWeight, thirdWeight, fourthWeight, fifthWeight });
	}

	protected void addRow(int row, Component[] components, int[] weights)
	{
		// The weights array must be at least as long as the components. The overloads above always
		// build both arrays with the same length. Vertical weight is 0, so these rows never take
		// extra height.
		for (int column = 0; column < components.length; column++)
			addComponent(components[column], row, column, 0.0, weights[column], 1, 1);
	}

	/** Adds a button at {@code row}, {@code column} (the listener, when given, hears its clicks) and returns it. */
	public JButton createButton(String text, ActionListener listener, int row, int column)
	{
		JButton button = new JButton(text);
		if (listener != null)
			button.addActionListener(listener);
		// Default weights: in column 0 the button keeps its preferred width; in any later column
		// it stretches to the cell width.
		addComponent(button, row, column);
		return button;
	}

	/** Adds a label at {@code row}, {@code column} with the default weights and returns it. */
	public JLabel createLabel(String text, int row, int column)
	{
		JLabel label = new JLabel(text);
		addComponent(label, row, column);
		return label;
	}

	/** Adds a label at {@code row}, {@code column} with its vertical and horizontal weights and returns it. */
	public JLabel createLabel(String text, int row, int column, int weightY, int weightX)
	{
		JLabel label = new JLabel(text);
		// The int weights widen to double. A vertical weight above 0 also makes the label fill its
		// cell's height.
		addComponent(label, row, column, weightY, weightX);
		return label;
	}

	/** Adds a text field at {@code row}, {@code column} with its weights and spans and returns it. */
	public JTextField createTextField(String text, int row, int column, double weightY, double weightX, int rowSpan, int columnSpan)
	{
		JTextField field = new JTextField(text);
		addComponent(field, row, column, weightY, weightX, rowSpan, columnSpan);
		return field;
	}

	/** Takes a child out of the grid and lays the rest out again. */
	@Override
	public void remove(Component component)
	{
		super.remove(component);
		// Other children keep their row and column; a row or column left without children takes no
		// space. repaint clears the area the removed child was drawn in.
		revalidate();
		repaint();
	}
}
