package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A line of an order or an invoice. */
public class DOCDetails implements Serializable {
    public String TXTP = "", DOCNO = "", STOCKCODE = "", LINKCODE = "", DESCRIPTION1 = "";
    public double QUANTITY, WEIGHT;
}
