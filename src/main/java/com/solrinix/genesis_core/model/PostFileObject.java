package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A file sent to the server, with the trip log it belongs to. */
public class PostFileObject implements Serializable {
    public String CO = "", BRANCH = "", SHEETNO = "", TXTP = "", DOCNO = "", LOGDATE = "", LOGTIME = "", ACTION = "";
    public int DISPATCHNO;
    public String FileName = "", FileType = "";
    public byte[] FileData;
}
