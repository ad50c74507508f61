/*
 * Draws a page of a text file's lines in a monospaced font, marks each field of the format as a
 * full-height column band, and greys the lines above the chosen first data line. loadFile fills
 * the line list, and setFirstLine and the wheel move the page; every page change ends in refresh,
 * which repaints and notifies the listener. paintComponent recomputes linesPerPage from the
 * current height, and setFirstLine clamps with that value, so the clamp follows the last painted
 * size. Clicks are turned into line and character positions using the same 4-pixel left margin and
 * character width that the drawing uses.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * The pager of an ASCII data file: shows a page of its lines in a fixed-width font with the fields of
 * an {@link AsciiFormat} marked (the selected field stronger), and the first data line. Clicking a
 * character marks it for the selected field ({@link Listener#onCellEdited}), a double click makes
 * the line the first data line ({@link Listener#onIndexChanged}, 1-based), the wheel pages through the
 * file ({@link Listener#onPagerChanged}).
 */
public class CellEvent extends JComponent
{
	/** gets the user's actions on the pager */
	public interface Listener
	{
		/** a character of a line was marked (line and character position 0-based) */
		void onCellEdited(CellEvent source, int row, int column);

		/** a line was chosen as the first data line (1-based) */
		void onIndexChanged(CellEvent source, int index);

		/** the page or the content changed */
		void onPagerChanged(CellEvent source);
	}

	/**
	 * Band colours: SELECTED for the field at the format's selectedRow, FIELD for every other
	 * field.
	 */
	protected static final Color FIELD = new Color(225, 235, 255);
	protected static final Color SELECTED = new Color(255, 220, 150);

	/** number of lines on a page (follows the height of the pager) */
	public int linesPerPage = 20;

	protected final Listener listener;
	/**
	 * When null, no field bands are drawn.
	 */
	protected final AsciiFormat format;
	/**
	 * loadFile replaces the whole list, and getFiles hands out this same list.
	 */
	protected ArrayList<String> lines = new ArrayList<String>();
	/**
	 * 0-based index of the line at the top, kept by setFirstLine between 0 and the line count
	 * minus linesPerPage.
	 */
	protected int firstLine = 0;
	/**
	 * 0-based index of the first data line; lines before it are greyed, so -1 greys none.
	 */
	protected int dataLine = -1;

	public CellEvent(Listener listener, AsciiFormat format)
	{
		this.listener = listener;
		this.format = format;
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		setPreferredSize(new Dimension(400, 300));
		setOpaque(true);
		setBackground(Color.white);
		// One adapter serves clicks and the wheel; it must be registered as both kinds of
		// listener, because it only gets the events it was added for.
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				click(e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				setFirstLine(firstLine + 3 * e.getWheelRotation());
			}
		};
		addMouseListener(mouse);
		addMouseWheelListener(mouse);
	}

	/** reads the lines of a data file (none when it can't be read) and shows the first page */
	public void loadFile(String path)
	{
		// Cleared before the read, so a missing path or a failed read leaves an empty pager rather
		// than the previous file.
		lines = new ArrayList<String>();
		try
		{
			// ISO-8859-1 maps every byte to a character, so the read does not fail on bytes that
			// are invalid in other charsets.
			if (path != null && !path.isEmpty() && new File(path).isFile())
				lines = new ArrayList<String>(Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		// A new file always starts at its top, while dataLine is kept.
		firstLine = 0;
		refresh();
	}

	/** the lines of the data file */
	public ArrayList<String> getFiles()
	{
		return lines;
	}

	public int getFirstLine()
	{
		return firstLine;
	}

	/** shows the page that starts at the line (kept inside the file) */
	public void setFirstLine(int line)
	{
		int last = Math.max(0, lines.size() - linesPerPage);
		firstLine = Math.max(0, Math.min(line, last));
		refresh();
	}

	/** draws the page again and tells the listener */
	public void refresh()
	{
		repaint();
		if (listener != null) listener.onPagerChanged(this);
	}

	protected void click(MouseEvent e)
	{
		try
		{
			FontMetrics fm = getFontMetrics(getFont());
			// With firstLine 10, a 15-pixel line and y 40, the row is 10 + 2 = 12; max(1, ...)
			// guards against a zero metric.
			int row = firstLine + e.getY() / Math.max(1, fm.getHeight());
			// With character width 7 and x 30, the column is 26 / 7 = 3; division truncates toward
			// zero, so a click in the margin still gives column 0.
			int column = (e.getX() - 4) / Math.max(1, fm.charWidth('0'));
			// Only the row is checked against the file; the column may lie beyond the end of the
			// clicked line.
			if (row < 0 || row >= lines.size() || column < 0) return;
			// AWT first delivers a double click as a click with count 1, so onCellEdited fires
			// before onIndexChanged for the same press.
			if (e.getClickCount() >= 2)
			{
				// Stored 0-based for the greying and reported 1-based: row 0 becomes index 1.
				dataLine = row;
				if (listener != null) listener.onIndexChanged(this, row + 1);
			}
			else if (listener != null) listener.onCellEdited(this, row, column);
			repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		int h = Math.max(1, fm.getHeight()), w = Math.max(1, fm.charWidth('0'));
		// 300 pixels at a 15-pixel line give 20 lines, and there is at least one line even when
		// the pager is smaller than that.
		linesPerPage = Math.max(1, getHeight() / h);
		// the fields as column bands
		if (format != null)
			for (int i = 0; i < format.getItems().size(); i++)
			{
				AsciiFormat.Item item = format.getItems().get(i);
				g.setColor(i == format.selectedRow ? SELECTED : FIELD);
				// start 5 and length 3 at width 7 give a band at x 39 that is 21 wide; a length
				// below 1 still gets one character.
				g.fillRect(4 + item.start * w, 0, Math.max(1, item.length) * w, getHeight());
			}
		for (int k = 0; k < linesPerPage && firstLine + k < lines.size(); k++)
		{
			int line = firstLine + k;
			if (line < dataLine)
			{
				g.setColor(new Color(0, 0, 0, 25));
				g.fillRect(0, k * h, getWidth(), h);
			}
			g.setColor(line < dataLine ? Color.gray : Color.black);
			g.drawString(lines.get(line), 4, k * h + fm.getAscent());
		}
	}
}
