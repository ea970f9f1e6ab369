/*
 * Dispatch note head as Gson builds it from the DispatchNotes reply; its string fields default to
 * empty.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** The head of a dispatch note. */
public class DEBDISPHDR implements Serializable {
    public int DISPATCHNO;
    public String TXTP = "", DOCNO = "", ACCOUNT = "", NAME = "", ADDRESS1 = "", ADDRESS2 = "", ADDRESS3 = "", ADDRESS4 = "", POSTCODE = "";
    public String WHNAME = "", NOTES = "", STATUS = "";
}
