package com.solrinix.genesis_core.model;

/**
 * A payment taken with a document (the returns screen sends none).
 */
public class TempPayments {
    public String PayType = "";
    public float Amount;
}
