/*
 * Subclasses the licence client's VendorInfo with a pass-through constructor, adding no behaviour
 * of its own.
 */
package com.BrasaLin.Application;

import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;

/**
 * This program's vendor identity for the licence client, created for each licence check.
 */
public class FlexVendorInfo extends VendorInfo {

    public FlexVendorInfo() throws FlexlmException {
        super();
    }
}
