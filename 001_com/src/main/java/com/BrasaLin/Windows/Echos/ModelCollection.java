/*
 * Lays out three labelled rows in a two-column grid: text fields for the survey and line names,
 * and a spinner for the fold. The getters read the current values on each call, so callers see
 * what is typed at that moment.
 */
package com.BrasaLin.Windows.Echos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/** Entry of the ECHOS survey to import from: survey (study) name, line name and fold number. */
public class ModelCollection extends JPanel {

    private final JTextField surveyField = new JTextField(20);
    private final JTextField lineField = new JTextField(20);
    /**
     * Starts at 1, steps by 1 and is held between 0 and 100000.
     */
    private final JSpinner foldSpinner = new JSpinner(new SpinnerNumberModel(1, 0, 100000, 1));

    public ModelCollection() {
        super(new GridBagLayout());
        addRow(0, "Survey", surveyField);
        addRow(1, "Line", lineField);
        addRow(2, "Fold", foldSpinner);
    }

    /**
     * Puts the label at the left of the given row and the field to its right; only the field gets
     * horizontal weight and fill, so it takes all the width the panel gains.
     */
    private void addRow(int row, String label, java.awt.Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
    }

    /** The survey name as typed, without surrounding blanks. */
    public String getSurveyName() {
        return surveyField.getText().trim();
    }

    /** The line name as typed, without surrounding blanks. */
    public String getLineName() {
        return lineField.getText().trim();
    }

    public int getFoldNumber() {
        // The spinner's model holds a number, so the value is read through Number whatever its
        // boxed type.
        return ((Number) foldSpinner.getValue()).intValue();
    }
}
