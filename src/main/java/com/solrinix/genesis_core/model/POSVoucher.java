package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A refund voucher issued with a saved document.
 */
public class POSVoucher implements Serializable {
    public String VOUCHERNO = "";
    public String DOCNO = "";
    public String ACCOUNT = "";
    public String ISSUEDATE = "";
    public float AMOUNT;
}
