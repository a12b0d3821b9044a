/*
 * Keeps login, account, phone, server and feature settings as text values in one private
 * preferences store. The constructor opens the store once, and every accessor then works through
 * the shared sp field. Callers read a value with a getter and write it with the matching setter.
 * When a key is absent, most getters return their own default, and these differ by key: empty
 * string, "NO", "YES", "NA", "FALSE", "active" or null. Three password getters send long stored
 * values through CryptoServices, some setters normalize their input before saving, and a pause
 * timestamp is saved and read back through one date pattern.
 */
package com.obmemex.mobile.ifmc.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmemex.mobile.ifmc.util.BaseEnc;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Wraps one private SharedPreferences file, "com.obmemex.mobile.ifmc", and stores every value as a
 * string. The key names are what is saved on the device, so renaming a key, even to correct a
 * spelling such as "IS_FIRSTIME_LOGIN", makes earlier saved values unreachable. Each setter opens
 * its own editor and commits only its own key, so two separate setter calls are two separate
 * writes.
 */
public class DataManipulate {
	/**
	 * Used only by the constructor to open the store; no accessor reads it afterwards.
	 */
	Context context;
	/**
	 * Every getter and setter reads or writes through this one handle, so a value committed by one
	 * accessor is visible to the next read through it.
	 */
	SharedPreferences sp;

	/**
	 * The context must be non-null, since its getSharedPreferences call runs here before any
	 * accessor can be used.
	 */
	public DataManipulate(Context context) {
		this.context = context;
		// MODE_PRIVATE keeps the file readable and writable only by this application.
		sp = this.context.getSharedPreferences("com.obmemex.mobile.ifmc",
				Context.MODE_PRIVATE);
	}

	/**
	 * this is for reading current login id from preference
	 * 
	 * @return the stored login id, or an empty string
	 */
	public String getLoginID() {
		// An empty result means no login id has been saved yet, so callers must treat "" as "none"
		// and not as a real id.
		return sp.getString("LOGIN_ID", "");
	}

	/**
	 * this is for writing current login id to preference
	 */
	public void setLoginID(String loginID) {
		// Each setter builds its own editor, so edits made through one call never wait for or mix
		// with another call.
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("LOGIN_ID", loginID);

		// commit writes to storage synchronously before returning, so a getter called right after
		// sees the new value; the calling thread waits for that write.
		editor.commit();
	}

	public String getPID() {
		return sp.getString("PID", "");
	}

	public void setPID(String pID) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("PID", pID);

		editor.commit();
	}

	public String getUID() {
		return sp.getString("UID", "");
	}

	public void setUID(String uID) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("UID", uID);

		editor.commit();
	}

	// values longer than 20 characters are stored encrypted
	public String getPwd() {
		// The decision rests only on length. A 21-character stored value is passed to
		// aesDecryptByMasterKey, while one of 20 characters or fewer, including the empty default,
		// is returned exactly as stored.
		if (sp.getString("PWD", "").length() > 20) {
			return CryptoServices.aesDecryptByMasterKey(sp
					.getString("PWD", ""));
		} else {
			return sp.getString("PWD", "");
		}
	}

	public void setPwd(String pwd) {
		SharedPreferences.Editor editor = sp.edit();

		// The value is stored unchanged, with no encryption here. Whether getPwd later decrypts it
		// depends only on whether it is longer than 20 characters.
		editor.putString("PWD", pwd);
		editor.commit();
	}

	public String getBwUsername() {
		return sp.getString("bwUsername", "");
	}

	public void setBwUsername(String bwUsername) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("bwUsername", bwUsername);

		editor.commit();
	}

	public String getBwPassword() {
		// Uses the same length rule as getPwd: a stored value over 20 characters comes back
		// decrypted, and a shorter one comes back as saved.
		if (sp.getString("bwPassword", "").length() > 20) {
			return CryptoServices.aesDecryptByMasterKey(sp.getString(
					"bwPassword", ""));
		} else {
			return sp.getString("bwPassword", "");
		}
	}

	public void setBwPassword(String bwPassword) {
		SharedPreferences.Editor editor = sp.edit();

		// Stored as given; getEncodedAuthXSP reads this key back through getBwPassword, so the
		// length rule also applies there.
		editor.putString("bwPassword", bwPassword);

		editor.commit();
	}

	/** whether first time login */
	public String getIsFirstTimeLogin() {
		return sp.getString("IS_FIRSTIME_LOGIN", "");
	}

	/** whether first time login */
	public void setIsFirstTimeLogin(String isFirstTimeLogin) {
		SharedPreferences.Editor editor = sp.edit();

		// The flag is kept as text, so callers must compare strings, not booleans, and must use
		// the same spelling when writing and reading.
		editor.putString("IS_FIRSTIME_LOGIN", isFirstTimeLogin);

		editor.commit();
	}

	/** first time login list */
	public String getFirstTimeLoginList() {
		return sp.getString("FIRSTIME_LOGIN_LIST", "");
	}

	/** first time login list */
	public void setFirstTimeLoginList(String firstTimeLoginList) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("FIRSTIME_LOGIN_LIST", firstTimeLoginList);

		editor.commit();
	}

	public String getIsLogin() {
		return sp.getString("IS_LOGIN", "");
	}

	public void setIsLogin(String isLogin) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("IS_LOGIN", isLogin);

		editor.commit();
	}

	public String getMobileNo() {
		return sp.getString("MOBILE_NO", "");
	}

	public void setMobileNo(String mobileNo) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("MOBILE_NO", mobileNo);

		editor.commit();
	}

	public String getMobilePwd() {
		return sp.getString("MOBILE_PWD", "");
	}

	public void setMobilePwd(String mobilePwd) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("MOBILE_PWD", mobilePwd);

		editor.commit();
	}

	/**
	 * Both keys go into one editor and one commit, so they are written together. Calling
	 * setMobileNo and then setMobilePwd would instead make two separate writes.
	 */
	public void setMobileNoAndPwd(String mobileNo, String mobilePwd) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("MOBILE_NO", mobileNo);
		editor.putString("MOBILE_PWD", mobilePwd);

		editor.commit();
	}

	public String getAllow3GClient() {
		// Defaults to "NO" when never set, unlike the key read by getAllow3GServer, which defaults
		// to "".
		return sp.getString("allow3GClient", "NO");
	}

	public void setAllow3GClient(String allow3GClient) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("allow3GClient", allow3GClient);

		editor.commit();
	}

	public String getPrivateCall() {
		return sp.getString("privateCall", "NO");
	}

	public void setPrivateCall(String privateCall) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("privateCall", privateCall);

		editor.commit();
	}

	public String getForceTunnelIn3G() {
		// The only accessor here whose default is "YES", so an unset value reads as enabled.
		return sp.getString("forceTunnelIn3G", "YES");
	}

	public void setForceTunnelIn3G(String forceTunnelIn3G) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("forceTunnelIn3G", forceTunnelIn3G);

		editor.commit();
	}

	public String getMobileCallForward() {
		return sp.getString("MOBILE_CALL_FORWARD", "");
	}

	public void setMobileCallForward(String callForward) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("MOBILE_CALL_FORWARD", callForward);

		editor.commit();
	}

	public String getIncomingInternetCallStatus() {
		// Reads "NO" until a status has been saved.
		return sp.getString("INCOMING_INTERNET_CALL_STATUS", "NO");
	}

	public void setIncomingInternetCallStatus(String callInStatus) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("INCOMING_INTERNET_CALL_STATUS", callInStatus);

		editor.commit();
	}

	public String getActivePhoneStatus() {
		return sp.getString("ACTIVE_PHONE_STATUS", "NO");
	}

	public void setActivePhoneStatus(String callInStatus) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("ACTIVE_PHONE_STATUS", callInStatus);

		editor.commit();
	}

	public String getActivePhoneNumber() {
		// Defaults to "NA" instead of "", so callers testing for an unset number must check for
		// "NA".
		return sp.getString("ACTIVE_PHONE_NUMBER", "NA");
	}

	public void setActivePhoneNumber(String callInNum) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("ACTIVE_PHONE_NUMBER", callInNum);

		editor.commit();
	}

	public String getHasCompanyLogo() {
		return sp.getString("HAS_COMPANY_LOGO", "");
	}

	public void setHasCompanyLogo(String mhasCompanyLogo) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("HAS_COMPANY_LOGO", mhasCompanyLogo);

		editor.commit();

	}

	public String getCompanyLogoFileName() {
		return sp.getString("COMPANY_LOGO_FILE_NAME", "");
	}

	public void setCompanyLogoFileName(String companyLogoFileName) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("COMPANY_LOGO_FILE_NAME", companyLogoFileName);

		editor.commit();

	}

	public String getNetworkServiceState() {
		return sp.getString("NETWORK_SERVICE_STATE", "");
	}

	public void setNetworkServiceState(String networkServiceState) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("NETWORK_SERVICE_STATE", networkServiceState);

		editor.commit();

	}

	public String getNetworkCountryIso() {
		// Returns "hk" when no value has been stored.
		return sp.getString("NETWORK_COUNTRY_ISO", "hk");
	}

	public void setNetworkCountryIso(String networkCountryIso) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("NETWORK_COUNTRY_ISO", networkCountryIso);

		editor.commit();
	}

	public String getSbcIpLbc() {
		return sp.getString("sbcIpLbc", "");
	}

	public void setSbcIpLbc(String sbcIpLbc) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("sbcIpLbc", sbcIpLbc);

		editor.commit();

	}

	public String getSbcIpG711() {
		return sp.getString("sbcIpG711", "");
	}

	public void setSbcIpG711(String sbcIpG711) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("sbcIpG711", sbcIpG711);

		editor.commit();

	}

	public String getEchoServerTest() {
		// Stored under "echoServerHostTest", a different key from the one getEchoServer uses; the
		// two values are independent.
		return sp.getString("echoServerHostTest", "NA");
	}

	public void setEchoServerTest(String ping) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("echoServerHostTest", ping);

		editor.commit();

	}

	public String getEchoServer() {
		return sp.getString("echoServerHost", "NA");
	}

	public void setEchoServer(String ping) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("echoServerHost", ping);

		editor.commit();

	}
	
	public String getValidEchoServerHost() {
    	// Defaults to "NA", like the other echo-server keys.
    	return sp.getString("validEchoServerHost","NA");
    }
    
    public void setValidEchoServerHost(String target) {
    	
    	SharedPreferences.Editor editor = sp.edit();

		editor.putString("validEchoServerHost", target);

		editor.commit();
    	
    }
	
	public String getEchoServerHost1() {
		// Host 1 and host 2 are separate keys, each defaulting to "NA" on its own.
		return sp.getString("echoServerHost1", "NA");
	}

	public void setEchoServerHost1(String host1) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("echoServerHost1", host1);

		editor.commit();

	}

	public String getEchoServerHost2() {
		return sp.getString("echoServerHost2", "NA");
	}

	public void setEchoServerHost2(String host2) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("echoServerHost2", host2);

		editor.commit();

	}

	public String getTunalServerIP1() {
		// Returns "" until an address is saved.
		return sp.getString("tunalServerIP1", "");
	}

	public void setTunalServerIP1(String tunalServerIP1) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("tunalServerIP1", tunalServerIP1);

		editor.commit();

	}

	public String getTunalServerIP2() {
		return sp.getString("tunalServerIP2", "");
	}

	public void setTunalServerIP2(String tunalServerIP2) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("tunalServerIP2", tunalServerIP2);

		editor.commit();

	}

	public String getSmsComdDest() {
		return sp.getString("smsComdDest", "");
	}

	public void setSmsComdDest(String smsComdDest) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("smsComdDest", smsComdDest);

		editor.commit();

	}

	public String getActivePhone() {
		return sp.getString("activePhone", "");
	}

	public void setActivePhone(String activePhone) {

		SharedPreferences.Editor editor = sp.edit();
		// replace a leading "0060" with "+"
		if (activePhone != null) {
			if (activePhone.startsWith("0060")) {
				// substring(4) drops the four-character prefix, and "+" takes its place; for
				// example, "00601234" is stored as "+1234". Other numbers are stored unchanged.
				activePhone = "+" + activePhone.substring(4);
			}
		}
		editor.putString("activePhone", activePhone);

		editor.commit();

	}

	public String getNetServerAddr() {
		return sp.getString("netServerAddr", "");
	}

	public void setNetServerAddr(String netServerAddr) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("netServerAddr", netServerAddr);

		editor.commit();
	}

	public String getNetEmail() {
		return sp.getString("netEmail", "");
	}

	public void setNetEmail(String roamingEmail) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("netEmail", roamingEmail);

		editor.commit();
	}

	public String getNetEmailPwd() {
		return sp.getString("netEmailPwd", "");
	}

	public void setNetEmailPwd(String roamingEmailPwd) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("netEmailPwd", roamingEmailPwd);

		editor.commit();
	}

	public String getSbcDomain() {
		return sp.getString("sbcDomain", "");
	}

	public void setSbcDomain(String sbcDomain) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("sbcDomain", sbcDomain);

		editor.commit();
	}

	public String getSipNumber() {
		return sp.getString("sipNumber", "");
	}

	public void setSipNumber(String sipNumber) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("sipNumber", sipNumber);

		editor.commit();
	}

	public String getSipAuthUser() {
		return sp.getString("sipAuthUser", "");
	}

	public void setSipAuthUser(String sipAuthUser) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("sipAuthUser", sipAuthUser);

		editor.commit();
	}

	public String getSipPwd() {
		// Uses the same length rule as getPwd: more than 20 stored characters are decrypted, and
		// anything shorter, including the empty default, is returned as is.
		return sp.getString("sipPwd", "").length()>20 ? 
				(CryptoServices.aesDecryptByMasterKey(sp.getString("sipPwd", ""))) 
				: sp.getString("sipPwd", "");
	}

	public void setSipPwd(String sipPwd) {

		SharedPreferences.Editor editor = sp.edit();

		// Stored without encryption, so getSipPwd decides on length alone whether to decrypt.
		editor.putString("sipPwd", sipPwd);

		editor.commit();
	}

	public String getSipPort() {
		return sp.getString("sipPort", "");
	}

	public void setSipPort(String sipPort) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("sipPort", sipPort);

		editor.commit();
	}

	public String getAllowBypass() {
		return sp.getString("allowBypass", "");
	}

	public void setAllowBypass(String allowBypass) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("allowBypass", allowBypass);

		editor.commit();
	}

	public String getCompanyLogoUrl() {
		return sp.getString("companyLogoUrl", "");
	}

	public void setCompanyLogoUrl(String companyLogoUrl) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("companyLogoUrl", companyLogoUrl);

		editor.commit();
	}

	public String getSavedCompanyLogoUrl() {
		return sp.getString("savedCompanyLogoUrl", "");
	}

	public void setSavedCompanyLogoUrl(String savedCompanyLogoUrl) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("savedCompanyLogoUrl", savedCompanyLogoUrl);

		editor.commit();
	}

	public String getSavedCompanyLogoDate() {
		return sp.getString("savedCompanyLogoDate", "");
	}

	public void setSavedCompanyLogoDate(String savedCompanyLogoDate) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("savedCompanyLogoDate", savedCompanyLogoDate);

		editor.commit();
	}

	public String getNeedDownloadLogo() {
		// Defaults to "FALSE", so a missing flag reads as no download needed.
		return sp.getString("needDownloadLogo", "FALSE");
	}

	public void setNeedDownloadLogo(String needDownloadLogo) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("needDownloadLogo", needDownloadLogo);

		editor.commit();
	}

	public String getName() {
		return sp.getString("name", "");
	}

	public void setName(String name) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("name", name);

		editor.commit();
	}

	public String getConference() {
		return sp.getString("conference", "");
	}

	public void setConference(String conference) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("conference", conference);

		editor.commit();
	}

	public String getInboundOutbound() {
		return sp.getString("inboundOutbound", "");
	}

	public void setInboundOutbound(String inboundOutbound) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("inboundOutbound", inboundOutbound);

		editor.commit();
	}

	public String getSoftphone() {
		return sp.getString("softphone", "");
	}

	public void setSoftphone(String softphone) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("softphone", softphone);

		editor.commit();
	}

	public String getRecording() {
		return sp.getString("recording", "");
	}

	public void setRecording(String recording) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("recording", recording);

		editor.commit();
	}

	public String getHaveVM() {
		return sp.getString("haveVM", "");
	}

	public void setHaveVM(String haveVM) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("haveVM", haveVM);

		editor.commit();
	}

	public String getClickToCall() {
		return sp.getString("clickToCall", "");
	}

	public void setClickToCall(String clickToCall) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("clickToCall", clickToCall);

		editor.commit();
	}

	public String getAllow3GServer() {
		// The key is "allow3G", not the method's name, and is separate from "allow3GClient" and
		// "allow3GVoip".
		return sp.getString("allow3G", "");
	}

	public void setAllow3GServer(String allow3G) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("allow3G", allow3G);

		editor.commit();
	}

	public String getAllow3GVoip() {
		return sp.getString("allow3GVoip", "");
	}

	public void setAllow3GVoip(String allow3GVoip) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("allow3GVoip", allow3GVoip);

		editor.commit();
	}

	/**
	 * set last active phone number
	 */
	public void setLastActiveNumber(String lastActiveNumber) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("lastActiveNumber", lastActiveNumber);

		editor.commit();

	}

	/**
	 * get last active phone number
	 * 
	 * @return the stored number, or an empty string
	 */
	public String getLastActiveNumber() {
		// Returns "" when no number has been saved.
		return sp.getString("lastActiveNumber", "");

	}

	public String getFixedNumber() {
		return sp.getString("fixedNumber", "");
	}

	public String getIddPrefix() {
		return sp.getString("iddPrefix", "");
	}

	public String getBlockingPrefix() {
		return sp.getString("blockingPrefix", "");
	}

	public String getSmsGatewayDest() {
		// Constants.release chooses the branch, and the fallback number is used only when the key
		// was never written.
		if (Constants.release) {
			return sp.getString("smsGatewayDest", "+85255501234");
		} else {
			return sp.getString("smsGatewayDest", "+85255501234");
		}
	}

	public void setLastRegLocation(String lastRegLocation) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("lastRegLocation", lastRegLocation);

		editor.commit();

	}

	public String getLastRegLocation() {
		// Returns "HK" when no location has been recorded.
		return sp.getString("lastRegLocation", "HK");

	}

	public void setAppVerAndroid(String ver) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("appVerAndroid", ver);

		editor.commit();

	}

	public String getAppVerAndroid() {
		// Returns "1.0.0" until a version string has been saved.
		return sp.getString("appVerAndroid", "1.0.0");

	}

	/** set devicePin to perference */
	public void setDevicePin(String devicePin) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("devicePin", devicePin);

		editor.commit();

	}

	/** get devicePin from perference */
	public String getDevicePin() {
		// Unlike most getters, this returns null for an unset PIN, which lets callers tell "never
		// set" apart from an empty string; callers must null-check the result.
		return sp.getString("devicePin", null);

	}

	/** set last login Time to perference */
	public void setLastLoginTime(String lastLoginTime) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("lastLoginTime", lastLoginTime);

		editor.commit();

	}

	/** get last login Time from perference */
	public String getLastLoginTime() {
		// Null means no login time was ever stored.
		return sp.getString("lastLoginTime", null);

	}

	/** set update prompt date to preference */
	public void setUpdatePromptDate(String date) {

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("updatePromptDate", date);

		editor.commit();

	}

	/** get update prompt date from preference */
	public String getUpdatePromptDate() {
		// Null when never set, so callers must handle null before comparing dates.
		return sp.getString("updatePromptDate", null);

	}

	/** set Whitelist to perference */
	public void setIddWhiteList(String list) {

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("iddWhiteList", list);
		editor.commit();

	}

	/** get Whitelist from perference */
	public String getIddWhiteList() {
		// Returns "" when no list is stored.
		return sp.getString("iddWhiteList", "");

	}

	/** set have vm notification to perference */
	public void setHaveVMNoti(String notiStatus) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("haveVMNoti", notiStatus);
		editor.commit();

	}

	/** get have vm notification from perference */
	public String getHaveVMNoti() {
		// Defaults to "FALSE".
		return sp.getString("haveVMNoti", "FALSE");

	}

	/** set have fax notification to perference */
	public void setHaveFaxNoti(String notiStatus) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("haveFaxNoti", notiStatus);
		editor.commit();

	}

	/** get have fax notification from perference */
	public String getHaveFaxNoti() {
		return sp.getString("haveFaxNoti", "FALSE");
	}

	/** set account role to perference */
	public void setAccountRole(String Role) {

		SharedPreferences.Editor editor = sp.edit();

		// A null role is saved as "", so the key is written rather than removed; reads through
		// getAccountRole or getHaveSmartlineRole return "" either way.
		if (Role == null) {
			editor.putString("accountRole", "");
		} else {
			editor.putString("accountRole", Role);
		}

		editor.commit();

	}

	/** get account role from perference */
	public String getAccountRole() {
		return sp.getString("accountRole", "");
	}

	/** set feature group to perference */
	public void setFeatureGroup(String group) {

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("featureGroup", group);
		editor.commit();
	}

	/** get feature group from perference */
	public String getFeatureGroup() {
		return sp.getString("featureGroup", "");
	}

	/** set business category to perference */
	public void setBizCategory(String bizCategory) {

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("bizCategory", bizCategory);
		editor.commit();
	}

	/** get business category from perference */
	public String getBizCategory() {
		return sp.getString("bizCategory", "");
	}

	/** IsHaveSmartlineRole */
	public String getHaveSmartlineRole() {
		// Reads the key directly with the same "" default as getAccountRole, so an unset role
		// gives "FALSE".
		String accountRole = sp.getString("accountRole", "");

		boolean isContained = false;
		if (!Constants.release) {
			Log.d("IFMC", "Account Role: " + accountRole);
		}

		// Roles are matched exactly and case-sensitively, with no trimming. For example,
		// "admin,sl_user" yields TRUE, but "admin, sl_user" yields FALSE because the second
		// element is " sl_user" with a leading space.
		if (accountRole.contains(",")) {
			String[] roleArray = accountRole.split(",");
			for (String role : roleArray) {
				if (role.equals("sl_user")) {
					isContained = true;
					if (!Constants.release) {
						Log.d("IFMC", role + " - Role is sl_user, return TRUE");
					}
					// Stopping at the first match keeps later non-matching roles from resetting
					// isContained to false.
					break;
				} else {
					// Only roles met before a match reach this branch, so the flag stays false
					// until "sl_user" appears.
					isContained = false;
					if (!Constants.release) {
						Log.d("IFMC", role
								+ " - Role is not sl_user, return FALSE");
					}
				}
			}
		} else {
			// With no comma, the whole stored string must equal "sl_user"; an empty role gives
			// false.
			if (accountRole.equals("sl_user")) {
				isContained = true;
			} else {
				isContained = false;
			}
		}

		// Returns the text "TRUE" or "FALSE", not a boolean, in the same style as the other flags.
		return isContained ? "TRUE" : "FALSE";
	}

	/** get Current Mode */
	public String getCurrentMode() {
		// Returns "MODE_NONE" when no mode has been selected.
		return sp.getString("modeOfSelection", "MODE_NONE");
	}

	/** set Current Mode */
	public void setCurrentMode(String CurrentMode) {

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("modeOfSelection", CurrentMode);
		editor.commit();
	}

	public void setOnPauseTime() {

		// Takes the current moment from the device clock in the default time zone.
		Date toSetTime = Calendar.getInstance().getTime();

		// The pattern keeps milliseconds and must stay identical to the one in getOnPauseTime, or
		// the saved text can no longer be parsed back.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		String dateToSaveStr = sdf.format(toSetTime);

		if (!Constants.release) {
			Log.d("IFMC", "setOnPauseTime.toGMTString() = " + dateToSaveStr);
		}

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("onPauseTime", dateToSaveStr);
		editor.commit();

	}

	public Date getOnPauseTime() {
		// With a null default, an absent key returns null at once and no parse is attempted.
		String savedDateStr = sp.getString("onPauseTime", null);
		if (savedDateStr == null) {
			return null;
		}

		// This pattern must match the one setOnPauseTime writes with. If either pattern changes
		// alone, parsing fails and this method returns null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date savedDate;
		try {
			savedDate = sdf.parse(savedDateStr);
		} catch (ParseException e) {
			// Unparseable text is treated like a missing value and returns null, so callers see
			// one "no pause time" case.
			return null;
		}

		if (!Constants.release) {
			Log.d("IFMC", "getOnPauseTime = " + sdf.format(savedDate));
		}

		return savedDate;
	}

	public void setNeedForceLogout(String needForceLogout) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("needForceLogout", needForceLogout);

		editor.commit();
	}

	public String getNeedForceLogout() {
		return sp.getString("needForceLogout", "FALSE");
	}

	public void setNeedForceChangeDevicePin(String needForceChangeDevicePin) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("needForceChangeDevicePin", needForceChangeDevicePin);

		editor.commit();
	}

	public String getNeedForceChangeDevicePin() {
		return sp.getString("needForceChangeDevicePin", "FALSE");
	}

	public void setEmailDevicePin(String emailDevicePin) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("emailDevicePin", emailDevicePin);

		editor.commit();
	}

	public String getEmailDevicePin() {
		// Defaults to "---" instead of "".
		return sp.getString("emailDevicePin", "---");
	}

	/** Base64 of "username@domain:password" */
	public String getEncodedAuthXSP() {
		return BaseEnc.getBASE64(getBwUsername() + "@corp.example" + ":"
				+ getBwPassword());
	}

	/** stores "TRUE" for "active", otherwise "FALSE" */
	public void setIdapEnableCallForward(String active) {
		// The match ignores case: "Active" is stored as "TRUE", while null, "inactive" or any
		// other text is stored as "FALSE".
		if (active != null && active.equalsIgnoreCase("active")) {
			active = "TRUE";
		} else {
			active = "FALSE";
		}

		SharedPreferences.Editor editor = sp.edit();

		editor.putString("idapEnableCallForward", active);

		editor.commit();
	}

	public String getIdapEnableCallForward() {
		String active = sp.getString("idapEnableCallForward", "FALSE");
		// This also handles raw values the setter never writes. A stored "active" reads as "TRUE",
		// while "disactive" or "" reads as "FALSE"; any other value, such as the setter's "TRUE"
		// or "FALSE", is returned unchanged.
		if (active.equalsIgnoreCase("active")) {
			active = "TRUE";
		} else if (active.equalsIgnoreCase("disactive") || active.equals("")) {
			active = "FALSE";
		}
		return active;
	}

	public void setVmLastUseForwardEmail(String vmLastUseForwardEmail) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("vmLastUseForwardEmail", vmLastUseForwardEmail);

		editor.commit();
	}

	public String getVmLastUseForwardEmail() {
		return sp.getString("vmLastUseForwardEmail", "");
	}
	
	public String getIddStatus(){
		// Defaults to "active" when no status has been saved.
		return sp.getString("iddstatus", "active"); 
	}
	
	public void setIddStatus(String iddstatus) {
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString("iddstatus", iddstatus);

		editor.commit();
	}
	
	public String getStatus(){
		// Also defaults to "active". It uses the key "status", which is separate from "iddstatus".
		return sp.getString("status", "active"); 
	}
	
	public void setStatus(String status) {
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString("status", status);

		editor.commit();
	}
}
