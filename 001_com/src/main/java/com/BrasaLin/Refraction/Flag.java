/*
 * Class that cannot be instantiated, used only as the element type of flag arrays that are tested
 * against null.
 */
package com.BrasaLin.Refraction;

/**
 * Element type of the flag arrays handed out by the predicate holders of the ECHOS bridge
 * ({@code EchosInterfaceJNI.getFlags()}); the code only tests such an array against null.
 */
public final class Flag {

    private Flag() {
    }
}
