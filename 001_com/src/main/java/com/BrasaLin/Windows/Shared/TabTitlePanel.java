/*
 * Builds a tab header for a JTabbedPane: a label that reads its title live from the pane, and a
 * small button drawn as a cross that removes the tab. The label and the button both find their tab
 * by asking the pane for the index of this panel as a tab component. The panel must therefore be
 * installed with setTabComponentAt before either of them does anything. One static mouse listener,
 * shared by every close button, turns the button border on and off on hover.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

/**
* Title panel that can be applied to a JTabbedPane class.
*/
public class TabTitlePanel extends JPanel
{
	/**
	 * actionPerformed reads the pane through this reference and returns without doing anything
	 * once it has been cleared.
	 */
	protected WeakReference<JTabbedPane> tabRef;
	
	public TabTitlePanel(final JTabbedPane tabs)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));

		try
		{
			// A null pane throws here, and the catch below hands the exception to
			// ExceptionMonitor, leaving an empty panel with no label, no button and no reference.
			if (tabs == null)
				throw new NullPointerException(nullTabMessage);
			this.tabRef = new WeakReference<JTabbedPane>(tabs);
			setOpaque(false);

			JLabel label = new JLabel()
			{
				// Overriding getText keeps the label in step with setTitleAt on the pane without
				// copying the title; until this panel is a tab component, the index is -1 and the
				// text is null.
				public String getText()
				{
					int i = tabs.indexOfTabComponent(TabTitlePanel.this);
					if (i != -1)
						return tabs.getTitleAt(i);
					return null;
				}
			};
			add(label);
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			JButton button = new CloseButton();
			add(button);
			setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	private class CloseButton extends JButton implements ActionListener
	{
		private BasicStroke stroke = new BasicStroke(2);

		public CloseButton()
		{
			try 
			{
				// A 17-pixel square; with a delta of 6 in paintComponent, each stroke runs from 6
				// to 10, so the cross is about 5 pixels wide.
				int size = 17;
				setPreferredSize(new Dimension(size, size));
				setUI(new BasicButtonUI());
				setContentAreaFilled(false); //don't fill the button area with color
				setFocusable(false); //we don't want a possible selected box around the button
				setBorder(BorderFactory.createEtchedBorder());
				setBorderPainted(false);
				// The listener only switches border painting, which shows the etched border set
				// above while the pointer is over the button.
				addMouseListener(TabTitlePanel.hoverListener); //make the button look better
				setRolloverEnabled(true);
				addActionListener(this);
			} 
			catch (Exception error) { ExceptionMonitor.add(error); }
		}

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				JTabbedPane tabs = tabRef.get();
				if (tabs == null)
					return;
				
				// The index is looked up at click time rather than stored, so the correct tab
				// closes even after other tabs have been added or removed.
				int i = tabs.indexOfTabComponent(TabTitlePanel.this);
				try
				{
					if (i != -1)
						tabs.remove(i);
				}
				catch (Exception error) { throw error; }
			} 
			catch (Exception error) { ExceptionMonitor.add(error); }
		}

		/**
		 * Left empty so that a look-and-feel change cannot replace the BasicButtonUI installed in
		 * the constructor.
		 */
		public void updateUI() { }

		protected void paintComponent(Graphics graphics)
		{
			try
			{
				super.paintComponent(graphics);
				// Drawing on a copy of the graphics context means the translate, stroke and colour
				// changes end with dispose and do not leak into later painting.
				Graphics2D g2 = (Graphics2D) graphics.create();
				try
				{
					//shift the image for pressed buttons
					if (getModel().isPressed())
						g2.translate(1, 1);
				}
				catch (Exception error) { throw error; }
				try
				{
					g2.setStroke(stroke);
					g2.setColor(Color.BLACK);
					if (getModel().isRollover())
						g2.setColor(Color.MAGENTA);
				}
				catch (Exception error) { throw error; }
				
				int delta = 6;
				g2.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
				g2.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
				g2.dispose();
			}
			catch (Exception error) { ExceptionMonitor.add(error); }
		}
	}

	/**
	 * Acts on whichever AbstractButton raised the event and ignores any other component.
	 */
	private static final MouseListener hoverListener = new MouseAdapter()
	{
		public void mouseEntered(MouseEvent e)
		{
			try 
			{
				Component component = e.getComponent();
				if (component instanceof AbstractButton)
				{
					AbstractButton button = (AbstractButton) component;
					button.setBorderPainted(true);
				}
			} 
			catch (Exception error) { ExceptionMonitor.add(error); }
		}

		public void mouseExited(MouseEvent e)
		{
			try 
			{
				Component component = e.getComponent();
				if (component instanceof AbstractButton)
				{
					AbstractButton button = (AbstractButton) component;
					button.setBorderPainted(false);
				}
			} 
			catch (Exception error) { ExceptionMonitor.add(error); }
		}
	};
	
	private static final String nullTabMessage = "".intern();
}
