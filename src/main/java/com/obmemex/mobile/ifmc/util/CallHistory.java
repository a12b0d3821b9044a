/*
 * Mutable value object for one call-log entry, holding the same eight values as the columns of the
 * CallHistory table created by CallHistoryDatabaseHelper. The constructor takes the values in
 * column order, and each value has a getter and a setter.
 */
package com.obmemex.mobile.ifmc.util;

import java.util.Date;

public class CallHistory {
	//tableID
	private int callHistoryID = 0;
	//is_connected
	private int connection = 0;
	//last_time
	private int duration = 0;
	//call_time
	private Date startTime = null;
	//is_incoming
	private boolean incoming = false;
	//from
	private String callerID = "";
	//to
	private String receiverID = "";
	//data_mode
	private int dataMode = 0;
	
	/**
	 * Parameters follow the table's column order: id, connection, duration, start time, incoming,
	 * caller, receiver, data mode.
	 */
	public CallHistory(int tableID, int is_connected , int last_time, Date call_time, boolean is_incoming, String from, String to, int datamode){
		this.callHistoryID = tableID;
		this.connection = is_connected;
		this.duration = last_time;
		this.startTime = call_time;
		this.incoming = is_incoming;
		this.callerID =from;
		this.receiverID = to;
		this.dataMode = datamode;
	}
	
	public int getCallHistoryID() {
		return callHistoryID;
	}

	public void setCallHistoryID(int callHistoryID) {
		this.callHistoryID = callHistoryID;
	}

	public int getConnection() {
		return connection;
	}

	public void setConnection(int connection) {
		this.connection = connection;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public String getCallerID() {
		return callerID;
	}

	public void setCallerID(String callerID) {
		this.callerID = callerID;
	}

	public String getReceiverID() {
		return receiverID;
	}

	public void setReceiverID(String receiverID) {
		this.receiverID = receiverID;
	}

	public int getDataMode() {
		return dataMode;
	}

	/**
	 * Despite its different naming, this setter writes the same dataMode field that getDataMode
	 * reads.
	 */
	public void setData_mode(int dataMode) {
		this.dataMode = dataMode;
	}

	
	/**
	 * startTime must be non-null here because toLocaleString is called on it; the date is rendered
	 * in the default locale.
	 */
	@Override
	public String toString() {
		return String.format("ID=%d, connection=%d, duration=%d, startTime=%s, incoming=%b, callerID=%s, receiverID=%s, data_mode=%d",
				callHistoryID, connection, duration, startTime.toLocaleString(), incoming, callerID, receiverID, dataMode);
	}
}
