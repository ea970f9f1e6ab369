package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** The head of an order or an invoice. */
public class DOCHeader implements Serializable {
    public String TXTP = "", DOCNO = "", ACCOUNT = "", NAME = "", ADDRESS1 = "", ADDRESS2 = "", ADDRESS3 = "", ADDRESS4 = "", POSTCODE = "";
    public String DETAILS = "", REFERENCE = "", UFIELD1 = "", STATUS = "";
    public double TOTALEXCL, TOTALINCL;
}
