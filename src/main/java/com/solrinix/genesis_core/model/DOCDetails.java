package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * One line of a saved document.
 */
public class DOCDetails implements Serializable {
    public String DESCRIPTION1 = "";
    public float QTY;
    public float PRICE;
    public float LINETOTALINCL;
}
