package com.solrinix.genesis_core.model;

/**
 * The connection profile kept on the device by ConnectionsActivity: where the ERP server is and
 * which database it serves.
 */
public class ConnectionProfile {
    public String ServerAddress = "";
    public String Primary_DB_NAME = "";
}
