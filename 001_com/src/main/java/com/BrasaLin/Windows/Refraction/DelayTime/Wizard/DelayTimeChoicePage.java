/*
 * Shows a wizard page with a DelayTimeModel's title and value text in red, followed by radio
 * options whose wording depends on the model's flags. onShow refreshes both labels, resets the
 * selection to the first option and shows only the options the flags call for. onLeave turns the
 * selected option back into model.action, so it relies on onShow having run first. When several
 * flags are set, later checks in both methods override earlier ones. All display strings come from
 * a static table decoded once when the class loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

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

/**
 * The page that lets the user select what to do about a particular problem.
 */
public class DelayTimeChoicePage extends LinearLayoutWidget implements WizardPage
{
    /**
     * The model is shared with the caller: onShow only reads it, and onLeave writes its action
     * field.
     */
    protected DelayTimeModel model;
    protected JLabel titleLabel;
    protected JLabel valueLabel;
    protected JRadioButton firstOption;
    protected JRadioButton secondOption;
    protected JRadioButton thirdOption;
    /**
     * Display strings, filled only by the static block and read by index for the captions and
     * option texts.
     */
    private static final String[] labels;

    static
    {
        String[] decoded = new String[10];
        int count = decodeLabels("", 119, 6, decoded, 0);
        // The second call appends its entries after the first call's entries, starting at the
        // count the first call returned.
        decodeLabels("", 109, 78, decoded, count);
        labels = decoded;
    }


    public DelayTimeChoicePage(DelayTimeModel delayTimeModel)
    {
        super(Direction.Vertical, 3, null);

        try
        {
            titleLabel = new JLabel("");
            valueLabel = new JLabel("");
            firstOption = new JRadioButton("");
            secondOption = new JRadioButton("");
            thirdOption = new JRadioButton("");
            model = delayTimeModel;
            titleLabel.setForeground(Color.red);
            valueLabel.setForeground(Color.red);

            // Rows 0 and 1 each pair a caption with one of the two red value labels.
            GridLayoutWidget grid = createGridLayoutWidget(3, 0);

            grid.addSimple(0, new JLabel(labels[6]), titleLabel);
            grid.addSimple(1, new JLabel(labels[3]), valueLabel);
            createGapLabel(12);

            // Putting the buttons in one ButtonGroup lets only one option be selected at a time.
            ButtonGroup group = new ButtonGroup();
            LinearLayoutWidget optionPanel;

            optionPanel = createLinearLayoutWidget(Direction.Vertical, 3, null, 10);
            optionPanel.addComponent(firstOption, 0); group.add(firstOption);
            optionPanel.addComponent(secondOption, 0); group.add(secondOption);
            optionPanel.addComponent(thirdOption, 0); group.add(thirdOption);
            optionPanel.addStretch(10);
        }
        catch (Exception ex)
        {
            // Construction failures are reported rather than thrown, so the page can be left with
            // only some of its parts laid out.
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public GenericObjectListener getObjectListener()
    {
        return null;
    }

    @Override
    public void reset()
    {

    }

    @Override
    public boolean canAdvance()
    {
        // No validation is done, so leaving the page is allowed whatever option is selected.
        return true;
    }

    @Override
    public void onShow()
    {
        try
        {
            titleLabel.setText(model.title);
            valueLabel.setText(model.getValueText());
            firstOption.setVisible(false);
            secondOption.setVisible(false);
            thirdOption.setVisible(false);
            // The selection is reset to the first option on every show, so an earlier choice does
            // not carry over.
            firstOption.setSelected(true);

            // Each later matching block overwrites the option texts, so the last matching flag
            // decides them; for example, with weathering and otherElevation both set, labels 9 and
            // 5 are shown.
            if (model.weatheringOption == true)
            {
                firstOption.setText(labels[2]);
                secondOption.setText(labels[4]);
                firstOption.setVisible(true);
                secondOption.setVisible(true);
            }

            // The layerIndex tests split every int value between this block and the next, so at
            // most one of the two runs.
            if (model.elevationOption == true && model.layerIndex <= 0)
            {
                firstOption.setText(labels[8]);
                secondOption.setText(labels[1]);
                firstOption.setVisible(true);
                secondOption.setVisible(true);
            }

            if (model.elevationOption == true && model.layerIndex >= 1)
            {
                firstOption.setText(labels[0]);
                secondOption.setText(labels[7]);
                firstOption.setVisible(true);
                secondOption.setVisible(true);
            }

            if (model.otherElevationOption == true)
            {
                firstOption.setText(labels[9]);
                secondOption.setText(labels[5]);
                firstOption.setVisible(true);
                secondOption.setVisible(true);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public void onLeave()
    {
        try
        {
            // Nothing is the default and stays set when no flag matches or when the option that
            // the flag maps is not selected.
            model.action = DelayTimeModel.ModelAction.Nothing;

            if (model.weatheringOption == true)
            {
                if (firstOption.isSelected())
                    model.action = DelayTimeModel.ModelAction.ModifyWeathering;
            }

            if (model.elevationOption == true && model.layerIndex <= 0)
            {
                // Here the first option means ModifyElevations, while for layerIndex of 1 or more
                // it is the second option.
                if (firstOption.isSelected())
                    model.action = DelayTimeModel.ModelAction.ModifyElevations;
            }

            if (model.elevationOption == true && model.layerIndex >= 1)
            {
                if (secondOption.isSelected())
                    model.action = DelayTimeModel.ModelAction.ModifyElevations;
            }

            // Later checks can overwrite earlier results. With weathering and otherElevation both
            // set, selecting the first option gives ModifyWeathering and selecting the second
            // gives ModifyElevations.
            if (model.otherElevationOption == true)
            {
                if (secondOption.isSelected())
                    model.action = DelayTimeModel.ModelAction.ModifyElevations;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }


    /**
     * Decodes a packed text table in which every entry after the first is prefixed by its length.
     */
    private static int decodeLabels(String data, int firstLength, int key, String[] out, int count)
    {
        // Only the first entry's length is passed in; each later length is read from the character
        // just before that entry.
        int length = firstLength;
        int pos = 0;
        // Empty data leaves out untouched and returns count unchanged.
        if (data.length() == 0) return count;

        while (true)
        {
            char[] chars = data.substring(pos, pos + length).toCharArray();

            for (int n = 0; n < chars.length; n++)
            {
                int mask;

                switch (n % 7)
                {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 75;
                        break;
                    default:
                        mask = 122;
                        break;
                }

                // The mask cycles every seven characters, so the character at n = 10 uses mask 113
                // and is XORed with key ^ 113.
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }

            out[count++] = new String(chars).intern();
            pos += length;

            // Decoding stops only when an entry ends exactly at or past the end of the data; a
            // length that overruns the data makes substring throw.
            if (pos >= data.length())
                return count;

            length = data.charAt(pos);
            pos++;
        }
    }
}
