/*
 * Shows a modal dialog that asks for a name, an offset and a scale, prefilled from a parameter
 * file under the session's project path. Edits to the name field rerun validateName, which enables
 * OK only while the name passes its checks and reports the outcome in a coloured status line.
 * Because the dialog is application-modal, setVisible(true) in the constructor blocks until OK or
 * Cancel disposes it. After the constructor returns, callers read accepted and then
 * getEnteredName, getOffset and getScale.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WaveNameDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener
{
	protected RefractionSession service;
	protected JButton           cancelButton;
	protected JButton           okButton;

	protected JTextField        nameField;
	protected JLabel            statusLabel;
	protected JTextField        offsetField;
	protected JTextField        scaleField;
	protected String            filePath;
	protected ParameterTree     parameters;

	/**
	 * Set to true only by the OK button; Cancel and closing the window leave it false.
	 */
	public boolean              accepted;

	public double getOffset()
	{
		return Tools_Widget.extractDouble(offsetField, -20000.0, -20000.0, 100000.0);
	}

	public double getScale()
	{
		return Tools_Widget.extractDouble(scaleField, 1000.0, 100.0, 20000.0);
	}

	public String getEnteredName()
	{
		// On any failure the error is logged and an empty string is returned instead of the
		// prefixed name.
		try
		{
			String name = nameField.getText();
			// The returned name is the typed text with a fixed prefix from the string table in
			// front.
			return strings[16]+name;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return "";
	}


	public WaveNameDialog()
	{		
		cancelButton = new JButton(strings[1]);
		okButton     = new JButton(strings[14]);
		nameField    = new JTextField(strings[11]);
		statusLabel  = new JLabel(" ");
		offsetField  = new JTextField(strings[6]);
		scaleField   = new JTextField(strings[3]);
		parameters   = new ParameterTree();
		accepted     = false;

		// Any failure here is logged and the dialog is never shown, so accepted stays false.
		try
		{
			service = RefractionSession.getInstance();
			filePath = service.projectPath()+strings[2];
			parameters.read(filePath);

			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			{
				GridLayoutWidget one = main.createGridLayoutWidget(3, 0);
				
				int n = 0;
				one.addSimple(n++, new JLabel(strings[21]), nameField);
				one.addSimple(n++, new JLabel(strings[18]), statusLabel);
				one.addSimple(n++, new JLabel(strings[9]), offsetField);
				one.addSimple(n++, new JLabel(strings[5]), scaleField);
				
				nameField.setText(parameters.string_get(strings[12], strings[4]));
				offsetField.setText(Double.toString(parameters.double_get(strings[8], 1000.0)));
				scaleField.setText(Double.toString(parameters.double_get(strings[13], 1000.0)));
				// The listener is attached after the fields are filled, so prefilling does not
				// trigger validation; the explicit validateName call before showing does that
				// once.
				nameField.getDocument().addDocumentListener(this);

				LinearLayoutWidget two = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
				two.addStretch(10);
				two.addComponent(okButton, 0);
				two.addComponent(cancelButton, 0);
				two.addStretch(10);

				okButton.addActionListener(this);
				cancelButton.addActionListener(this);

				getContentPane().add(main, strings[10]);
				getContentPane().add(two, strings[19]);
			}
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			// Widens the packed size by 200 pixels and keeps the packed height.
			setSize(getSize().width+200, getSize().height);
			setTitle(strings[20]);
			setLocationRelativeTo(null);
			// Sets the OK button and status line to match the preloaded name before the dialog
			// appears.
			validateName();
			// For a modal dialog this call blocks until dispose, so everything the dialog needs
			// must be set up above it.
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Intentionally does nothing; the dialog reacts only to button and document events.
	 */
	public void handleGenericObjectListener(Object source, Object message)
	{
	}

	protected void validateName()
	{
		try
		{
			// OK starts disabled and is enabled only when all three checks pass.
			okButton.setEnabled(false);
			String name = nameField.getText();
			statusLabel.setText("");
			// Checks run in order and the first failure wins: "ab" fails here, while "1ab" passes
			// the length test and, if it is alphanumeric, is rejected by the leading-digit test.
			if(name.length() < 3)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[15]);
				return;
			}
			if(!Tools_Strings.isAlphaNumeric(name, true, false))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[0]);
				return;
			}

			if(Tools_Strings.startsWithNumber(name))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[17]);
				return;
			}
			String msg = strings[7]+name;
			okButton.setEnabled(true);
			statusLabel.setForeground(Color.blue);
			statusLabel.setText(msg);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			validateName();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			validateName();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			validateName();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns the session's database, or null after logging if fetching it fails.
	 */
	protected DatabaseConnection getConnection()
	{
		try
		{
			return RefractionSession.getInstance().getDatabase();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == okButton)
			{
				accepted = true;
				dispose();
				return;
			}

			if(e.getSource() == cancelButton)
			{
				dispose();
				return;
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] strings;

	// Decodes the string table: chunks are prefixed by their length and XOR-masked per position
	static
	{
		// Holds 22 entries, matching indices 0 to 21 used above.
		String[] decoded = new String[22];
		int count = 0;
		String encoded = "";
		int length = ""
				.length();
		char chunkLength = ')';
		int position = -1;
		if(length == 0) strings = decoded; else
		outer:
		while(true)
		{
			int key = 72;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int phase = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				for(int i = 0; i < chars.length; i++)
				{
					int mask;
					switch(i % 7)
					{
						case 0:
							mask = 104;
							break;
						case 1:
							mask = 98;
							break;
						case 2:
							mask = 98;
							break;
						case 3:
							mask = 115;
							break;
						case 4:
							mask = 21;
							break;
						case 5:
							mask = 116;
							break;
						default:
							mask = 19;
							break;
					}
					// Each character is XORed with the current key combined with a mask chosen by
					// its position modulo 7.
					chars[i] = (char)(chars[i] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch(phase)
				{
					case 0:
						decoded[count++] = value;
						if((position += chunkLength) < length)
						{
							chunkLength = encoded.charAt(position);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if((position += chunkLength) < length)
						{
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						length = ""
								.length();
						chunkLength = '\u0015';
						position = -1;
						break;
				}
				// The second pass uses a different key from the first.
				key = 111;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				phase = 0;
			}
		}
	}
}
