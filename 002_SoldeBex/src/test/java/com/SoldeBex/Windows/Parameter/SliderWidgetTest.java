/*
 * Tests SliderWidget's static mapping between a slider position from 0 to 1000 and a value in a
 * range, then one widget: its check box, how typed values are clamped while the range is locked,
 * and the listener calls.
 */
package com.SoldeBex.Windows.Parameter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SliderWidgetTest {

    @Test
    void positionsMapToRoundedValuesWithinTheRange() {
        assertEquals(2, SliderWidget.decimalsFor(0.0, 10.0));
        assertEquals(0, SliderWidget.decimalsFor(1000.0, 22000.0));
        // (11500 - 1000) / (22000 - 1000) = 0.5 of the 1000 steps gives position 500, and a value
        // past the maximum, as next, pins to 1000.
        assertEquals(500, SliderWidget.positionOf(11500.0, 1000.0, 22000.0));
        assertEquals(11500.0, SliderWidget.valueAt(500, 1000.0, 22000.0));
        assertEquals(1000, SliderWidget.positionOf(99999.0, 0.0, 360.0));
        assertEquals(0.01, SliderWidget.valueAt(0, 0.01, 1.0));
        // 0.01 + 329 / 1000 × 0.99 = 0.33571, which is expected rounded to 0.3357.
        assertEquals(0.3357, SliderWidget.valueAt(329, 0.01, 1.0));
    }

    @Test
    void typedValuesAreClampedWhileLockedAndWidenTheRangeWhenNot() {
        List<Object> changes = new ArrayList<>();
        SliderWidget slider = new SliderWidget(changes::add, "apply", "Velocity", 0, 3000.0, 1000.0, 22000.0);
        // A new widget starts unchecked with its slider disabled.
        assertFalse(slider.isCheckSelected());
        assertFalse(slider.slider.isEnabled());
        slider.checkBox.doClick();
        assertTrue(slider.isCheckSelected());

        // While the range is locked, 50000 is cut to the 22000 maximum.
        slider.valueField.setText("50000");
        slider.valueField.postActionEvent();
        assertEquals(22000.0, slider.getDoubleValue());

        slider.setRangeLocked(false);
        slider.valueField.setText("50000");
        slider.valueField.postActionEvent();
        assertEquals(50000.0, slider.getDoubleValue());
        // Unlocked, 50000 is kept and the slider sits at its last position, 1000.
        assertEquals(1000, slider.slider.getValue());
        slider.valueField.setText("oops");
        slider.valueField.postActionEvent();
        // Unparseable text is replaced by the last accepted value.
        assertEquals("50000", slider.valueField.getText());
        // Every listener call passes the widget itself as its argument.
        assertEquals(List.of(slider, slider, slider), changes);
    }
}
