package com.obmemex.mobile.ifmc.model;

/**
 * Login answer: the profile id, user id, account role and e-mail address of the account.
 */
public class LoginInfo extends CommonXmlResult {
	private String pid;
	private String uid;
	private String role;
	private String email;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
