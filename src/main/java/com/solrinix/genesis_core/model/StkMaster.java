/*
 * A stock record that JSONObjectConvert fills. Utils.TrolleyLine copies it into a trolley line
 * using either Incl/Excl or CostIncl/CostExcl, and a VATRate of 0 or less is replaced by the
 * default rate.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A stock item as the server's stock search returns it.
 */
public class StkMaster implements Serializable {
    public String StockCode = "";
    public String LinkCode = "";
    public String Barcode = "";
    public String Description1 = "";
    public String StockType = "";
    public String ScaleItem = "";
    public float Incl;
    public float Excl;
    public float CostIncl;
    public float CostExcl;
    public float VATRate;
    public float Units;
    public float MiscGP;
}
