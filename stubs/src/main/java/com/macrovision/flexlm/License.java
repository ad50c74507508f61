/*
 * Stand-in for the FlexLM licence client (an outside SDK that needs a licence server and is not served by any
 * package registry). It keeps only the members this program calls and ALWAYS REFUSES a licence: there is no
 * server here, and no argument, setting or date makes checkout succeed.
 */
package com.macrovision.flexlm;

/** A licence for one feature, taken from a licence file or server path. */
public class License {

    private final FeatureSpecifier featureSpecifier;
    private final LicenseSource source;
    private final VendorInfo vendorInfo;

    public License(FeatureSpecifier featureSpecifier, String licensePath, VendorInfo vendorInfo, Object options) {
        this.featureSpecifier = featureSpecifier;
        this.source = new LicenseSource(licensePath);
        this.vendorInfo = vendorInfo;
    }

    /** Always refuses: no licence server can be reached from this stand-in. */
    public boolean checkout(int count) throws FlexlmException {
        throw new FlexlmException("no licence server: cannot check out " + count + " licence(s) of "
                + featureSpecifier.getName() + " " + featureSpecifier.getVersion() + " from " + source.getName());
    }

    public FeatureSpecifier getFeatureSpecifier() {
        return featureSpecifier;
    }

    public LicenseSource getLicenseSource() {
        return source;
    }
}
