/*
 * A sales rep record whose toString joins code and name: R01 with Sales gives "R01 - Sales".
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A sales representative.
 */
public class SysSalesRep implements Serializable {
    public String RepCode = "";
    public String RepName = "";

    @Override
    public String toString() {
        return RepCode + " - " + RepName;
    }
}
