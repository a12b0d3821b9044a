package com.obmemex.mobile.ifmc.model;

/**
 * The result every platform API call returns: the server's result code and message. When the
 * server can't be reached or its answer can't be read, the code and message still say so and
 * the connect-server-failed flag is set.
 */
public class CommonXmlResult {
	public static final String CODE_CONNECT_SERVER_FAILED = "-1";

	private String resultCode;
	private String message;
	private boolean connectServerFailedFlag;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isConnectServerFailedFlag() {
		return connectServerFailedFlag;
	}

	public void setConnectServerFailedFlag(boolean connectServerFailedFlag) {
		this.connectServerFailedFlag = connectServerFailedFlag;
	}
}
