package com.obmemex.mobile.ifmc.service;

/**
 * The SIP carrier's login answer: result, session and the SIP account to register with.
 */
public class LoginResponse {
	public String resultcode;
	public String message;
	public String session_id;
	public String sip_number;
	public String pwd;
	public String sip_domain;
	public String sip_server;
	public String sip_port;
	public String sip_server_ilbc;
	public String sip_port_ilbc;
	public String tunnel_host_1;
	public String tunnel_host_2;
	public String tunnel_port;
	public boolean tunnel_enable;
}
