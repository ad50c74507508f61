/*
 * Checks how Tools_Widget and TextFieldInt read numbers from text: blanks are dropped, unreadable
 * text falls back to the default, and results are clamped to a range given in either order, while
 * the field text is left unchanged.
 */
package com.SoldeBex.Tools;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Windows.Parameter.TextFieldInt;

class Tools_WidgetTest {

    @Test
    void numbersAreReadDefaultedAndClampedWithoutTouchingTheField() {
        JTextField field = new JTextField(" 7 000 ");
        // Blanks are removed, so " 7 000 " reads as 7000 and is then clamped to the upper end,
        // 6000.
        assertEquals(6000.0, Tools_Widget.extractDouble(field, 4.0, 0.25, 6000.0));
        assertEquals(" 7 000 ", field.getText());
        assertEquals(2.5, Tools_Widget.extractDouble("2.5", 4.0, 10.0, 0.25), "ends in either order");
        assertEquals(4.0, Tools_Widget.extractDouble("fast", 4.0, 0.25, 10.0));
        assertEquals(100.0, Tools_Widget.extractDouble("NaN", 0.0, 100.0, 200.0), "the default is clamped too");
        assertEquals(-20000.0, Tools_Widget.extractDouble((JTextField) null, -30000.0, -20000.0, 100000.0));

        // Decimals are rounded, so 12.7 becomes 13; below, a value too large for an int is clamped
        // to 237 instead of failing.
        assertEquals(13, Tools_Widget.extractInteger(new JTextField("12.7"), 1, 1, 237));
        assertEquals(237, Tools_Widget.extractInteger(new JTextField("99999999999"), 1, 1, 237));
        assertEquals(3, Tools_Widget.extractInteger(new JTextField(""), 3, 1, 500));

        TextFieldInt number = new TextFieldInt();
        // The range is given high end first; 5 is raised to 10, and unreadable text returns the
        // argument passed to getInt.
        number.setRange(400, 10);
        number.setText("5");
        assertEquals(10, number.getInt(100));
        number.setText("x");
        assertEquals(100, number.getInt(100));
    }
}
