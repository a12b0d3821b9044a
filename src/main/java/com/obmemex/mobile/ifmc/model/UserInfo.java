/*
 * Extends CommonXmlResult with twenty-one string fields, each with a getter and a setter that
 * store and return the value exactly as passed. No accessor checks, converts or combines values,
 * so values such as allowbypass or mustchange reach callers as raw strings to interpret. Every
 * field starts as null until its setter runs. Accessor names keep the field spelling, underscores
 * included, as in getBw_username and getCnd_0060.
 */
package com.obmemex.mobile.ifmc.model;

public class UserInfo extends CommonXmlResult {
	private String uid;
	private String cn;
	private String sn;
	private String userpassword;
	private String bw_username;
	private String bw_password;
	private String sip_phonenumber;
	private String sip_authusername;
	private String fixednumber;
	private String secrecconf;
	private String actprofile;
	private String pccw_mobileremocfpw;
	private String cnd_0060;
	private String companydn;
	private String companylogourl;
	private String allowbypass;
	private String mustchange;
	private String status;
	private String netemailusername;
	private String netemailpw;
	private String featuregroup;
	
	/**
	 * Returns null if setUid was never called.
	 */
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getUserpassword() {
		return userpassword;
	}

	/**
	 * Stores the value as given; no hashing or encoding is applied in this class.
	 */
	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}

	public String getBw_username() {
		return bw_username;
	}

	public void setBw_username(String bw_username) {
		this.bw_username = bw_username;
	}

	public String getBw_password() {
		return bw_password;
	}

	public void setBw_password(String bw_password) {
		this.bw_password = bw_password;
	}

	public String getSip_phonenumber() {
		return sip_phonenumber;
	}

	/**
	 * Independent of fixednumber; setting one never changes the other.
	 */
	public void setSip_phonenumber(String sip_phonenumber) {
		this.sip_phonenumber = sip_phonenumber;
	}

	public String getSip_authusername() {
		return sip_authusername;
	}

	public void setSip_authusername(String sip_authusername) {
		this.sip_authusername = sip_authusername;
	}

	public String getFixednumber() {
		return fixednumber;
	}

	public void setFixednumber(String fixednumber) {
		this.fixednumber = fixednumber;
	}

	public String getSecrecconf() {
		return secrecconf;
	}

	public void setSecrecconf(String secrecconf) {
		this.secrecconf = secrecconf;
	}

	public String getActprofile() {
		return actprofile;
	}

	public void setActprofile(String actprofile) {
		this.actprofile = actprofile;
	}

	public String getPccw_mobileremocfpw() {
		return pccw_mobileremocfpw;
	}

	public void setPccw_mobileremocfpw(String pccw_mobileremocfpw) {
		this.pccw_mobileremocfpw = pccw_mobileremocfpw;
	}

	public String getCnd_0060() {
		return cnd_0060;
	}

	public void setCnd_0060(String cnd_0060) {
		this.cnd_0060 = cnd_0060;
	}

	public String getCompanydn() {
		return companydn;
	}

	public void setCompanydn(String companydn) {
		this.companydn = companydn;
	}

	public String getCompanylogourl() {
		return companylogourl;
	}

	public void setCompanylogourl(String companylogourl) {
		this.companylogourl = companylogourl;
	}

	/**
	 * Returns the raw string; no boolean parsing happens here.
	 */
	public String getAllowbypass() {
		return allowbypass;
	}

	/**
	 * Stores the value unchanged; an empty string and null remain distinct.
	 */
	public void setAllowbypass(String allowbypass) {
		this.allowbypass = allowbypass;
	}
	
	public String getMustchange() {
		return mustchange;
	}

	public void setMustchange(String mustchange) {
		this.mustchange = mustchange;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Overwrites any earlier value without comparison; passing null clears it.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getNetemailusername() {
		return netemailusername;
	}

	public void setNetemailusername(String netemailusername) {
		this.netemailusername = netemailusername;
	}

	public String getNetemailpw() {
		return netemailpw;
	}

	public void setNetemailpw(String netemailpw) {
		this.netemailpw = netemailpw;
	}

	public String getFeaturegroup() {
		return featuregroup;
	}

	/**
	 * Like every other setter here, it accepts null and empty strings unchanged.
	 */
	public void setFeaturegroup(String featuregroup) {
		this.featuregroup = featuregroup;
	}
	
}
