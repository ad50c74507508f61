/*
 * Shows an application-modal dialog with a RefractionPanel above a horizontal button bar, and
 * sends every click through one actionPerformed that compares the event source with each button
 * field. OK refreshes the panel's model, broadcasts MoveoutTrendModified and closes the dialog.
 * Export and save each ask for a file name and pass it to the panel as the receiver or source
 * name. Refresh updates the model only when the panel finds it stale. The picks button runs a
 * MoveoutTrendAction through the session and, on success, reloads the model from the project path
 * and redraws it. Captions and region names come from the static labels array.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Image;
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
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Action.Refraction.MoveoutTrendAction;

public class TrendExportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner
{
	protected RefractionSession	session;
	protected RefractionPanel	panel;
	/**
	 * Centered text slot with no text, added with weight 10 while every button gets weight 0.
	 */
	protected JLabel			label = new JLabel("", SwingConstants.CENTER);
	protected JButton			okButton = new JButton(TrendExportDialog.labels[7]);
	protected JButton			closeButton = new JButton(TrendExportDialog.labels[0]);
	protected JButton			copyButton = new JButton(TrendExportDialog.labels[4]);
	protected JButton			refreshButton = new JButton(TrendExportDialog.labels[6]);
	protected JButton			exportButton = new JButton(TrendExportDialog.labels[10]);
	protected JButton			saveButton = new JButton(TrendExportDialog.labels[5]);
	/**
	 * The only caption given as a literal; the others index into labels in an order unrelated to
	 * the button order.
	 */
	protected JButton			picksButton = new JButton("Trend from the picks");

	/**
	 * Builds the dialog and shows it. Because it is application-modal, setVisible(true) blocks, so
	 * the constructor returns only after the dialog is closed. Any failure goes to
	 * ExceptionMonitor.
	 */
	public TrendExportDialog()
	{
		try
		{
			this.session = RefractionSession.getInstance();

			getContentPane().setLayout(new BorderLayout());

			this.panel = new RefractionPanel();

			Tools_FontChanger.changeSizeOfFont(this.label, 2);
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			layout.addComponent(this.okButton, 0);
			layout.addComponent(this.closeButton, 0);
			layout.addComponent(this.label, 10);
			layout.addComponent(this.saveButton, 0);
			layout.addComponent(this.exportButton, 0);
			layout.addComponent(this.refreshButton, 0);
			layout.addComponent(this.copyButton, 0);
			// Seven buttons in the bar, with the picks button placed last, after copy.
			layout.addComponent(this.picksButton, 0);

			// All seven buttons share this one listener; actionPerformed tells them apart by the
			// source's identity.
			this.okButton.addActionListener(this);
			this.closeButton.addActionListener(this);
			this.copyButton.addActionListener(this);
			this.refreshButton.addActionListener(this);
			this.exportButton.addActionListener(this);
			this.saveButton.addActionListener(this);
			this.picksButton.addActionListener(this);

			// BorderLayout rejects a constraint that is not one of its region names, so these two
			// labels entries must stay valid region names, or the catch below receives the
			// exception.
			getContentPane().add(this.panel, TrendExportDialog.labels[9]);
			getContentPane().add(layout, TrendExportDialog.labels[2]);

			this.isLayoutEnabled();

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// Always 1050 by 850; this dialog has no compact size.
			setSize(1050, 850);
			setTitle(TrendExportDialog.labels[8]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected boolean isLayoutEnabled()
	{
		return(true);
	}

	public void handleGenericObjectListener(Object source, Object message)
	{
	}

	/**
	 * One handler for all seven buttons. Exceptions from the panel, the chooser or the session
	 * action are logged and do not reach the event thread.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource() == this.okButton)
			{
				// The order is fixed: refresh the model, then broadcast MoveoutTrendModified, then
				// dispose the dialog.
				this.panel.refreshModel();
				Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
				this.dispose();
			}
			else if(event.getSource() == this.exportButton)
			{
				String xFileName = Tools_Chooser.getSaveFileName(TrendExportDialog.labels[1]);
				// A name shorter than three characters ends the handler without touching the
				// panel. A null name throws inside length(), and the catch logs it.
				if(xFileName.length() < 3) return;
				// Export only hands the chosen name to the panel as the receiver name; nothing is
				// written in this method.
				this.panel.setReceiverName(xFileName);
			}
			else if(event.getSource() == this.saveButton)
			{
				String xFileName = Tools_Chooser.getSaveFileName(TrendExportDialog.labels[3]);
				if(xFileName.length() < 3) return;
				// Save hands the chosen name to the panel as the source name.
				this.panel.setSourceName(xFileName);
			}
			else if(event.getSource() == this.closeButton)
			{
				this.dispose();
			}
			else if(event.getSource() == this.copyButton)
			{
				this.copyScreenshot();
			}
			else if(event.getSource() == this.refreshButton)
			{
				this.reload();
			}
			else if(event.getSource() == this.picksButton)
			{
				// the trend computed from the first-break picks replaces the project's model
				if(this.session.runAction(new MoveoutTrendAction()))
				{
					// Reloads the model from the session's project path after the action succeeds,
					// then redraws both the traces and the map to match it. If runAction returns
					// false, the panel keeps its current model and views.
					this.panel.refractionModel.loadFromProject(this.session.projectPath());
					this.panel.redrawTraces();
					this.panel.redrawMap();
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Captures the screen pixels within the dialog's current bounds, including anything
	 * overlapping it, and puts them on the system clipboard as an image owned by this dialog.
	 * Creating a Robot fails in a headless environment, and that failure goes to ExceptionMonitor.
	 */
	protected void copyScreenshot()
	{
		try
		{
			Rectangle xRectangle = this.getBounds();
			Image xImage = new Robot().createScreenCapture(xRectangle);
			Transferable xTransferable = new TrendImageTransferable(xImage);
			Clipboard xClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			xClipboard.setContents(xTransferable, this);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Asks the panel to update its model only if it is stale, rather than always rebuilding it.
	 * Failures are logged here.
	 */
	protected void reload()
	{
		try
		{
			this.panel.updateModelIfStale();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Nothing happens when another owner replaces the clipboard contents.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}

	/**
	 * Holds one captured image and offers it only as DataFlavor.imageFlavor.
	 */
	private class TrendImageTransferable implements Transferable
	{
		Image image;

		@SuppressWarnings("hiding")
		public TrendImageTransferable(Image image)
		{
			this.image = image;
		}

        @Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
    		// Any other flavor, or a null image, raises UnsupportedFlavorException, as the
    		// Transferable contract expects.
    		if(flavor.equals(DataFlavor.imageFlavor) && (this.image != null))
    		{
    			return(this.image);
    		}
    		throw(new UnsupportedFlavorException(flavor));
        }

        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
        	// A new one-element array is built on each call.
        	DataFlavor[] flavors = new DataFlavor[1];
        	flavors[0] = DataFlavor.imageFlavor;
            return(flavors);
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
        	// With null module strings, the loop stops after the first comparison and keeps its
        	// result. Otherwise a match returns true at once, and a miss leaves supported false
        	// after the last flavor. With imageFlavor as the only entry, both paths agree.
        	String[] strings = PathSelectWidget.Module.getStrings();
        	boolean supported = false;
            DataFlavor[] flavors = this.getTransferDataFlavors();
            for(int index = 0; (index < flavors.length); index ++)
            {
                supported = flavor.equals(flavors[index]);
                if(strings == null)
                {
                	break;
                }
                if(supported)
                {
                	return(true);
                }
            }
            // This line is reached unless a match returned early. If RefractionSession.getFlags()
            // is non-null, PathSelectWidget.Module.setStrings receives a new four-element array,
            // so this query changes module state that other code reads through getStrings.
            if(RefractionSession.getFlags() != null) PathSelectWidget.Module.setStrings(new String[4]);
            return(supported);
        }
    }

    private static final String[] labels;
    // Decodes the label strings from two encoded blocks of chunks
    static
    {
    	// Room for eleven labels; the highest index the fields above read is 10.
    	String[] labelList = new String[11];
    	int numLabels = 0;
    	String encoded = "";
    	int encodedLength = encoded.length();
    	// Each chunk is a substring of the current block that starts just after its length char.
    	// Every char is XORed with mask ^ a key chosen by the char's position modulo 7. The char
    	// right after the chunk gives the next chunk's length.
    	char chunkLength = (char)6;
    	int index = - 1;
    	int mask = 110;
    	boolean lastBlock = false;
    	while(encodedLength > 0)
    	{
    		index++;
    		char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
    		for(int r = 0; r < chars.length; r++)
    		{
    			int k;
    			switch(r % 7)
    			{
    				case 0:
    					k = 81;
    					break;
    				case 1:
    					k = 75;
    					break;
    				case 2:
    					k = 116;
    					break;
    				case 3:
    					k = 66;
    					break;
    				case 4:
    					k = 46;
    					break;
    				case 5:
    					k = 49;
    					break;
    				default:
    					k = 126;
    					break;
    			}
    			chars[r] = (char)(chars[r] ^ (mask ^ k));
    		}
    		labelList[numLabels++] = new String(chars).intern();
    		// After the first block, the second block is loaded with chunk length 6 and mask 73 in
    		// place of 110; finishing that second block ends the loop.
    		if((index += chunkLength) < encodedLength)
    		{
    			chunkLength = encoded.charAt(index);
    			continue;
    		}
    		if(lastBlock)
    		{
    			break;
    		}
    		encoded = "";
    		encodedLength = encoded.length();
    		chunkLength = (char)6;
    		index = - 1;
    		mask = 73;
    		lastBlock = true;
    	}
    	labels = labelList;
    }
}
