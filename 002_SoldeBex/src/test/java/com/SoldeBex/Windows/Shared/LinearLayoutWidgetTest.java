/*
 * Lays out fixed-size panels and a label in a vertical and a horizontal LinearLayoutWidget. It
 * checks that space beyond the preferred sizes goes to components in proportion to their stretch
 * weights, while weight 0 keeps the preferred size.
 */
package com.SoldeBex.Windows.Shared;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

class LinearLayoutWidgetTest {

    /**
     * A 10×10 preferred size makes each component's share easy to compute.
     */
    private static JPanel box() {
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(10, 10));
        return panel;
    }

    @Test
    void extraSpaceIsSharedByStretchWeights() {
        LinearLayoutWidget column = LinearLayoutWidget.vert(0, null);
        JPanel a = box(), b = box();
        column.addComponent(a, 1);
        JLabel fixed = column.createLabel("x", SwingConstants.LEFT, 0);
        column.addComponent(b, 3);
        int fixedHeight = fixed.getPreferredSize().height;
        // The 400 pixels beyond the preferred sizes are split 1:3, giving a 10 + 100 = 110 and b
        // 10 + 300 = 310; the weight-0 label keeps its height.
        column.setSize(100, 20 + fixedHeight + 400);
        column.doLayout();
        assertEquals(100, a.getWidth());
        // The delta of 1 allows for rounding of the shares.
        assertEquals(110, a.getHeight(), 1);
        assertEquals(310, b.getHeight(), 1);
        assertEquals(fixedHeight, fixed.getHeight());
        assertTrue(a.getY() < fixed.getY() && fixed.getY() < b.getY());

        LinearLayoutWidget row = LinearLayoutWidget.horz(0, null);
        JPanel c = box(), d = box();
        row.addComponent(c, 0);
        row.addComponent(d, 2);
        // Width 220 leaves 200 beyond the two 10-pixel boxes; only d stretches, so d gets 210 and
        // c stays at 10.
        row.setSize(220, 50);
        row.doLayout();
        assertEquals(10, c.getWidth());
        assertEquals(210, d.getWidth());
        assertTrue(c.getX() < d.getX());
    }
}
