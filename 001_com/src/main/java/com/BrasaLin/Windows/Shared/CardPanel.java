/*
 * Stacks cards in a vertical Box placed at the top of a BorderLayout, so the cards keep their
 * preferred height instead of stretching. Each header button toggles only its own content and
 * redraws its arrow. It then revalidates the card and the panel, so the column grows or shrinks to
 * match.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A column of cards: every card is a component under a header button; clicking the header folds
 * the card in or out.
 */
public class CardPanel extends JPanel
{
	protected final Box column = Box.createVerticalBox();

	public CardPanel()
	{
		super(new BorderLayout());
		add(column, BorderLayout.NORTH);
	}

	/** adds a card (shown unfolded) under a header with the title */
	public void addCard(String title, final JComponent content)
	{
		try
		{
			final JPanel card = new JPanel(new BorderLayout());
			// A down arrow marks an unfolded card and a right arrow a folded one; a null title
			// shows only the arrow.
			final JButton header = new JButton("\u25BE " + (title == null ? "" : title));
			header.setHorizontalAlignment(SwingConstants.LEFT);
			header.setMargin(new Insets(1, 4, 1, 4));
			header.setFocusable(false);
			// The title is kept so the click handler can rebuild the label with the other arrow.
			final String text = title == null ? "" : title;
			header.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					content.setVisible(!content.isVisible());
					// Visibility is read again after the toggle to choose the arrow.
					header.setText((content.isVisible() ? "\u25BE " : "\u25B8 ") + text);
					card.revalidate();
					// Revalidating the panel as well lets the Box move the cards below.
					CardPanel.this.revalidate();
				}
			});
			card.add(header, BorderLayout.NORTH);
			// A null content gives a card with a header only.
			if (content != null) card.add(content, BorderLayout.CENTER);
			card.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			column.add(card);
			revalidate();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
