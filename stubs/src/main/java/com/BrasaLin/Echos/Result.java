/*
 * Stand-in for one class of the Java interface of ECHOS, an outside seismic processing system that the program
 * reaches through a native (JNI) library. That system is not part of this project and is not available here, so
 * this stand-in keeps only the members the program calls and reports that ECHOS is not available: it holds no
 * data and never pretends that a study, line or trace file exists.
 */
package com.BrasaLin.Echos;

/** Status of an ECHOS call: code 0 means success, anything else is an error described by the message. */
public class Result {

    private final int code;
    private final String message;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
