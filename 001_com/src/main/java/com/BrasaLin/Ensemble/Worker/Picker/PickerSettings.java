package com.BrasaLin.Ensemble.Worker.Picker;

/**
 * Options of a picker worker that its parameter tree does not hold: whether the worker offers the trace filter
 * (leave out the traces whose header value lies outside a range before picking). The worker's own parameters say
 * whether the filter is applied and with which range.
 */
public class PickerSettings {

    /** the trace filter may be applied */
    public boolean filterEnabled = true;
}
