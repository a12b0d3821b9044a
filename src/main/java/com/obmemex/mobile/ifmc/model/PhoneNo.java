package com.obmemex.mobile.ifmc.model;

/**
 * A saved phone number: its row id, the number and the user's description of it.
 */
public class PhoneNo {
	private int id;
	private String phoneNumber;
	private String description;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
