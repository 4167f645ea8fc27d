package com.solrinix.genesis_core.model;

/**
 * A serial number taken with a document line (the returns screen sends none).
 */
public class TempSerials {
    public String StockCode = "";
    public String SerialNo = "";
}
