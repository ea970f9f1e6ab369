package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A line of a dispatch note. */
public class DEBDISPDET implements Serializable {
    public int DISPATCHNO;
    public String STOCKCODE = "", LINKCODE = "", DESCRIPTION1 = "";
    public double QUANTITY, WEIGHT;
}
