package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A saved document's header, as the server numbers it and the local DB keeps it.
 */
public class DOCHeader implements Serializable {
    public String TXTP = "";
    public String DOCNO = "";
    public String CO = "";
    public String BRANCH = "";
    public String ACCOUNT = "";
    public String NAME = "";
    public String REFERENCE = "";
    public String TILLNO = "";
    public String WH = "";
    public String REPCODE = "";
    public String TRANDATE = "";
    public String TRANTIME = "";
    public String UFIELD4 = "";
    public float TOTALEXCL;
    public float TOTALVAT;
    public float TOTALINCL;
}
