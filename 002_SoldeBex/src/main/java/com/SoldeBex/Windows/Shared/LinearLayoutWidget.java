/*
 * Stacks Swing children in one line by giving each new child the next GridBagLayout cell, counted
 * by childCount, so a child's position is fixed by the order of the add calls. All create helpers
 * build a widget, pass it through addComponent with a stretch and return it for the caller to wire
 * up. Nested rows, columns and GridLayoutWidget grids are added the same way, which is how larger
 * forms are composed. Label-and-field rows are built as a nested unspaced row that holds the
 * label, a fixed gap and the field.
 */
package com.SoldeBex.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * A panel that lays its children out in one row ({@link Direction#Horizontal}) or one column
 * ({@link Direction#Vertical}), in the order they are added. Every child gets a stretch weight: the space the
 * panel has beyond its children's preferred sizes is shared out along the layout direction in proportion to the
 * weights (children with weight 0 keep their preferred size along it). Across the direction, children of a
 * column take the full width; children of a row are centred vertically, stretched ones take the full height.
 * <p>
 * The {@code spacing} of a panel is the gap in pixels between neighbouring children and the margin around them;
 * a non-empty {@code title} draws a titled border around the panel. Grids of labelled fields are nested with
 * {@link #createGridLayoutWidget(int, String, int)}.
 */
public class LinearLayoutWidget extends JPanel
{
	private static final long serialVersionUID = 1L;

	public enum Direction
	{
		Horizontal, Vertical
	}

	/** Stretch given to the field of a labelled field row ({@link #createSubTextField}, {@link #createSubComboBox}). */
	protected static final int FIELD_STRETCH = 10;

	/** Gap in pixels between the two components of a pair row ({@link #addHorzPair}). */
	protected static final int PAIR_GAP = 5;

	protected final Direction direction;
	protected final int spacing;
	/**
	 * Counts the children placed by addComponent and gives the next child its cell index. It is
	 * only ever increased.
	 */
	protected int childCount = 0;

	public LinearLayoutWidget(Direction direction, int spacing, String title)
	{
		super(new GridBagLayout());
		// A null direction gives a column.
		this.direction = direction == null ? Direction.Vertical : direction;
		this.spacing = Math.max(0, spacing);

		// Same border scheme as GridLayoutWidget: a margin only when spacing > 0, with the titled
		// border outside it.
		Border margin = this.spacing > 0 ? BorderFactory.createEmptyBorder(this.spacing, this.spacing, this.spacing, this.spacing) : null;
		if (title != null && !title.isEmpty())
		{
			Border titled = BorderFactory.createTitledBorder(title);
			setBorder(margin == null ? titled : BorderFactory.createCompoundBorder(titled, margin));
		}
		else if (margin != null)
		{
			setBorder(margin);
		}
	}

	/** A new column. */
	public static LinearLayoutWidget vert(int spacing, String title)
	{
		return new LinearLayoutWidget(Direction.Vertical, spacing, title);
	}

	/** A new row. */
	public static LinearLayoutWidget horz(int spacing, String title)
	{
		return new LinearLayoutWidget(Direction.Horizontal, spacing, title);
	}

	public Direction getDirection()
	{
		return direction;
	}

	public boolean isVertical()
	{
		return direction == Direction.Vertical;
	}

	/** Adds a child after the others, with its stretch weight (negative counts as 0). */
	public void addComponent(Component component, int stretch)
	{
		try
		{
			if (component == null)
				return;

			// Example: two children of a row with stretch 1 and 3 share 200 extra pixels roughly
			// as 50 and 150. A child with stretch 0 takes none of it.
			int weight = Math.max(0, stretch);
			GridBagConstraints constraints = new GridBagConstraints();
			// No gap before the first child, so spacing sits only between neighbours and the outer
			// margin comes from the border.
			int gap = childCount > 0 ? spacing : 0;
			if (isVertical())
			{
				constraints.gridx = 0;
				constraints.gridy = childCount;
				// Every cell of a column spans the full width, and HORIZONTAL fill makes even
				// unstretched children as wide as the panel.
				constraints.weightx = 1.0;
				constraints.weighty = weight;
				constraints.fill = weight > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
				constraints.insets = new Insets(gap, 0, 0, 0);
			}
			else
			{
				constraints.gridx = childCount;
				constraints.gridy = 0;
				constraints.weightx = weight;
				// Every cell of a row spans the full height. With fill NONE and the CENTER anchor,
				// an unstretched child keeps its preferred size and sits centred vertically.
				constraints.weighty = 1.0;
				constraints.fill = weight > 0 ? GridBagConstraints.BOTH : GridBagConstraints.NONE;
				constraints.insets = new Insets(0, gap, 0, 0);
			}
			constraints.anchor = GridBagConstraints.CENTER;
			childCount++;
			add(component, constraints);
			// Lays the panel out again so children added after it is shown appear at once.
			revalidate();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/** Adds empty space that takes a share of the extra room in proportion to {@code stretch}. */
	public void addStretch(int stretch)
	{
		// Glue has no preferred size, so with stretch 0 it takes no room. With stretch above 0 it
		// pushes the following children toward the far end.
		addComponent(Box.createGlue(), stretch);
	}

	/** Adds a fixed gap of {@code size} pixels along the layout direction; returns the (empty) label that holds it. */
	public JLabel createGapLabel(int size)
	{
		JLabel gap = new JLabel();
		int length = Math.max(0, size);
		// The size is set along the direction only, with 0 across it. Setting the minimum as well
		// keeps the gap from shrinking when GridBagLayout falls back to minimum sizes in a tight
		// panel.
		Dimension dimension = isVertical() ? new Dimension(0, length) : new Dimension(length, 0);
		gap.setPreferredSize(dimension);
		gap.setMinimumSize(dimension);
		addComponent(gap, 0);
		return gap;
	}

	/** Adds a nested row or column with the given stretch and returns it. */
	public LinearLayoutWidget createLinearLayoutWidget(Direction childDirection, int childSpacing, String title, int stretch)
	{
		LinearLayoutWidget child = new LinearLayoutWidget(childDirection, childSpacing, title);
		addComponent(child, stretch);
		return child;
	}

	/** Adds a nested row and returns it. */
	public LinearLayoutWidget createHorizontal(int childSpacing, String title, int stretch)
	{
		return createLinearLayoutWidget(Direction.Horizontal, childSpacing, title, stretch);
	}

	/** Adds a nested column and returns it. */
	public LinearLayoutWidget createVertical(int childSpacing, String title, int stretch)
	{
		return createLinearLayoutWidget(Direction.Vertical, childSpacing, title, stretch);
	}

	/** Adds a nested grid ({@link GridLayoutWidget}) with the given spacing, title and stretch and returns it. */
	public GridLayoutWidget createGridLayoutWidget(int childSpacing, String title, int stretch)
	{
		GridLayoutWidget child = new GridLayoutWidget(childSpacing, title);
		addComponent(child, stretch);
		return child;
	}

	/** Adds a nested grid without a title and returns it. */
	public GridLayoutWidget createGridLayoutWidget(int childSpacing, int stretch)
	{
		return createGridLayoutWidget(childSpacing, null, stretch);
	}

	/** Adds a button (the listener, when given, hears its clicks) and returns it. */
	public JButton createButton(String text, ActionListener listener, int stretch)
	{
		JButton button = new JButton(text);
		if (listener != null)
			button.addActionListener(listener);
		addComponent(button, stretch);
		return button;
	}

	/**
	 * Adds a label and returns it.
	 *
	 * @param alignment horizontal text alignment ({@link SwingConstants#LEFT}, CENTER, RIGHT, LEADING, TRAILING);
	 *                  any other value aligns to the leading edge
	 */
	public JLabel createLabel(String text, int alignment, int stretch)
	{
		int horizontal = alignment;
		// Example: an alignment of 99 is replaced by LEADING, so the label never gets an alignment
		// JLabel would reject.
		if (horizontal != SwingConstants.LEFT && horizontal != SwingConstants.CENTER && horizontal != SwingConstants.RIGHT
				&& horizontal != SwingConstants.LEADING && horizontal != SwingConstants.TRAILING)
			horizontal = SwingConstants.LEADING;
		JLabel label = new JLabel(text, horizontal);
		addComponent(label, stretch);
		return label;
	}

	/** Adds a text field (the listener, when given, hears Enter in it) and returns it. */
	public JTextField createTextField(String text, ActionListener listener, int stretch)
	{
		JTextField field = new JTextField(text);
		if (listener != null)
			field.addActionListener(listener);
		addComponent(field, stretch);
		return field;
	}

	/** Adds a check box (the listener, when given, hears its clicks) and returns it. */
	public JCheckBox createCheckBox(String text, int stretch, ActionListener listener)
	{
		JCheckBox box = new JCheckBox(text);
		if (listener != null)
			box.addActionListener(listener);
		addComponent(box, stretch);
		return box;
	}

	/** Adds a row holding two components with their stretch weights (e.g. a label and its field); returns the row. */
	public LinearLayoutWidget addHorzPair(Component first, int firstStretch, Component second, int secondStretch)
	{
		// A nested row with spacing 0, so the only gap between the pair is PAIR_GAP. With stretch
		// 0 in a column parent, it still spans the width through HORIZONTAL fill.
		LinearLayoutWidget row = createHorizontal(0, null, 0);
		row.addComponent(first, firstStretch);
		// The gap is added only between two real components, because addComponent skips a null one
		// and would leave a stray gap at the edge.
		if (first != null && second != null)
			row.createGapLabel(PAIR_GAP);
		row.addComponent(second, secondStretch);
		return row;
	}

	/** Adds a row with a label and a text field; returns the field. */
	public JTextField createSubTextField(String labelText, String text, ActionListener listener)
	{
		JTextField field = new JTextField(text);
		if (listener != null)
			field.addActionListener(listener);
		// The label's stretch of 0 keeps it at its text width. As the only weighted child of the
		// pair row, the field takes all the extra width; FIELD_STRETCH matters only relative to
		// other weights in the same row.
		addHorzPair(new JLabel(labelText), 0, field, FIELD_STRETCH);
		return field;
	}

	/** Adds a row with a label and an (empty) combo box; returns the combo box. */
	public JComboBox<String> createSubComboBox(String labelText, ActionListener listener)
	{
		JComboBox<String> combo = new JComboBox<>();
		if (listener != null)
			combo.addActionListener(listener);
		addHorzPair(new JLabel(labelText), 0, combo, FIELD_STRETCH);
		return combo;
	}
}
