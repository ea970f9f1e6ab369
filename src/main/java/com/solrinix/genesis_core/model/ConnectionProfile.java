package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** The saved connection profile: which server, database, client, company and branch the app works on. */
public class ConnectionProfile implements Serializable {
    public String ServerURL = "", Primary_DB_NAME = "", ClientCode = "", Company = "", Branch = "";
}
