/*
 * Builds a plot panel around one PlotCanvas. A title row sits on top, with the value name on the
 * left, the tool bar on the right and an optional subtitle below. The canvas is in the centre,
 * with an axis strip to its left and one below it. Both strips are handed to the canvas as view
 * listeners and paint themselves from the canvas' ViewTransform, so they follow every pan and
 * zoom. The mouse position on the canvas, turned into world units, and a free text share one
 * status line at the bottom. The tool bar buttons work directly on the canvas' transform.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A plot with its frame: a title line, the {@link PlotCanvas}, a left and a bottom axis that follow
 * the canvas' view, and (optionally) a tool bar to fit the view and zoom in or out.
 */
public class MapPanel extends JPanel implements ActionListener
{
	/**
	 * The canvas owns the ViewTransform; both axis strips, the status line and the buttons read it
	 * from here and keep no state of their own.
	 */
	protected PlotCanvas canvas = new PlotCanvas();
	protected JLabel titleLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel subtitleLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel valueLabel = new JLabel("");
	protected AxisStrip leftAxis = new AxisStrip(true);
	protected AxisStrip bottomAxis = new AxisStrip(false);
	protected JPanel toolBar;
	protected JLabel statusLabel = new JLabel(" ");
	/**
	 * Switches for the two parts of the status line; updateStatus only writes the parts whose
	 * switch is on.
	 */
	protected boolean statusPosition = false, statusText = false;
	protected String status = "";
	protected JButton fitButton, zoomInButton, zoomOutButton;

	/**
	 * @param showToolBar true for the tool bar with the fit and zoom buttons
	 */
	public MapPanel(boolean showToolBar)
	{
		super(new BorderLayout());
		// Any failure while building is handed to ExceptionMonitor, which can leave the panel
		// partly assembled.
		try
		{
			JPanel north = new JPanel(new BorderLayout());
			north.add(titleLabel, BorderLayout.CENTER);
			subtitleLabel.setVisible(false);
			north.add(valueLabel, BorderLayout.WEST);
			north.add(subtitleLabel, BorderLayout.SOUTH);
			// FlowLayout aligned right, with 2 px between buttons and no vertical gap.
			toolBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
			fitButton = new JButton("Fit");
			zoomInButton = new JButton("+");
			zoomOutButton = new JButton("-");
			for (JButton b : new JButton[] {fitButton, zoomInButton, zoomOutButton})
			{
				b.addActionListener(this);
				// Unfocusable buttons keep keyboard focus where it was when one is clicked.
				b.setFocusable(false);
				toolBar.add(b);
			}
			toolBar.setVisible(showToolBar);
			north.add(toolBar, BorderLayout.EAST);
			add(north, BorderLayout.NORTH);
			add(canvas, BorderLayout.CENTER);
			add(leftAxis, BorderLayout.WEST);
			JPanel south = new JPanel(new BorderLayout());
			JPanel corner = new JPanel();
			// This blank corner is as wide as the left axis, so the bottom axis starts exactly
			// below the canvas' left edge and its ticks line up with the plot.
			corner.setPreferredSize(new Dimension(leftAxis.getPreferredSize().width, 1));
			south.add(corner, BorderLayout.WEST);
			south.add(bottomAxis, BorderLayout.CENTER);
			// Hidden until setStatusVisible turns on one of its parts.
			statusLabel.setVisible(false);
			south.add(statusLabel, BorderLayout.SOUTH);
			add(south, BorderLayout.SOUTH);
			// Both moving and dragging refresh the pointer position, so it stays current while the
			// user pans.
			canvas.addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
			{
				@Override
				public void mouseMoved(java.awt.event.MouseEvent e)
				{
					showPointer(e.getX(), e.getY());
				}

				@Override
				public void mouseDragged(java.awt.event.MouseEvent e)
				{
					showPointer(e.getX(), e.getY());
				}
			});
			// Registering the strips lets the canvas tell them when its view changes, so they
			// repaint along with it.
			canvas.addViewListener(leftAxis);
			canvas.addViewListener(bottomAxis);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public PlotCanvas getCanvas()
	{
		return canvas;
	}

	public void setTitle(String title)
	{
		titleLabel.setText(title == null ? "" : title);
	}

	/** starts rebuilding the plot's layers (see {@link PlotCanvas#beginUpdate()}) */
	public void beginUpdate()
	{
		canvas.beginUpdate();
	}

	/** ends {@link #beginUpdate()} and redraws */
	public void endUpdate()
	{
		canvas.endUpdate();
	}

	/**
	 * Lets the user pan and zoom the plot with the mouse; the wheel zooms only the axes given
	 * (neither: the view stays fitted to the data).
	 */
	public void setZoomable(boolean horizontal, boolean vertical)
	{
		canvas.zoomHorizontal = horizontal;
		canvas.zoomVertical = vertical;
		// Dragging is allowed when either axis may zoom; with both off the user can neither pan
		// nor zoom.
		canvas.dragEnabled = horizontal || vertical;
	}

	/** grid lines at the axis ticks over the plot */
	public void setGridVisible(boolean visible)
	{
		// A fresh GridLayer with its default settings replaces the old one each time, so settings
		// made on the previous grid are lost; null removes the grid.
		canvas.grid = visible ? new com.BrasaLin.Windows.Java2D.Paintables.GridLayer() : null;
		canvas.repaint();
	}

	/**
	 * The status line under the plot: the world position of the pointer and/or the text given with
	 * {@link #setStatus}; hidden when both are off.
	 */
	public void setStatusVisible(boolean position, boolean text)
	{
		statusPosition = position;
		statusText = text;
		statusLabel.setVisible(position || text);
		// Passing null clears the pointer position, which reappears at the next mouse move.
		updateStatus(null);
		revalidate();
	}

	/** the text of the status line */
	public void setStatus(String text)
	{
		status = text == null ? "" : text;
		// Like setStatusVisible, this also drops the shown pointer position until the mouse moves
		// again.
		updateStatus(null);
	}

	protected void showPointer(int px, int py)
	{
		ViewTransform t = canvas.getViewTransform();
		// Nothing is written while the position part is off or the transform has no usable size.
		if (!statusPosition || !t.canRender()) return;
		double x = t.toLogicalX(px), y = t.toLogicalY(py);
		// The shown width and height go to doubleToString together with each coordinate.
		updateStatus(com.SoldeBex.Tools.Tools_Strings.doubleToString(x, t.getWidth()) + ", "
			+ com.SoldeBex.Tools.Tools_Strings.doubleToString(y, t.getHeight()));
	}

	protected void updateStatus(String position)
	{
		StringBuilder sb = new StringBuilder();
		if (statusPosition && position != null) sb.append(position);
		// The two parts are joined by three spaces only when both are present.
		if (statusText && status.length() > 0) sb.append(sb.length() > 0 ? "   " : "").append(status);
		// A single space rather than empty text keeps the label's height, so the layout does not
		// jump when the status empties.
		statusLabel.setText(sb.length() > 0 ? sb.toString() : " ");
	}

	/** the pixel column of the plot at a world x (for tools that work in pixels) */
	public int toPixelX(double x)
	{
		return canvas.getViewTransform().toPixelX(x);
	}

	/** the pixel row of the plot at a world y */
	public int toPixelY(double y)
	{
		return canvas.getViewTransform().toPixelY(y);
	}

	/** a second, smaller title line (hidden while empty) */
	public void setSubtitle(String subtitle)
	{
		subtitleLabel.setText(subtitle == null ? "" : subtitle);
		subtitleLabel.setVisible(subtitle != null && subtitle.length() > 0);
	}

	/** the name written along the horizontal axis */
	public void setXAxisLabel(String label)
	{
		bottomAxis.name = label;
		bottomAxis.repaint();
	}

	/** the name written along the vertical axis */
	public void setYAxisLabel(String label)
	{
		leftAxis.name = label;
		leftAxis.repaint();
	}

	/** the name of the values that colour the plot, shown at the top left */
	public void setValueLabel(String label)
	{
		valueLabel.setText(label == null ? "" : label);
	}

	/** shows or hides the vertical (left) and the horizontal (bottom) axis */
	public void setAxesVisible(boolean vertical, boolean horizontal)
	{
		leftAxis.setVisible(vertical);
		// The parent is the south panel, so hiding the horizontal axis also hides the corner
		// spacer and the status line.
		bottomAxis.getParent().setVisible(horizontal);
		revalidate();
	}

	/** shows or hides the tool bar with the fit and zoom buttons */
	public void setControlsVisible(boolean visible)
	{
		toolBar.setVisible(visible);
		revalidate();
	}

	/** the colour behind the plot */
	public void setPlotBackground(java.awt.Color color)
	{
		if (color == null) return;
		canvas.setBackground(color);
		canvas.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			ViewTransform t = canvas.getViewTransform();
			// Fit hands the view back to the canvas through resetView.
			if (e.getSource() == fitButton) canvas.resetView();
			if (e.getSource() == zoomInButton)
			{
				// Turning autoFit off stops the canvas from refitting to the data and undoing the
				// zoom.
				canvas.autoFit = false;
				// Zooms by 1.5 about the centre pixel, but only along the axes allowed by
				// setZoomable; a locked axis gets factor 1 and stays as it is.
				t.zoom(canvas.zoomHorizontal ? 1.5 : 1, canvas.zoomVertical ? 1.5 : 1, t.getPixelWidth() / 2, t.getPixelHeight() / 2);
				canvas.repaintIfIdle();
			}
			if (e.getSource() == zoomOutButton)
			{
				canvas.autoFit = false;
				// 1 / 1.5 is about 0.667, so one zoom out exactly reverses one zoom in.
				t.zoom(canvas.zoomHorizontal ? 1 / 1.5 : 1, canvas.zoomVertical ? 1 / 1.5 : 1, t.getPixelWidth() / 2, t.getPixelHeight() / 2);
				canvas.repaintIfIdle();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/** an axis beside the canvas, drawn from the canvas' current view */
	protected class AxisStrip extends JComponent
	{
		protected final AxisRenderer axis;
		protected final boolean vertical;
		/** the axis name, written beside the tick labels */
		protected String name;

		AxisStrip(boolean vertical)
		{
			this.vertical = vertical;
			this.axis = new AxisRenderer(vertical);
			// The left strip is 72 px wide, which the corner spacer copies; the bottom strip is 34
			// px high, enough for tick labels and the axis name.
			setPreferredSize(vertical ? new Dimension(72, 10) : new Dimension(10, 34));
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			ViewTransform t = canvas.getViewTransform();
			if (!t.canRender()) return;
			// A copy of the Graphics is used so the translation below does not leak to other
			// painting; the finally block disposes it.
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				if (vertical)
				{
					// In Inverted mode the vertical axis reverses its direction to match the
					// canvas.
					axis.setInverted(t.getMode() == ViewTransform.Mode.Inverted);
					// the strip is as high as the canvas: its top is the canvas' top
					int dy = canvas.getY() - getY();
					g2.translate(0, dy);
					// The tick range is the world extent of the canvas' visible rows, t.getY() to
					// t.getMaxY(), spread over the canvas' pixel height.
					axis.draw(g2, getWidth(), t.getPixelHeight(), t.getY(), t.getMaxY());
				}
				else
				{
					// Uses the canvas' pixel width rather than the strip's own width, so ticks
					// fall under the matching canvas columns.
					axis.draw(g2, t.getPixelWidth(), getHeight(), t.getX(), t.getMaxX());
				}
				drawName(g2);
			}
			finally
			{
				g2.dispose();
			}
		}

		/** the axis name: centred under a horizontal axis, turned up the left edge of a vertical one */
		protected void drawName(Graphics2D g)
		{
			if (name == null || name.length() == 0) return;
			java.awt.FontMetrics fm = g.getFontMetrics();
			g.setColor(axis.color);
			if (vertical)
			{
				// g is already shifted to the canvas' top
				Graphics2D r = (Graphics2D) g.create();
				// The name is centred on the canvas: with a canvas 400 px high and a name 100 px
				// wide, drawing starts at y = 250 and, after the rotation, runs up to y = 150.
				r.translate(fm.getAscent(), canvas.getHeight() / 2 + fm.stringWidth(name) / 2);
				// Turning by -90 degrees makes the text read from bottom to top.
				r.rotate(-Math.PI / 2);
				r.drawString(name, 0, 0);
				r.dispose();
			}
			else
				g.drawString(name, (canvas.getWidth() - fm.stringWidth(name)) / 2, getHeight() - fm.getDescent());
		}
	}

	/** the name of the map shown (basemap views); written as the panel's title */
	public void setCurrentMap(String name)
	{
		// Works exactly like setTitle.
		setTitle(name);
	}
}
