/*
 * Pins down two naming helpers: ClassNames.resolve, which turns a job label into a name
 * Class.forName can load, and the Pecos getters that name per-layer table columns.
 */
package com.SoldeBex.Shared;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClassNamesAndLayerColumnsTest {

    @Test
    void jobLabelsResolveToLoadableClassNames() throws Exception {
        // resolve trims blanks and turns the slash-and-.class path form into a dotted class name.
        assertEquals("java.lang.String", ClassNames.resolve(" java.lang.String "));
        assertEquals("java.util.ArrayList", ClassNames.resolve("java/util/ArrayList.class"));
        assertEquals(String.class, Class.forName(ClassNames.resolve("java.lang.String")));
        // an unknown label comes back cleaned, so that Class.forName names it in its error
        assertEquals("NoSuchJob", ClassNames.resolve("NoSuchJob"));
        assertThrows(ClassNotFoundException.class, () -> Class.forName(ClassNames.resolve("NoSuchJob")));
        // Blank and null labels are refused with IllegalArgumentException before any lookup.
        assertThrows(IllegalArgumentException.class, () -> ClassNames.resolve("  "));
        assertThrows(IllegalArgumentException.class, () -> ClassNames.resolve(null));
    }

    @Test
    void layerColumnsAreDistinctPerKindAndIndex() {
        java.util.HashSet<String> names = new java.util.HashSet<>();
        for (int layer = 0; layer < 6; layer++) {
            // Ten column kinds over layers 0-5 must give 60 names that stay distinct with case
            // ignored, and each must begin with a letter followed only by letters, digits or
            // underscores.
            for (String name : new String[] { Pecos.getColNameVel(layer), Pecos.getColNameDT(layer),
                    Pecos.getColNameElev(layer), Pecos.getColNameDtAnisAz(layer), Pecos.getColNameDtAnisMag(layer),
                    Pecos.getColNameError(layer), Pecos.getColNameCount(layer), Pecos.getColNameHorizon(layer),
                    Pecos.getConvWave_DT(layer), Pecos.getConvWave_Vel(layer) }) {
                assertTrue(names.add(name.toLowerCase()), "duplicate column name " + name);
                assertTrue(name.matches("[A-Za-z][A-Za-z0-9_]*"), "not a plain SQL name: " + name);
            }
        }
        assertEquals("DT1", Pecos.getColNameDT(1));
        assertEquals("Vel0", Pecos.getColNameVel(0));
        // A negative layer throws rather than producing a name.
        assertThrows(IllegalArgumentException.class, () -> Pecos.getColNameVel(-1));
    }
}
