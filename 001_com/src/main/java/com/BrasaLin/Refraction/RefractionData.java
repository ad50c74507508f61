/*
 * Lists the three trace events an automatic pick can be placed on; Peak is the controller's
 * initial mode.
 */
package com.BrasaLin.Refraction;

/**
 * The event of a trace that a first-break pick is put on: the onset (where the amplitude first reaches the
 * threshold), or the peak or trough that follows it.
 */
public enum RefractionData {
    Onset, Peak, Trough
}
