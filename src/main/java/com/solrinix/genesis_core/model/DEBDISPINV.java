package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** An invoice of a dispatch note. */
public class DEBDISPINV implements Serializable {
    public int DISPATCHNO;
    public String TXTP = "", DOCNO = "", ACCOUNT = "", NAME = "";
}
