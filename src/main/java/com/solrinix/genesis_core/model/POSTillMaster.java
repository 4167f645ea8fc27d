/*
 * A till record that JSONObjectConvert fills from the TILLNO and TILLNAME keys.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A point-of-sale till.
 */
public class POSTillMaster implements Serializable {
    public String TILLNO = "";
    public String TILLNAME = "";
}
