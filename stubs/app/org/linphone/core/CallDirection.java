package org.linphone.core;

/** Stand-in for Linphone's CallDirection (org.linphone.core, not served by any registry). */
public enum CallDirection {
	Incoming, Outgoing
}
