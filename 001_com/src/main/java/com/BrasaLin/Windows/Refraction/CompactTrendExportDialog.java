/*
 * Shows an application-modal dialog with a RefractionPanel2 above a horizontal bar of buttons, and
 * sends every button click through one actionPerformed that compares the event source with each
 * button field. OK refreshes the panel's model, broadcasts MoveoutTrendModified and closes the
 * dialog. Save and export both ask for a file name and write the model through saveModel. Refresh
 * rebuilds the model, and copy puts a screen capture of the dialog on the system clipboard through
 * the inner Transferable. All button captions and both BorderLayout region names come from the
 * static labels array, which the static initializer fills when the class loads, before any
 * instance field reads it.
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

public class CompactTrendExportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner
{
	protected RefractionSession	session;
	protected RefractionPanel2	panel;
	/**
	 * Centered text slot with no text, placed between the two button groups; it is added with
	 * weight 10 and every button with weight 0.
	 */
	protected JLabel			label = new JLabel("", SwingConstants.CENTER);
	/**
	 * Captions are indexes into labels, and the index order does not follow the button order, so a
	 * caption change must keep the matching index.
	 */
	protected JButton			okButton = new JButton(CompactTrendExportDialog.labels[2]);
	protected JButton			closeButton = new JButton(CompactTrendExportDialog.labels[3]);
	protected JButton			copyButton = new JButton(CompactTrendExportDialog.labels[8]);
	protected JButton			refreshButton = new JButton(CompactTrendExportDialog.labels[10]);
	protected JButton			exportButton = new JButton(CompactTrendExportDialog.labels[7]);
	protected JButton			saveButton = new JButton(CompactTrendExportDialog.labels[9]);

	/**
	 * Builds the dialog and shows it in one step. Because the dialog is application-modal,
	 * setVisible(true) blocks until it is closed, so the constructor returns only after the user
	 * is done. Any exception goes to ExceptionMonitor.
	 */
	public CompactTrendExportDialog(boolean compact)
	{
		// Read once here and used only to choose the width in compact mode.
		String[] strings = PathSelectWidget.Module.getStrings();

		try
		{
			this.session = RefractionSession.getInstance();

			getContentPane().setLayout(new BorderLayout());

			this.panel = new RefractionPanel2(compact);

			Tools_FontChanger.changeSizeOfFont(this.label, 2);
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			layout.addComponent(this.okButton, 0);
			layout.addComponent(this.closeButton, 0);
			layout.addComponent(this.label, 10);
			layout.addComponent(this.saveButton, 0);
			layout.addComponent(this.exportButton, 0);
			layout.addComponent(this.refreshButton, 0);
			layout.addComponent(this.copyButton, 0);

			// One listener serves all six buttons; actionPerformed tells them apart by the
			// identity of the event source.
			this.okButton.addActionListener(this);
			this.closeButton.addActionListener(this);
			this.copyButton.addActionListener(this);
			this.refreshButton.addActionListener(this);
			this.exportButton.addActionListener(this);
			this.saveButton.addActionListener(this);

			// BorderLayout rejects a constraint that is not one of its region names, and that
			// exception would land in the catch below, so these two labels entries must be valid
			// region names.
			getContentPane().add(this.panel, CompactTrendExportDialog.labels[0]);
			getContentPane().add(layout, CompactTrendExportDialog.labels[1]);

			this.isLayoutEnabled();

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			// Compact mode sets 1350 by 850, but when the module strings are null the second
			// setSize narrows it to 1050 by 850; non-compact mode is always 1050 by 850.
			if(compact)
			{
				setSize(1350, 850);
				if(strings == null) setSize(1050, 850);
			}
			else
			{
				setSize(1050, 850);
			}
			setTitle(CompactTrendExportDialog.labels[4]);
			// A null argument centers the dialog on the screen. This has to come before
			// setVisible, because the modal show blocks.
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
	 * Handles one button per event. Exceptions from the panel or the file chooser are logged to
	 * ExceptionMonitor and do not propagate on the event thread.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource() == this.okButton)
			{
				// The order is fixed: the panel model is refreshed first, then
				// MoveoutTrendModified is sent, and only then is the dialog disposed.
				this.panel.refreshModel();
				Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
				this.dispose();
			}
			else if(event.getSource() == this.exportButton)
			{
				String xFileName = Tools_Chooser.getSaveFileName(CompactTrendExportDialog.labels[6]);
				// A name shorter than three characters ends the handler without writing. A null
				// name throws inside length(), and the catch logs it.
				if(xFileName.length() < 3) return;
				this.panel.saveModel(xFileName);
			}
			else if(event.getSource() == this.saveButton)
			{
				// Save and export differ only in the chooser title; both write through saveModel.
				String xFileName = Tools_Chooser.getSaveFileName(CompactTrendExportDialog.labels[5]);
				if(xFileName.length() < 3) return;
				this.panel.saveModel(xFileName);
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
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Captures the screen pixels inside the dialog's current bounds, so any window overlapping it
	 * is captured too. The image is offered on the system clipboard with this dialog as owner.
	 * Creating a Robot fails in a headless environment, and that failure ends up in
	 * ExceptionMonitor.
	 */
	protected void copyScreenshot()
	{
		try
		{
			Rectangle xRectangle = this.getBounds();
			Image xImage = new Robot().createScreenCapture(xRectangle);
			Transferable xTransferable = new CompactTrendImageTransferable(xImage);
			Clipboard xClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			xClipboard.setContents(xTransferable, this);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Rebuilds the panel's model. A failure is logged here, so actionPerformed's catch never sees
	 * it.
	 */
	protected void reload()
	{
		try
		{
			this.panel.rebuildModel();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Nothing is kept or cleaned up when another owner replaces the clipboard contents.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}

	/**
	 * Holds one captured image and offers it only as DataFlavor.imageFlavor.
	 */
	private class CompactTrendImageTransferable implements Transferable
	{
		Image image;

		@SuppressWarnings("hiding")
		public CompactTrendImageTransferable(Image image)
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
        	// With null module strings, the result of comparing against the first flavor is
        	// returned at once. Otherwise the loop returns true on a match and false after
        	// checking every flavor. With imageFlavor as the only entry, both paths give the same
        	// answer.
        	String[] strings = PathSelectWidget.Module.getStrings();
            DataFlavor[] flavors = this.getTransferDataFlavors();
            int i = 0;
            while(i < flavors.length)
            {
                boolean supported = flavor.equals(flavors[i]);
                if(strings == null)
                {
                	return(supported);
                }
                if(supported)
                {
                	return(true);
                }
                i++;
                if(strings == null)
                {
                	RefractionSession.setFlags(new int[1]);
                	break;
                }
            }
            return(false);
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
    	int mask = 50;
    	boolean lastBlock = false;
    	while(encodedLength > 0)
    	{
    		index++;
    		char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
    		for(int k = 0; k < chars.length; k++)
    		{
    			int q;
    			switch(k % 7)
    			{
    				case 0:
    					q = 76;
    					break;
    				case 1:
    					q = 6;
    					break;
    				case 2:
    					q = 41;
    					break;
    				case 3:
    					q = 123;
    					break;
    				case 4:
    					q = 116;
    					break;
    				case 5:
    					q = 113;
    					break;
    				default:
    					q = 18;
    					break;
    			}
    			chars[k] = (char)(chars[k] ^ (mask ^ q));
    		}
    		labelList[numLabels++] = new String(chars).intern();
    		// When the first block is used up, the second block is loaded with chunk length 18 and
    		// the same mask; finishing the second block ends the loop.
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
    		chunkLength = (char)18;
    		index = - 1;
    		mask = 50;
    		lastBlock = true;
    	}
    	labels = labelList;
    }
}
