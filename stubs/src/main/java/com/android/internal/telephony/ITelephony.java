/*
 * Stand-in for the hidden telephony interface as older apps shipped their own copy of it:
 * android-all 15's ITelephony has no endCall(). Holds only the call the app makes; the
 * platform's TelephonyManager.getITelephony() hands out the implementation.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
