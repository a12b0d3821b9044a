package org.linphone;

/**
 * Stand-in for Linphone's OutgoingCallReceiver (not served by any registry); the app uses only its
 * TAG, the marker it appends to a number it hands back to the phone's own dialer.
 */
public class OutgoingCallReceiver {
	public static final String TAG = ";linphone-outgoing";
}
