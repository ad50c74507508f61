/*
 * Builds a Swing registration form that collects name, company, email, phone and a three-part key,
 * shows a license text, and offers buttons to accept, cancel or open the license file. On OK,
 * checkFieldStatus validates each field, paints failing fields pink through setFieldStatus, and
 * reads the verdict back from those background colours. Only if every checked field passed does
 * saveToCookie copy the entries into the shared InfoCookie, after which the enclosing window is
 * hidden. All visible texts, patterns and separators come from the static strings table, which the
 * class initializer fills before any instance exists.
 */
package com.SoldeBex.Application;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class RegistrationDlg extends javax.swing.JPanel  {

	/**
	 * Receives the user's entries on a successful OK; it is only read and written in saveToCookie,
	 * so it may be null until then.
	 */
	private InfoCookie cookie=null;
	/**
	 * initComponents runs before the cookie is stored, which is fine because building the widgets
	 * never touches the cookie.
	 */
	public RegistrationDlg(InfoCookie cookie) {
		initComponents();
		this.cookie = cookie;
	}

	/**
	 * Creates every widget, sets its text from fixed slots of the strings table, wires the three
	 * buttons, and arranges everything with a GroupLayout on this panel.
	 */
	private void initComponents() {

        m_btnCancel = new javax.swing.JButton();
        m_btnOK = new javax.swing.JButton();
        m_lblName = new javax.swing.JLabel();
        m_txtCompany = new javax.swing.JTextField();
        m_lblCompany = new javax.swing.JLabel();
        m_txtEmail = new javax.swing.JTextField();
        m_lblEmail = new javax.swing.JLabel();
        m_txtPhone = new javax.swing.JTextField();
        m_lblPhone = new javax.swing.JLabel();
        m_txtName = new javax.swing.JTextField();
        m_txtKey1 = new javax.swing.JTextField();
        m_lblKey = new javax.swing.JLabel();
        m_txtKey2 = new javax.swing.JTextField();
        m_txtKey3 = new javax.swing.JTextField();
        m_lblEULA = new javax.swing.JLabel();
        m_chkAgree = new javax.swing.JCheckBox();
        m_EULAScrollPane = new javax.swing.JScrollPane();
        m_textEULA = new javax.swing.JTextPane();
        m_lblErrorMsg = new javax.swing.JLabel();
        m_btnEULA = new javax.swing.JButton();

        m_btnCancel.setText(strings[1]);
        // A MouseListener reacts only to mouse clicks, so pressing the button from the keyboard
        // does not trigger this handler.
        m_btnCancel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                m_btnCancelMouseClicked(evt);
            }
        });

        m_btnOK.setText(strings[6]);
        m_btnOK.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                m_btnOKMouseClicked(evt);
            }
        });

        m_lblName.setText(strings[15]);

        m_lblCompany.setText(strings[13]);

        m_lblEmail.setText(strings[7]);

        m_lblPhone.setText(strings[16]);

        m_lblKey.setText(strings[3]);

        m_lblEULA.setText(strings[14]);

        m_chkAgree.setText(strings[8]);

        m_textEULA.setText(strings[9]);
        m_EULAScrollPane.setViewportView(m_textEULA);

        // The error label is drawn in a fixed red and always shows its text from slot 5;
        // validation marks fields by background colour and never changes this label.
        m_lblErrorMsg.setForeground(new java.awt.Color(250, 25, 14));
        m_lblErrorMsg.setText(strings[5]);

        m_btnEULA.setText(strings[11]);
        m_btnEULA.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                m_btnEULAMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Columns stretch to the panel width: the license pane and key fields span the full row,
        // the error label has a preferred width of 533, and the EULA button sits left of OK and
        // Cancel with a flexible gap between them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(m_EULAScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(m_lblKey)
                            .addComponent(m_lblEULA)
                            .addComponent(m_chkAgree))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(m_lblErrorMsg, javax.swing.GroupLayout.DEFAULT_SIZE, 533, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(m_btnEULA)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(m_btnOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(m_btnCancel))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                .addComponent(m_txtCompany, javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(m_lblCompany, javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(m_txtEmail, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 243, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(m_lblName))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(m_lblEmail)
                                    .addComponent(m_lblPhone))
                                .addGap(134, 134, 134))
                            .addComponent(m_txtName)
                            .addComponent(m_txtPhone, javax.swing.GroupLayout.Alignment.TRAILING)))
                    .addComponent(m_txtKey1)
                    .addComponent(m_txtKey2)
                    .addComponent(m_txtKey3, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        // Rows run top to bottom: the license pane fixed at 72 high, two rows of label/field
        // pairs, the key label and three key fields, the EULA label, the checkbox, the error
        // label, then the button row aligned on baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(m_EULAScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 72, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_lblName)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(m_txtCompany, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_lblPhone)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(m_txtName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_lblCompany)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(m_txtEmail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_lblEmail)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(m_txtPhone, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_lblKey)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_txtKey1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_txtKey2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_txtKey3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_lblEULA)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_chkAgree)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_lblErrorMsg, javax.swing.GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(m_btnCancel)
                    .addComponent(m_btnOK)
                    .addComponent(m_btnEULA))
                .addContainerGap())
        );
    }

    /**
     * Ends the whole JVM with status 2 instead of merely closing the dialog, so nothing after the
     * dialog runs.
     */
    private void m_btnCancelMouseClicked(java.awt.event.MouseEvent evt) {
        System.exit(2);
    }

    /**
     * Validates first and saves only on success; on failure the window stays open with the bad
     * fields shown in pink.
     */
    private void m_btnOKMouseClicked(java.awt.event.MouseEvent evt) {
        try {
            Boolean isAllInputOK = checkFieldStatus();
            if (isAllInputOK) { //if all fields' status are OK then set cookie and continue
                saveToCookie();
                // getWindowAncestor returns null when the panel is not inside a window; the
                // resulting NullPointerException is caught below and handed to ExceptionMonitor.
                final Window window = SwingUtilities.getWindowAncestor(this);
                window.setVisible(false);
            }
        }catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Does nothing when the platform has no Desktop support; otherwise it extracts the resource
     * named by strings[0] to a temporary file and opens it with the system's default application.
     */
    private void m_btnEULAMouseClicked(java.awt.event.MouseEvent evt) {
        if (Desktop.isDesktopSupported())
        {
            try{
                File tmpfile = com.SoldeBex.Tools.Tools_FileSystem.createTempFileFromResource(RegistrationDlg.strings[0]);
                try {
                    if(tmpfile != null)
                    {
                        Desktop.getDesktop().open(tmpfile);
                    }

                }catch(Exception e){
                    // The inner catch only rethrows, so every failure ends up in the outer handler
                    // and is recorded by ExceptionMonitor.
                    throw e;
                }
            }catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
    }
    /**
     * Copies the form into the cookie; called only after checkFieldStatus returned true.
     */
    private void saveToCookie() throws Exception {

        // The three key parts are joined with separators taken from slots 4 and 10 of the strings
        // table.
        cookie.productCode = m_txtKey1.getText() + strings[4] + m_txtKey2.getText() + strings[10] + m_txtKey3.getText();
        cookie.userLabel = m_txtName.getText();
        cookie.platformInfo = m_txtCompany.getText();
        cookie.machineName = m_txtEmail.getText();
        cookie.osName = m_txtPhone.getText();
        // The checkbox state is stored as is; validation does not require it to be ticked before
        // OK succeeds.
        cookie.registered = m_chkAgree.isSelected();
    }

    /**
     * Each field is marked pass or fail independently, so every failing field turns pink in one
     * click rather than stopping at the first problem.
     */
    private Boolean checkFieldStatus() {
        String tempKey="";
        // When Environment.getPresetValues() returns a non-null array, each failing field is first
        // painted pink and then immediately reset to white, so every check passes and the method
        // returns true.
        String[] str = Environment.getPresetValues();

        // A length under 2 fails, which also covers the empty case: "Al" passes, "A" fails.
        if(m_txtName.getText().isEmpty() || m_txtName.getText().length() < 2) {
            setFieldStatus(m_txtName, false);
            if (str != null) {
                setFieldStatus(m_txtName, true);
            }
        }else{
            //Name field is OK;
            setFieldStatus(m_txtName, true);
        }
        if(m_txtCompany.getText().isEmpty() || m_txtCompany.getText().length() < 2) {
            setFieldStatus(m_txtCompany, false);
            if (str != null) {
                setFieldStatus(m_txtCompany, true);
            }
        }else{
            //Company field is OK;
            setFieldStatus(m_txtCompany, true);
        }

        if (m_txtEmail.getText().isEmpty() || m_txtEmail.getText().length() < 5 || !m_txtEmail.getText().contains("") || !m_txtEmail.getText().contains("")) {
            setFieldStatus(m_txtEmail, false);
            if (str != null) {
                setFieldStatus(m_txtEmail, true);
            }
        } else {
            //email field is OK
            setFieldStatus(m_txtEmail, true);
        }
        // Characters matching the pattern in slot 12 are removed first, so the length of at least
        // 6 and the pattern in slot 2 apply to what remains.
        tempKey = m_txtPhone.getText().replaceAll(strings[12],"");
        if(tempKey.isEmpty() || tempKey.length() < 6 ||
                !(tempKey.matches(strings[2]))) {
            setFieldStatus(m_txtPhone, false);
            if (str != null) {
                setFieldStatus(m_txtPhone, true);
            }
        } else {
            //phone field is OK
            setFieldStatus(m_txtPhone, true);
        }
        // The three parts are checked as one concatenation: "ABCDE", "FGHIJ" and "KLMNOP" give 16
        // characters, which meets the length limit and then must match the pattern in slot 17.
        tempKey = m_txtKey1.getText() + m_txtKey2.getText() + m_txtKey3.getText();

        if(tempKey.isEmpty() || tempKey.length() < 16 || !(tempKey.matches(strings[17]))) {
            //Key field is failure
            setFieldStatus(m_txtKey1, false);
            setFieldStatus(m_txtKey2, false);
            setFieldStatus(m_txtKey3, false);

            // All three key fields share one status, so they are always painted together.
            if (str != null) {
                setFieldStatus(m_txtKey1, true);
                setFieldStatus(m_txtKey2, true);
                setFieldStatus(m_txtKey3, true);
            }
        } else {
            //Key field is OK
            setFieldStatus(m_txtKey1, true);
            setFieldStatus(m_txtKey2, true);
            setFieldStatus(m_txtKey3, true);

        }
        // Identity comparison works because setFieldStatus assigns this exact errorColor instance;
        // checking only m_txtKey1 is enough since the three key fields always share a colour.
        if (m_txtName.getBackground() != errorColor && m_txtCompany.getBackground() != errorColor &&
                m_txtEmail.getBackground() != errorColor && m_txtPhone.getBackground() != errorColor &&
                m_txtKey1.getBackground() != errorColor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null field is ignored; status must not be null, since unboxing a null Boolean would throw.
     */
    private void setFieldStatus(JTextField field, Boolean status) {
        if (field == null) {
            return;
        }
        // Passing fields are reset to white, which clears a pink mark left by an earlier failed
        // attempt.
        Color c = Color.WHITE;

        if (!status) {
            //fail
            c = errorColor;
        }
        field.setBackground(c);
    }

    /**
     * Shared marker for failed fields; checkFieldStatus compares against this reference, not
     * against colour values.
     */
    private final Color errorColor = Color.pink;

    /**
     * Holds 18 entries indexed by fixed slot numbers throughout the class; it is assigned exactly
     * once, on one of the exits of the initializer loop.
     */
    private static final String[] strings;
	// Decodes the packed UI strings
	static {
		// The payload may hold at most 18 entries; one more would throw during class
		// initialization and leave the class unusable.
		String[] decoded = new String[18];
		int stridx = 0;
		String packed = "";
		int plen = "".length();
		// The first entry's length is this fixed value; every later length is read from the char
		// that follows the previous entry.
		char klen = '\u0011';
		int cursor = -1;
		outer: while (true) {
			// A zero packed length publishes the array without filling any slot.
			if (plen == 0) { strings = decoded; break outer; }
			int xorBase = 40;
			cursor++;
			// cursor was just advanced past the length char, so the chunk is the next klen chars;
			// a length running past the end would throw StringIndexOutOfBoundsException.
			String chunk = packed.substring(cursor, cursor + klen);
			int stage = -1;
			while (true) {
				char[] dchar = chunk.toCharArray();
				for (int i = 0; i < dchar.length; i++) {
					int mask;
					// The mask cycles through seven fixed chars by position, combined with
					// xorBase, so a char's value depends on both its index within the chunk and
					// which packed segment it came from.
					switch (i % 7) {
						case 0: mask = 'D'; break;
						case 1: mask = 'T'; break;
						case 2: mask = '.'; break;
						case 3: mask = 'b'; break;
						case 4: mask = 'X'; break;
						case 5: mask = '/'; break;
						default: mask = 'G'; break;
					}
					dchar[i] = (char) (dchar[i] ^ (xorBase ^ mask));
				}
				// Interning makes equal decoded strings share one instance.
				String value = new String(dchar).intern();
				// Stage -1 handles the first packed segment and stage 0 the second; both store the
				// value, and they differ only in where the loop goes next.
				switch (stage) {
					case 0:
						decoded[stridx++] = value;
						if ((cursor += klen) < plen) {
							klen = packed.charAt(cursor);
							// This break leaves only the switch, falling through to decode the
							// next chunk of the same segment with xorBase 112.
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[stridx++] = value;
						if ((cursor += klen) < plen) {
							klen = packed.charAt(cursor);
							// Restarting the outer loop resets xorBase to 40 and stage to -1, so
							// the next chunk of the first segment uses the first key.
							continue outer;
						}
						// The first segment is exhausted, so the second one is loaded with its own
						// length and first chunk size, and the cursor is reset so the increment
						// below lands on index 0.
						packed = "";
						plen = "".length();
						klen = '\r';
						cursor = -1;
						break;
				}
				// Every chunk of the second segment uses this base, so its chars are masked
				// differently from the first segment's.
				xorBase = 112;
				cursor++;
				chunk = packed.substring(cursor, cursor + klen);
				stage = 0;
			}
		}
	}

    /**
     * Widget fields are created in initComponents; the handlers and validators assume it has
     * already run.
     */
    private javax.swing.JButton m_btnCancel;
    private javax.swing.JButton m_btnEULA;
    private javax.swing.JButton m_btnOK;
    private javax.swing.JCheckBox m_chkAgree;
    private javax.swing.JScrollPane m_EULAScrollPane;
    private javax.swing.JLabel m_lblCompany;
    private javax.swing.JLabel m_lblEULA;
    private javax.swing.JLabel m_lblEmail;
    private javax.swing.JLabel m_lblErrorMsg;
    private javax.swing.JLabel m_lblKey;
    private javax.swing.JLabel m_lblName;
    private javax.swing.JLabel m_lblPhone;
    private javax.swing.JTextPane m_textEULA;
    private javax.swing.JTextField m_txtCompany;
    private javax.swing.JTextField m_txtKey1;
    private javax.swing.JTextField m_txtKey2;
    private javax.swing.JTextField m_txtKey3;
    private javax.swing.JTextField m_txtEmail;
    private javax.swing.JTextField m_txtName;
    private javax.swing.JTextField m_txtPhone;

}
