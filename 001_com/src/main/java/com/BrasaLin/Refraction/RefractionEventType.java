/*
 * Names the choices for moving existing picks: to a peak, to a trough, or nowhere.
 */
package com.BrasaLin.Refraction;

/**
 * The reference event that existing picks are moved to: the nearest peak, the nearest trough, or none (the picks
 * are only shifted).
 */
public enum RefractionEventType {
    Peak, Trough, NoEvent
}
