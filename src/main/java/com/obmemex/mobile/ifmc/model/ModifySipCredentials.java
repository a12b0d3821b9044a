/*
 * Adds four independent string fields to CommonXmlResult. Each has a getter and setter that store
 * and return the value unchanged, with no validation, trimming or null check.
 */
package com.obmemex.mobile.ifmc.model;

public class ModifySipCredentials extends CommonXmlResult {

	/**
	 * Each field stays null until its setter runs and keeps its value until overwritten.
	 */
	private String sipPwd;
	private String sipAuthUsr;
	private String sipPhoneNum;
	private String sbcDomain;

	public String getSipPwd() {
		return sipPwd;
	}

	public void setSipPwd(String sipPwd) {
		this.sipPwd = sipPwd;
	}

	public String getSipAuthUsr() {
		return sipAuthUsr;
	}

	public void setSipAuthUsr(String sipAuthUsr) {
		this.sipAuthUsr = sipAuthUsr;
	}

	public String getSipPhoneNum() {
		return sipPhoneNum;
	}

	public void setSipPhoneNum(String sipPhoneNum) {
		this.sipPhoneNum = sipPhoneNum;
	}

	public String getSbcDomain() {
		return sbcDomain;
	}

	public void setSbcDomain(String sbcDomain) {
		this.sbcDomain = sbcDomain;
	}
}
