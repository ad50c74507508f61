/*
 * A wizard page that shows a delay-time model's description and summary in red, then offers
 * radio-button choices whose captions depend on which model features are enabled. onShow fills the
 * labels and captions from the model and selects the first button, and onLeave turns the chosen
 * button into the model's action. Captions come from a static label table that is built once when
 * the class loads. Any exception is passed to ExceptionMonitor and swallowed, so a failing step
 * leaves the page half set up rather than stopping the wizard.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class DelayTimeModelPage extends LinearLayoutWidget implements WizardPage {
    /**
     * Shared with the wizard: onShow reads its flags and text, and onLeave writes its action
     * field.
     */
    protected DelayTimeModel model;

    protected JLabel topLabel = new JLabel("");
    protected JLabel bottomLabel = new JLabel("");
    protected JRadioButton optionOne = new JRadioButton("");
    protected JRadioButton optionTwo = new JRadioButton("");
    protected JRadioButton optionThree = new JRadioButton("");

    public DelayTimeModelPage(DelayTimeModel _model) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        try {
            model = _model;

            topLabel.setForeground(Color.red);
            bottomLabel.setForeground(Color.red);

            GridLayoutWidget formLayout = this.createGridLayoutWidget(3, 0);
            // Rows 0 and 1 pair a caption from the label table with the red value label that
            // onShow fills.
            formLayout.addSimple(0, new JLabel(labels[2]), topLabel);
            formLayout.addSimple(1, new JLabel(labels[3]), bottomLabel);

            this.createGapLabel(12);

            //Radio buttons
            ButtonGroup selectionGroup = new ButtonGroup();
            LinearLayoutWidget radioLayout = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null, 10);

            radioLayout.addComponent(optionOne, 0);
            selectionGroup.add(optionOne);

            radioLayout.addComponent(optionTwo, 0);
            selectionGroup.add(optionTwo);

            radioLayout.addComponent(optionThree, 0);
            selectionGroup.add(optionThree);

            radioLayout.addStretch(10);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // WizardPage Members
    @Override
    public GenericObjectListener getObjectListener() {
        // No listener is supplied, and the page never blocks advancing, so the wizard can move on
        // whatever is selected.
        return null;
    }

    @Override
    public boolean canAdvance() {
        return true;
    }

    @Override
    public void onLeave() {
        try {
            // The action starts as Nothing, and each later check that matches overwrites it. For
            // example, with elevations enabled at level 2 and the second button chosen, the third
            // check sets ModifyElevations. If extras are also enabled, the last check would set
            // ModifyElevations again.
            this.model.action = DelayTimeModel.ModelAction.Nothing;

            if (this.model.weatheringEnabled)
                if (this.optionOne.isSelected())
                    this.model.action = DelayTimeModel.ModelAction.ModifyWeathering;

            // The elevation level splits into two cases: at zero or below the first button means
            // modify, and at one or above the second button does. This mirrors the caption choice
            // in onShow.
            if (this.model.elevationsEnabled)
                if (this.model.elevationLevel <= 0)
                    if (this.optionOne.isSelected())
                        this.model.action = DelayTimeModel.ModelAction.ModifyElevations;

            if (this.model.elevationsEnabled)
                if (this.model.elevationLevel >= 1)
                    if (this.optionTwo.isSelected())
                        this.model.action = DelayTimeModel.ModelAction.ModifyElevations;

            if (this.model.extraEnabled)
                if (this.optionTwo.isSelected())
                    this.model.action = DelayTimeModel.ModelAction.ModifyElevations;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onShow() {
        try {
            this.topLabel.setText(this.model.description);
            this.bottomLabel.setText(this.model.getSummary());

            // All buttons are hidden first and shown again only by a matching feature block, so
            // with no feature enabled no option is visible. Only the first two buttons are ever
            // made visible here.
            this.optionOne.setVisible(false);
            this.optionTwo.setVisible(false);
            this.optionThree.setVisible(false);

            // The first button is selected on each show, so a user who just advances gets the
            // first option's action in onLeave.
            this.optionOne.setSelected(true);

            // The blocks run in order, and later matches overwrite the captions of earlier ones.
            // Extras therefore win over elevations, which win over weathering.
            if (this.model.weatheringEnabled) {
                this.optionOne.setText(labels[9]);
                this.optionTwo.setText(labels[0]);

                this.optionOne.setVisible(true);
                this.optionTwo.setVisible(true);
            }

            if (this.model.elevationsEnabled)
                if (this.model.elevationLevel <= 0) {
                    this.optionOne.setText(labels[8]);
                    this.optionTwo.setText(labels[5]);

                    this.optionOne.setVisible(true);
                    this.optionTwo.setVisible(true);
                }

            if (this.model.elevationsEnabled)
                if (this.model.elevationLevel >= 1) {
                    this.optionOne.setText(labels[1]);
                    this.optionTwo.setText(labels[7]);

                    this.optionOne.setVisible(true);
                    this.optionTwo.setVisible(true);
                }

            if (this.model.extraEnabled) {
                this.optionOne.setText(labels[4]);
                this.optionTwo.setText(labels[6]);

                this.optionOne.setVisible(true);
                this.optionTwo.setVisible(true);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void reset() {

    }

    private static final String[] labels;

    // Decodes the encoded label table
    static {
        // Ten slots are filled, and captions are read by index 0 to 9.
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // The character value of each length marker gives the size of the chunk that follows it.
        char chunkLength = '\u0017';
        int position = -1;
        outer: while (true) {
            // With no encoded input, the table keeps its ten unfilled slots.
            if (encodedLength == 0) { labels = decoded; break outer; }
            int key = 4;
            position++;
            // The chunk starts one past the length marker.
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                while (true) {
                    // Once every character of the chunk has been transformed, the result is
                    // interned and stored. Then the next length marker is read from the position
                    // just after the chunk.
                    if (charCount <= charIndex) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                labels = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                // When the first segment runs out, the loop switches to a second
                                // segment. It restarts the position, and the key changes from 4 to
                                // 27 below.
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = 'm';
                                position = -1;
                                break;
                        }
                        key = 27;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    // The mask repeats every seven characters, so index 8 uses the same mask as
                    // index 1.
                    switch (charIndex % 7) {
                        case 0:
                            mask = 3;
                            break;
                        case 1:
                            mask = 103;
                            break;
                        case 2:
                            mask = 71;
                            break;
                        case 3:
                            mask = 70;
                            break;
                        case 4:
                            mask = 38;
                            break;
                        case 5:
                            mask = 104;
                            break;
                        default:
                            mask = 24;
                            break;
                    }
                    // Each character is XORed with the key XOR the mask. Applying the same XOR
                    // twice restores the input.
                    chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
    }
}
