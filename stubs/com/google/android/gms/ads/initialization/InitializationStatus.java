/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members Main calls.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
