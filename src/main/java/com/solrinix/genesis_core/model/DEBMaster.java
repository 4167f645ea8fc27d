package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A debtor (customer account) as the ERP server keeps it. Status: O open, C closed, I inactive, H on hold.
 */
public class DEBMaster implements Serializable {
    public String Account = "";
    public String Name = "";
    public String Contact = "";
    public String Email = "";
    public String CellPhone = "";
    public String Telephone = "";
    public String Telephone2 = "";
    public String BusAddress1 = "";
    public String BusAddress2 = "";
    public String BusAddress3 = "";
    public String BusAddress4 = "";
    public String BusPostCode = "";
    public String Status = "";
    public String VATIndicator = "";
    public String PriceCode = "";
}
