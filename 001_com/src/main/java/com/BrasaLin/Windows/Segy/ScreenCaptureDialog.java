/*
 * Builds a dialog that holds a SEG-Y tabbed pane and a nested group of monitoring tabs, with a
 * menu that copies either the dialog's screen area or the whole screen to the system clipboard as
 * an image. A static initializer fills a label table that the constructor and addTabs index for
 * menu names, tab names, the layout constraint and the title. The constructor wires the menu items
 * to actionPerformed, which dispatches on the event source to copyScreenToClipboard or dispose. A
 * shared static flag, read through flagOffset, steers modality in the constructor and the loop in
 * isDataFlavorSupported, which can in turn change the flag.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Menus.SegyMenu;
import com.BrasaLin.Windows.Shared.EnvironmentTable;
import com.BrasaLin.Windows.Shared.ExceptionMonitorPanel;
import com.BrasaLin.Windows.Shared.SystemPropertiesTable;
import com.BrasaLin.Windows.Synthetic.MenuBarSetup;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

/**
 * A dialog with SEG-Y tabs and a menu for copying a screen capture to the
 * clipboard.
 */
public class ScreenCaptureDialog extends JDialog implements ActionListener, ClipboardOwner
	{
	protected JMenuBar menuBar;
	protected JMenu fileMenu;
	protected SegyMenu menuController;
	protected MenuBarSetup syntheticMenuHandler;
	protected JTabbedPane tabs;
	protected Segy segy;
	protected Segy_Dictionary segyDictionary;
	protected SegyFileSplitPane headerPanel;
	protected SegyEnsembleSplitPane tracePanel;
	protected JMenuItem fullScreenItem;
	protected JMenuItem windowCaptureItem;
	protected JMenuItem closeItem;
	protected JMenu captureMenu;
	/**
	 * Shared by every instance; zero makes flagOffset return 38, any other value makes it return
	 * 0.
	 */
	private static int flag = 0;
	/**
	 * Fourteen slots, indexed directly by the constructor and addTabs; entries are only assigned
	 * inside the static block.
	 */
	private final static String[] labels;
	static
		{
		String[] decoded = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 17;
		int position = -1;
		int key = 118;
		boolean secondPart = false;
		// Resets the shared flag during class initialization, so flagOffset starts out returning
		// 38.
		setFlag(0);

		// each segment is prefixed by its length and XOR-decoded with a rotating mask
		while (packedLength > 0)
			{
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
				{
				int mask;
				// The mask cycles with period 7 over the char index, so the char at index 9 uses 9
				// % 7 = 2, mask 94, and is XORed with key ^ 94.
				switch (index % 7)
					{
					case 0:
						mask = 41;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 94;
						break;
					case 3:
						mask = 70;
						break;
					case 4:
						mask = 117;
						break;
					case 5:
						mask = 15;
						break;
					default:
						mask = 107;
						break;
					}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
			// count must stay below 14, or this store throws ArrayIndexOutOfBoundsException.
			decoded[count++] = new String(chars).intern();

			// Steps past the segment just read; if more remains, the char there is the next
			// length, and the position++ at the loop top skips over it.
			if ((position += segmentLength) < packedLength)
				{
				segmentLength = packed.charAt(position);
				continue;
				}
			if (secondPart)
				{
				break;
				}
			packed = "";
			packedLength = packed.length();
			segmentLength = '\r';
			position = -1;
			key = 115;
			secondPart = true;
			}
		labels = decoded;
		}

	/**
	 * Constructor
	 */
	public ScreenCaptureDialog(boolean modalDialog)
		{
		// Read before any modality call; while the flag is zero this is 38.
		int offset = flagOffset();
		menuBar = new JMenuBar();
		fileMenu = new JMenu(labels[6]);
		tabs = new SegyTabbedPane();
		segy = ((SegyTabbedPane) tabs).segy;
		segyDictionary = ((SegyTabbedPane) tabs).dictionary;
		captureMenu = new JMenu(labels[12]);
		try
			{
			boolean setModeless = true;
			if (modalDialog)
				{
				try
					{
					setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
					// With offset 38 this stays false, so a modal request keeps APPLICATION_MODAL;
					// only offset 0 falls through and overrides it with MODELESS.
					setModeless = offset == 0;
					}
				catch (Exception ie)
					{
					throw wrapException(ie);
					}
				}
			if (setModeless)
				{
				try
					{
					setModalityType(Dialog.ModalityType.MODELESS);
					}
				catch (Exception ie)
					{
					throw wrapException(ie);
					}
				}

			setJMenuBar(menuBar);
			menuBar.add(fileMenu);
			closeItem = new JMenuItem(labels[0]);
			fileMenu.add(closeItem);
			closeItem.addActionListener(this);

			syntheticMenuHandler = new MenuBarSetup(menuBar);

			menuBar.add(captureMenu);
			fullScreenItem = new JMenuItem(labels[4]);
			captureMenu.add(fullScreenItem);
			fullScreenItem.addActionListener(this);
			windowCaptureItem = new JMenuItem(labels[3]);
			captureMenu.add(windowCaptureItem);
			windowCaptureItem.addActionListener(this);

			getContentPane().setLayout(new BorderLayout());
			// The label serves as the BorderLayout constraint for the tabbed pane.
			getContentPane().add(this.tabs, labels[1]);
			headerPanel = ((SegyTabbedPane) this.tabs).headerPanel;
			tracePanel = ((SegyTabbedPane) this.tabs).tracePanel;

			// Monitor tabs are added before the dialog is sized and shown.
			addTabs();
			setSize(1100, 950);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
			setTitle(labels[13]);
			}
		catch (Exception e)
			{
			// Any setup failure is reported here, and the constructor returns with a partly built
			// dialog.
			ExceptionMonitor.add(e);
			}
		}

	/**
	 * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard,
	 *      java.awt.datatransfer.Transferable)
	 */
	public void lostOwnership(Clipboard clip, Transferable trans)
		{
		}

	/**
	 * Copies a given portion of the screen to the clipboard.
	 * 
	 * @param fullScreen
	 *            if true, capture the entire display
	 */
	protected void copyScreenToClipboard(boolean fullScreen)
		{
		try
			{
			try
				{
				// getLocationOnScreen needs the dialog to be showing, else it throws
				// IllegalComponentStateException, which ends up in ExceptionMonitor.
				Point pos = getLocationOnScreen();
				Dimension size = getSize();
				Rectangle captureRect = new Rectangle(pos, size);

				Toolkit toolKit = Toolkit.getDefaultToolkit();
				if (fullScreen)
					{
					Dimension screenDimension = toolKit.getScreenSize();
					// Full-screen capture starts at the origin with the toolkit's screen size,
					// e.g. a 1920x1080 screen gives Rectangle(0,0,1920,1080).
					captureRect = new Rectangle(screenDimension);
					}

				// Robot throws AWTException where screen capture is unavailable, such as headless
				// setups; that is caught below.
				Robot robot = new Robot();

				BufferedImage bi = robot.createScreenCapture(captureRect);
				ImageTransferable imageTransferable = new ImageTransferable(bi);
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				// The dialog is registered as owner, so lostOwnership is called when other content
				// replaces this image.
				cb.setContents(imageTransferable, this);
				}
			finally
				{
				}

			}

		catch (Exception ie)
			{
			ExceptionMonitor.add(ie);
			}
		}

	/**
	 * Respond to menu actions
	 */
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			try
				{
				// Each source is tested in its own block; an event comes from one item, so at most
				// one action runs.
				if (e.getSource() == windowCaptureItem)
					{
					copyScreenToClipboard(false);
					}
				}
			catch (Exception ie)
				{
				// wrapException returns its argument, so the rethrow reaches the outer catch and
				// ExceptionMonitor.
				throw wrapException(ie);
				}

			try
				{
				if (e.getSource() == fullScreenItem)
					{
					copyScreenToClipboard(true);
					}
				}
			catch (Exception ie)
				{
				throw wrapException(ie);
				}

			try
				{
				if (e.getSource() == closeItem)
					{
					dispose();
					}
				}
			catch (Exception ie)
				{
				throw wrapException(ie);
				}
			}
		catch (Exception ie)
			{
			ExceptionMonitor.add(ie);
			}
		}

	/**
	 * Insert all the tabs created by this app.
	 */
	protected void addTabs()
		{
		try
			{
			// Groups the exception monitor, system properties, environment and map panels under
			// one outer tab.
			JTabbedPane monitorTab = new JTabbedPane();
			monitorTab.addTab(labels[10], new ExceptionMonitorPanel());
			monitorTab.addTab(labels[5], new SystemPropertiesTable());
			monitorTab.addTab(labels[11], new EnvironmentTable());
			monitorTab.addTab(labels[7], new MapPanel(false));
			this.tabs.add(labels[8], monitorTab);
			}
		catch (Exception e)
			{
			// Failures here only print a stack trace, and the constructor carries on.
			e.printStackTrace();
			}
		}

	public static int flagOffset()
		{
		return (getFlag() == 0) ? 38 : 0;
		}

	public static void setFlag(int flagInput)
		{
		flag = flagInput;
		}

	public static int getFlag()
		{
		return flag;
		}

	/**
	 * Nonzero once the class is set up (its label table built).
	 */
	public static int getInitFlag()
		{
		// labels is assigned in the static block before any static method can run, so this reads 1
		// once the class is initialized.
		return (labels != null) ? 1 : 0;
		}

	/**
	 * Transferable wrapping a captured image.
	 */
	private class ImageTransferable implements Transferable
		{
		Image image;

		public ImageTransferable(Image image)
			{
			this.image = image;
			}

		/**
		 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
			{

			try
				{
				try
					{
					// Only imageFlavor with a non-null image yields data; anything else throws
					// UnsupportedFlavorException.
					if (flavor.equals(DataFlavor.imageFlavor) && (image != null))
						{

						return image;
						}
					else
						{
						throw new UnsupportedFlavorException(flavor);
						}
					}
				finally
					{
					}

				}
			catch (UnsupportedFlavorException ie)
				{
				try
					{
					// Both rethrows pass the same exception up unchanged.
					throw wrapUnsupportedException(ie);
					}
				catch (UnsupportedFlavorException e)
					{
					throw wrapUnsupportedException(e);
					}
				}
			}

		/**
		 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
		 */
		public DataFlavor[] getTransferDataFlavors()
			{
			// A new array on each call, holding only imageFlavor.
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
			}

		/**
		 * Is the data flavor supported?
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor)
			{
			// 38 while the flag is zero, 0 otherwise.
			int offset = flagOffset();
			boolean answer = false;

			DataFlavor flavors[] = getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++)
				{
				answer = flavor.equals(flavors[i]);
				// With offset 0 the loop stops after the first comparison and falls through to the
				// flag check; otherwise a match returns at once and skips that check.
				if (offset == 0)
					{
					break;
					}
				if (answer == true)
					{
					return answer;
					}
				}
			// When RefractionSession.getFlags() is non-null the flag becomes offset + 1, e.g. 38 +
			// 1 = 39 from a zero flag, which makes later flagOffset calls return 0.
			if (RefractionSession.getFlags() != null)
				{
				offset++;
				setFlag(offset);
				}
			return answer;
			}
		}

	/**
	 * Returns its argument unchanged, so callers can write throw wrapException(e).
	 */
	private static Exception wrapException(Exception ie)
		{
		return ie;
		}

	private static UnsupportedFlavorException wrapUnsupportedException(UnsupportedFlavorException ie)
		{
		return ie;
		}

	}
