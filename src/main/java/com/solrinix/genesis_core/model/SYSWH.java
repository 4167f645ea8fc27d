/*
 * A warehouse record whose toString joins its two fields: WH 01 with Description Main shows as "01
 * - Main".
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A warehouse.
 */
public class SYSWH implements Serializable {
    public String WH = "";
    public String Description = "";

    @Override
    public String toString() {
        return WH + " - " + Description;
    }
}
