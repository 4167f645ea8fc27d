package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A branch of a company; its parameters are loaded into GLOBAL_SESSION.BR_Param.
 */
public class SysBranch implements Serializable {
    public String CO = "";
    public String Branch = "";
    public String Name = "";
    public String Address1 = "";
    public String Address2 = "";
    public String Telephone = "";
}
