package com.plugin.sasauto.database;

/**
 * The stored user details: the Android Auto flag, "true" or "false".
 */
public class UserDetails {
    /**
     * The column is TEXT, so compare this with "true" rather than treating it as a boolean.
     */
    public String isAutoEnabled;
}
