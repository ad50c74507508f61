/*
 * Stand-in for the FlexLM licence client (an outside SDK that needs a licence server and is not served by any
 * package registry). It keeps only the members this program calls and ALWAYS REFUSES a licence: there is no
 * server here, and no argument, setting or date makes checkout succeed.
 */
package com.macrovision.flexlm;

/** The licensed feature: a product name and its version. */
public class FeatureSpecifier {

    private final String name;
    private final String version;

    public FeatureSpecifier(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
