/*
 * Stand-in for the FlexLM licence client (an outside SDK that needs a licence server and is not served by any
 * package registry). It keeps only the members this program calls and ALWAYS REFUSES a licence: there is no
 * server here, and no argument, setting or date makes checkout succeed.
 */
package com.macrovision.flexlm;

/** Where a licence came from (a file or a server). */
public class LicenseSource {

    private final String name;

    public LicenseSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
