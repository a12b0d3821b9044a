package org.linphone;

/**
 * Stand-in for Linphone's video call screen (not served by any registry). No camera or video here:
 * it shows the call as the in-call screen does, and hangs up the same way.
 */
public class VideoCallFragment extends InCallScreen {
}
