/*
 * Describes, for one dictionary table, which ensemble header columns an ECHOS gather fills and
 * with what default. setDictionary builds one Channel per column. The gather index, type and valid
 * flag of each channel are assigned afterwards, before any values are copied.
 */
package com.BrasaLin.Seismic.Echos;

import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * How the headers of an ECHOS gather map into the trace headers of an ensemble: one {@link Channel} per column of
 * one header table of the ensemble's dictionary. {@code TraceFileXml.assignTraceIndices} looks each channel's name
 * up in the gather, and {@code TraceFileXml.fillEnsemble} copies the gather values into the channel's column, or
 * the channel's default value where the gather has no such header.
 */
public class StateHolder {

    /** One header column of the ensemble and where its value is found in the gather. */
    public static class Channel {
        /** header name (the column name in the dictionary) */
        public String name;
        /** index of the header in the gather, negative when the gather has none */
        public int gatherIndex = -1;
        /** value type of the gather header (the ECHOS header type codes) */
        public int valueType;
        /** whether the gather has this header */
        public boolean valid;
        /** column of the ensemble trace header */
        public int column;
        /** value written when the gather has no such header */
        public double defaultValue;
    }

    /**
     * Fixed at construction; setDictionary reads only this table of the dictionary.
     */
    private final String tableName;
    private final boolean zeroDefault;
    private final List<Channel> channels = new ArrayList<>();

    /**
     * @param tableName   the dictionary table whose columns are filled from the gather
     * @param zeroDefault true: headers the gather lacks are written as 0; false: as NaN (no value)
     */
    public StateHolder(String tableName, boolean zeroDefault) {
        this.tableName = tableName;
        this.zeroDefault = zeroDefault;
    }

    public int getChannelCount() {
        return channels.size();
    }

    public Channel getChannel(int index) {
        return channels.get(index);
    }

    /**
     * Rebuilds the channels from the columns of this holder's table in the dictionary, in dictionary order. The
     * gather indices are unknown until they are assigned again.
     */
    public void setDictionary(EnsembleHeaderDictionary dictionary) throws Exception {
        // Cleared first, so a call replaces every channel, and a null dictionary or table name
        // leaves none.
        channels.clear();
        if (dictionary == null || tableName == null)
            return;
        for (EnsembleHeaderDictionary.Entry entry : dictionary.getListOfColumns(tableName)) {
            Channel channel = new Channel();
            // Each new channel starts with gatherIndex -1 and valid false, so it counts as absent
            // from the gather until an index is assigned.
            channel.name = entry.value;
            channel.column = entry.index;
            // zeroDefault decides once per holder: every channel gets 0, or every channel gets
            // NaN.
            channel.defaultValue = zeroDefault ? 0.0 : Double.NaN;
            channels.add(channel);
        }
    }
}
