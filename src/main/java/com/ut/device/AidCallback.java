package com.ut.device;

/**
 * Single-method interface, so a lambda can implement it where the language level allows.
 */
public interface AidCallback {
    /**
     * @param code one of the AidConstants codes
     */
    void F(int code, String aid);
}
