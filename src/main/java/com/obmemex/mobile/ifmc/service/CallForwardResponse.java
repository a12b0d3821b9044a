package com.obmemex.mobile.ifmc.service;

/**
 * The SIP carrier's answer to a call forwarding change: result, the forwarding status ("A" active,
 * "I" inactive) and the number calls are forwarded to.
 */
public class CallForwardResponse {
	public String resultCode;
	public String message;
	public String fw_status;
	public String fw_number;
}
