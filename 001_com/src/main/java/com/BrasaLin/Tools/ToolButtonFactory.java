/*
 * Builds tool buttons and their icons. createButton takes its icon from createIcon, which draws
 * each ButtonDirection once through drawIcon and keeps it in an EnumMap. The state getters build
 * their icon through stateIcon on first call and keep it in a static field. All caches are static
 * and filled under the class lock, so every icon is drawn at most once and shared by all buttons.
 * getIconUrl stands apart and looks up image resources on the class path.
 */
package com.BrasaLin.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.EnumMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Small square tool buttons with drawn icons. Every {@link ButtonDirection} has its own icon, drawn
 * once on a 16x16 image and cached; the state icons (ok, busy, stopped, spare, toggle on/off) are
 * drawn the same way.
 */
public class ToolButtonFactory
{
	public static final int ICON_SIZE = 16;

	/**
	 * Filled lazily by createIcon; each ImageIcon here is the one instance shared by every button
	 * of that kind.
	 */
	private static final EnumMap<ButtonDirection, ImageIcon> icons = new EnumMap<ButtonDirection, ImageIcon>(ButtonDirection.class);
	private static ImageIcon okIcon, busyIcon, stoppedIcon, spareIcon, toggleIcon, onIcon, offIcon;

	/**
	 * Creates a tool button with the icon of the given kind, adds it to the layout and registers the listener.
	 */
	public static JButton createButton(LinearLayoutWidget parent, ButtonDirection kind, String toolTip, ActionListener listener)
	{
		JButton button = new JButton(createIcon(kind));
		// A setup failure is reported and the button is still returned, possibly without its
		// listener or parent.
		try
		{
			button.setMargin(new Insets(1, 1, 1, 1));
			// Not focusable, so clicking a tool button leaves keyboard focus where it was.
			button.setFocusable(false);
			// An empty tool tip is treated like null, and no tool tip is set.
			if (toolTip != null && toolTip.length() > 0) button.setToolTipText(toolTip);
			if (listener != null) button.addActionListener(listener);
			if (parent != null) parent.addComponent(button, 0);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return button;
	}

	/**
	 * Creates a tool button without tool tip.
	 */
	public static JButton createButton(LinearLayoutWidget parent, ButtonDirection kind, ActionListener listener)
	{
		return createButton(parent, kind, null, listener);
	}

	/**
	 * The icon of a button kind (cached).
	 */
	public static synchronized ImageIcon createIcon(ButtonDirection kind)
	{
		ImageIcon icon = icons.get(kind);
		// The check and the put both run inside the synchronized method, so two threads asking for
		// the same kind get the same icon.
		if (icon == null)
		{
			icon = new ImageIcon(drawIcon(kind));
			icons.put(kind, icon);
		}
		return icon;
	}

	public static synchronized ImageIcon getOkIcon()
	{
		if (okIcon == null) okIcon = stateIcon(new Color(0, 150, 0), 0);
		return okIcon;
	}

	public static synchronized ImageIcon getBusyIcon()
	{
		if (busyIcon == null) busyIcon = stateIcon(new Color(230, 160, 0), 1);
		return busyIcon;
	}

	public static synchronized ImageIcon getStoppedIcon()
	{
		if (stoppedIcon == null) stoppedIcon = stateIcon(new Color(200, 0, 0), 2);
		return stoppedIcon;
	}

	public static synchronized ImageIcon getSpareIcon()
	{
		if (spareIcon == null) spareIcon = stateIcon(Color.lightGray, 1);
		return spareIcon;
	}

	public static synchronized ImageIcon getToggleIcon()
	{
		// Reuses the cached Toggle_OnState icon instead of drawing a second one.
		if (toggleIcon == null) toggleIcon = createIcon(ButtonDirection.Toggle_OnState);
		return toggleIcon;
	}

	public static synchronized ImageIcon onStateIcon()
	{
		if (onIcon == null) onIcon = stateIcon(new Color(0, 150, 0), 1);
		return onIcon;
	}

	public static synchronized ImageIcon offStateIcon()
	{
		if (offIcon == null) offIcon = stateIcon(Color.gray, 3);
		return offIcon;
	}

	// shape: 0 check mark, 1 filled disc, 2 filled square, 3 hollow disc
	private static ImageIcon stateIcon(Color color, int shape)
	{
		BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = prepare(image);
		g.setColor(color);
		switch (shape)
		{
			case 0:
				// Only the check mark widens the stroke; the hollow disc keeps the 1.5 pixel
				// stroke from prepare.
				g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawPolyline(new int[] {3, 7, 13}, new int[] {8, 12, 3}, 3);
				break;
			case 1:
				g.fillOval(3, 3, 10, 10);
				break;
			case 2:
				g.fillRect(3, 3, 10, 10);
				break;
			// Any shape code other than 0 to 2 draws the hollow disc.
			default:
				g.drawOval(3, 3, 10, 10);
				break;
		}
		g.dispose();
		return new ImageIcon(image);
	}

	private static Graphics2D prepare(BufferedImage image)
	{
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(1.5f));
		return g;
	}

	private static BufferedImage drawIcon(ButtonDirection kind)
	{
		// A new TYPE_INT_ARGB image starts fully transparent, so only the drawn shape shows on the
		// button.
		BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = prepare(image);
		try
		{
			// Dark grey is the default colour, and the cases that need another colour set it
			// themselves.
			g.setColor(Color.darkGray);
			switch (kind)
			{
				case Add:
					g.setColor(new Color(0, 130, 0));
					g.fillRect(7, 2, 3, 12);
					g.fillRect(2, 7, 12, 3);
					break;
				case Delete:
					g.setColor(new Color(180, 0, 0));
					g.drawLine(3, 3, 12, 12);
					g.drawLine(12, 3, 3, 12);
					break;
				case DeleteAll:
					g.setColor(new Color(180, 0, 0));
					g.drawLine(1, 3, 9, 11);
					g.drawLine(9, 3, 1, 11);
					g.drawLine(6, 4, 14, 12);
					g.drawLine(14, 4, 6, 12);
					break;
				case Up:
					g.fillPolygon(new Polygon(new int[] {8, 2, 14}, new int[] {2, 12, 12}, 3));
					break;
				case Down:
					g.fillPolygon(new Polygon(new int[] {8, 2, 14}, new int[] {14, 4, 4}, 3));
					break;
				case Refresh:
					g.drawArc(2, 2, 12, 12, 30, 280);
					g.fillPolygon(new Polygon(new int[] {11, 15, 15}, new int[] {4, 1, 6}, 3));
					break;
				case Color:
					g.setColor(Color.red);
					g.fillRect(1, 1, 7, 7);
					g.setColor(Color.green.darker());
					g.fillRect(8, 1, 7, 7);
					g.setColor(Color.blue);
					g.fillRect(1, 8, 7, 7);
					g.setColor(Color.yellow);
					g.fillRect(8, 8, 7, 7);
					break;
				case FileNew:
				case FileOpen:
				case FileSave:
				case FileSaveAs:
					g.setColor(Color.white);
					g.fillRect(3, 1, 10, 14);
					g.setColor(Color.darkGray);
					g.drawRect(3, 1, 10, 14);
					// The four file kinds share the blank page and differ only in the overlays
					// below, so FileNew is the bare page.
					if (kind == ButtonDirection.FileOpen)
					{
						g.setColor(new Color(220, 170, 40));
						g.fillRect(1, 7, 12, 8);
					}
					if (kind == ButtonDirection.FileSave || kind == ButtonDirection.FileSaveAs)
					{
						g.setColor(new Color(40, 80, 160));
						g.fillRect(5, 9, 6, 5);
					}
					if (kind == ButtonDirection.FileSaveAs)
					{
						g.setColor(Color.red);
						g.drawLine(9, 3, 14, 8);
					}
					break;
				case Snapshot:
					g.fillRoundRect(1, 4, 14, 10, 3, 3);
					g.setColor(Color.white);
					g.drawOval(5, 6, 6, 6);
					break;
				case Toggle_OnState:
					g.setColor(new Color(0, 150, 0));
					g.fillRoundRect(1, 4, 14, 8, 8, 8);
					g.setColor(Color.white);
					g.fillOval(9, 5, 6, 6);
					break;
				case Basemap:
					g.setColor(new Color(120, 170, 120));
					g.fillRect(1, 1, 14, 14);
					g.setColor(Color.darkGray);
					for (int i = 3; i < 15; i += 4)
					{
						g.drawLine(i, 1, i, 14);
						g.drawLine(1, i, 14, i);
					}
					break;
				case Bitmap:
					for (int y = 1; y < 15; y += 2)
						for (int x = 1; x < 15; x += 2)
						{
							// The channels stay in range: x and y run from 1 to 13, giving values
							// from 16 to 208.
							g.setColor(new Color(16 * (x), 16 * (y), 128));
							g.fillRect(x, y, 2, 2);
						}
					break;
				case Diagram:
					g.drawLine(2, 14, 14, 14);
					g.drawLine(2, 2, 2, 14);
					g.drawPolyline(new int[] {2, 6, 9, 14}, new int[] {12, 6, 9, 3}, 4);
					break;
				case PickControl:
					g.setColor(Color.red);
					g.drawLine(8, 1, 8, 15);
					g.drawLine(1, 8, 15, 8);
					g.drawOval(4, 4, 8, 8);
					break;
				case Profile:
					g.drawPolyline(new int[] {1, 4, 7, 10, 15}, new int[] {10, 7, 9, 5, 6}, 5);
					g.drawLine(1, 14, 15, 14);
					break;
				case Sequence:
					for (int y = 2; y < 15; y += 4)
						g.fillRect(2, y, 12, 2);
					break;
				case Wiggle:
					for (int x = 3; x < 15; x += 5)
						g.drawPolyline(new int[] {x, x + 2, x - 2, x + 2, x}, new int[] {1, 5, 9, 12, 15}, 5);
					break;
				// A kind without a case of its own gets a plain square outline.
				default:
					g.drawRect(2, 2, 12, 12);
					break;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		// Disposed after the catch, so the graphics context is released even when drawing fails,
		// and the partly drawn image is still returned.
		g.dispose();
		return image;
	}

	/**
	 * The address of an icon image shipped on the class path: a name with a leading slash is taken as an
	 * absolute resource path, any other name is looked up beside this class. Null when the name is empty
	 * or no such resource exists (callers then show a text instead of the icon).
	 */
	public static java.net.URL getIconUrl(String name)
	{
		try
		{
			if (name == null || name.length() == 0) return null;
			java.net.URL url = ToolButtonFactory.class.getResource(name);
			// When the lookup beside the class finds nothing, the class loader tries the same name
			// from the class-path root. Names with a leading slash skip this step.
			if (url == null && !name.startsWith("/")) url = ToolButtonFactory.class.getClassLoader().getResource(name);
			return url;
		}
		catch (Exception e)
		{
			// A lookup failure is reported, and null is returned just as for a missing resource.
			ExceptionMonitor.add(e);
		}
		return null;
	}
}
