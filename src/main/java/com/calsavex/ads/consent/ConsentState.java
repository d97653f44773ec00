/*
 * The three answers a consent question can have.
 */
package com.calsavex.ads.consent;

/**
 * A consent answer as the mediation SDK gives it.
 */
public enum ConsentState {
    YES,
    NO,
    UNKNOWN
}
