package com.obmemex.mobile.ifmc;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts to show for the SIP carrier's result codes, per category ("login", "callforward"), in
 * place of the server's own message.
 */
public class ServerMessageController {
	private final Map<String, String> messages = new HashMap<String, String>();

	public ServerMessageController(Map<String, String> messagesByCategoryAndCode) {
		messages.putAll(messagesByCategoryAndCode);
	}

	/** Returns the text kept under "category.resultCode", or null when there is none. */
	public String obtainMessage(String category, String resultCode) {
		return messages.get(category + "." + resultCode);
	}
}
