/*
 * Tests how ComboStringListWrapper picks a selection when its list is refilled: the preferred
 * entry ignoring case, else the previous selection, else the first item, else "". It also checks
 * that the listener hears the wrapper and the new string only when the selection changes.
 */
package com.SoldeBex.Windows.Shared;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.SoldeBex.Shared.GenericObjectListener;

class ComboStringListWrapperTest {

    @Test
    void refillKeepsPreferredThenPreviousThenFirstAndReportsOnlyChanges() {
        // "ELEV" is the preferred entry from the start.
        ComboStringListWrapper combo = new ComboStringListWrapper("ELEV");
        List<Object> heard = new ArrayList<>();
        GenericObjectListener.Listener listener = (sender, data) -> {
            assertSame(combo, sender);
            heard.add(data);
        };
        combo.listener().addListener(listener);
        // Before any fill, the selection is the empty string.
        assertEquals("", combo.getSelectedString());

        combo.setStringArray(new ArrayList<>(List.of("X", "Y", "elev")));
        assertEquals("elev", combo.getSelectedString(), "preferred, case ignored");
        combo.setStringArray(new ArrayList<>(List.of("X", "elev", "Z")));
        assertEquals(List.of("elev"), heard, "same selection after a refill is not reported");

        combo.setPreferredSelected("Z");
        assertEquals("Z", combo.getSelectedString());
        combo.setPreferredSelected("missing");
        combo.setStringArray(new ArrayList<>(List.of("A", "Z")));
        assertEquals("Z", combo.getSelectedString(), "previous selection when the preferred is absent");
        combo.setStringArray(new ArrayList<>(List.of("B", "C")));
        // Neither "missing" nor the previous Z is in the list, so the first item B is selected.
        assertEquals("B", combo.getSelectedString());
        combo.setStringArray(null);
        // The null list clears the selection to "", which counts as a change, so the calls heard
        // are elev, Z, B and "".
        assertEquals(List.of("elev", "Z", "B", ""), heard);

        combo.setPreferredSelected("C");
        combo.setStringArray(new ArrayList<>(List.of("B", "C")));
        assertEquals("C", combo.getSelectedString(), "a preference set on an empty list applies on the next fill");
    }
}
