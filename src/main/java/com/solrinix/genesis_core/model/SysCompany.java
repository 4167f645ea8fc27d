package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A company; its parameters are loaded into GLOBAL_SESSION.CO_Param.
 */
public class SysCompany implements Serializable {
    public String CO = "";
    public String Name = "";
    public String VATNo = "";
}
