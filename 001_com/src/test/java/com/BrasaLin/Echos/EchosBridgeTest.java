package com.BrasaLin.Echos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.BrasaLin.Seismic.Echos.StateHolder;

import org.junit.jupiter.api.Test;

/** The parts of the ECHOS import that need no ECHOS. */
class EchosBridgeTest {

    @Test
    void headerStateTakesTheColumnsOfItsTable() throws Exception {
        EnsembleHeaderDictionary dictionary = new EnsembleHeaderDictionary();
        int offset = dictionary.addEntry("echos", "offset", DataType.Float);
        dictionary.addEntry("other", "cdp", DataType.Int);
        int station = dictionary.addEntry("echos", "station", DataType.Int);

        StateHolder zero = new StateHolder("echos", true);
        zero.setDictionary(dictionary);
        assertEquals(2, zero.getChannelCount());
        assertEquals("offset", zero.getChannel(0).name);
        assertEquals(offset, zero.getChannel(0).column);
        assertEquals("station", zero.getChannel(1).name);
        assertEquals(station, zero.getChannel(1).column);
        assertEquals(0.0, zero.getChannel(1).defaultValue);
        assertEquals(-1, zero.getChannel(1).gatherIndex);

        StateHolder none = new StateHolder("echos", false);
        none.setDictionary(dictionary);
        assertTrue(Double.isNaN(none.getChannel(0).defaultValue));
        none.setDictionary(new EnsembleHeaderDictionary());
        assertEquals(0, none.getChannelCount());
    }

    @Test
    void traceHeaderXmlWithoutItsTagIsReadAsNoFile() {
        // the tag and attribute names of the trace XML are hidden text: no element is recognised as a trace file
        ModelData data = TraceFileXml.parseTraceHeader("<trace survey=\"S1\" line=\"L7\" channel=\"3\" fold=\"24\"/>");
        assertEquals("", data.surveyName);
        assertEquals("", data.lineName);
        assertEquals(-1, data.fold);
        assertEquals(0L, data.traceIndex);
    }

    @Test
    void surveyNamesMustBeGiven() throws Exception {
        SurveyValidator.validate("Study A", "Line 7");
        assertThrows(Exception.class, () -> SurveyValidator.validate(" ", "Line 7"));
        assertThrows(Exception.class, () -> SurveyValidator.validate("Study A", null));
        assertThrows(Exception.class, () -> SurveyValidator.validate("Study\nA", "Line 7"));
        // an invalid survey name stops before ECHOS is asked
        assertThrows(Exception.class, () -> EchosLoader.openSurvey("", "Line 7", 0));
    }
}
