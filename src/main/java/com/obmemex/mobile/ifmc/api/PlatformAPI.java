/*
 * Wraps each platform operation in one static call that builds a string-to-string parameter map,
 * makes an empty result model and the matching XML content handler around it, and passes both with
 * an endpoint URL and a credential pair to HttpAndHttpsUtils.sendRequestAndProcessXmlResult. Each
 * method returns that same model object after the call returns, so the caller sees whatever the
 * handler wrote into it while the response was processed. The class has no fields and each call
 * creates its own HttpAndHttpsUtils, so nothing is shared between calls and they need no set
 * order. Nearly every request adds a fixed serviceName value; ForgetPassword is the one method
 * that omits it and sends no credentials.
 */
package com.obmemex.mobile.ifmc.api;

import android.util.Log;

import com.obmemex.mobile.ifmc.model.ActiveOrDeactiveResult;
import com.obmemex.mobile.ifmc.model.BizCatInfo;
import com.obmemex.mobile.ifmc.model.CommonXmlResult;
import com.obmemex.mobile.ifmc.model.ConferenceInfo;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.model.ModifySipCredentials;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.HttpAndHttpsUtils;
import com.obmemex.mobile.ifmc.xml.ActiveOrDeactiveXMLContentHandler;
import com.obmemex.mobile.ifmc.xml.BizCatXMLContentHandler;
import com.obmemex.mobile.ifmc.xml.CommonXMLContentHandler;
import com.obmemex.mobile.ifmc.xml.ConferenceXMLContentHandler;
import com.obmemex.mobile.ifmc.xml.LoginXMLContentHandler;
import com.obmemex.mobile.ifmc.xml.ModifySipCredentialsXMLContentHandler;
import com.obmemex.mobile.ifmc.xml.UserProfileXMLContentHandler;

import java.util.HashMap;

/**
 * Use this class as the entry point to access IFMC platform APIs
 */
public class PlatformAPI {

	// API entry point for Auto login
	public static LoginInfo autoLoginWithDevicePin(String loginID, String pw, String devicePIN) {
		// Keys are case-sensitive strings. The login calls send the ID under "loginID", while the
		// later operations send "profileID" and "userID", so a key copied between methods must be
		// renamed to match the target call.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("loginID", loginID);
		parameters.put("pw", pw);
		// A null device PIN becomes the four-letter text "NULL" rather than a null value. For
		// example, autoLoginWithDevicePin("u1", "p1", null) sends devicePIN=NULL. Only the two
		// login methods do this; the other methods put devicePIN into the map unchanged, null
		// included.
		if (null == devicePIN) {
			parameters.put("devicePIN", "NULL");
		} else {
			parameters.put("devicePIN", devicePIN);
		}
		// The literal "auto" is all that separates this request from the manual login; both post
		// to URL_LOGIN and use the same handler and result type.
		parameters.put("loginType", "auto");
		parameters.put("serviceName", "commsave");
		// The empty model is handed to the handler before the request is sent, and this same
		// reference is returned, so the result is filled in place and never replaced with a new
		// object.
		LoginInfo loginInfoResponse = new LoginInfo();
		LoginXMLContentHandler xmlHandler = new LoginXMLContentHandler(loginInfoResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// The login ID and password appear twice: once in the parameter map and once as the
		// separate credential arguments of the request helper.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_LOGIN, loginID, pw, xmlHandler);
		return loginInfoResponse;
	}

	// API entry point for Manual login
	public static LoginInfo manualLoginWithDevicePin(String loginID, String pw, String devicePIN, String model, String os, String IMEI) {
		// Unlike the auto login, the manual login also sends device model, OS and IMEI. These
		// three values are put in as given, with no null substitution.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("loginID", loginID);
		parameters.put("pw", pw);
		if (null == devicePIN) {
			parameters.put("devicePIN", "NULL");
		} else {
			parameters.put("devicePIN", devicePIN);
		}
		// "manu" marks the manual login type. The same abbreviation is used as the "type" value in
		// manualRetrieveUserProfileWithDevicePin.
		parameters.put("loginType", "manu");
		parameters.put("model", model);
		parameters.put("os", os);
		parameters.put("IMEI", IMEI);
		parameters.put("serviceName", "commsave");

		// Debug lines are written only when Constants.release is false. The password is left out
		// of this line, but the device PIN and IMEI are included as passed, with null printed as
		// the text "null" by StringBuilder.
		if(!Constants.release){
			Log.d("IFMC", new StringBuilder().append("Using API - manualLoginWithDevicePin ").append("- loginID: ").append(loginID).append(", devicePIN: ").append(devicePIN).append(", model: ").append(model).append(", os: ").append(os).append(", IMEI: ").append(IMEI).toString());
		}
		LoginInfo loginInfoResponse = new LoginInfo();
		LoginXMLContentHandler xmlHandler = new LoginXMLContentHandler(loginInfoResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// The map is built but not read again after this call, so adding keys after the request
		// has no effect on it.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_LOGIN, loginID, pw, xmlHandler);
		return loginInfoResponse;
	}
	
	// API entry point for Activation/Deactivation
	public static ActiveOrDeactiveResult actPhoneWithDevicePin(String userProfileID, String userID, String pw, String mbNumber,
			String mbPIN, String cfMethod, String apNumber, String apAction, String devicePIN) {
		// The caller's userProfileID is sent under the shorter key "profileID". All of the
		// caller's values go in unchanged, so a null argument is stored as a null map value.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", userProfileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("mbNumber", mbNumber);
		parameters.put("mbPIN", mbPIN);
		parameters.put("cfMethod", cfMethod);
		parameters.put("apNumber", apNumber);
		parameters.put("apAction", apAction);
		// The device PIN is not swapped for "NULL" here as it is in the login calls, so a null PIN
		// stays null in the map.
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", new StringBuilder().append("Using API - actPhoneWithDevicePin ").append("- cfMethod: ").append(cfMethod).append(", apAction: ").append(apAction).toString());
		}
		// Activation and deactivation share one endpoint and one result type. Which one happens
		// depends only on the cfMethod and apAction values passed through, which are also the only
		// fields logged.
		ActiveOrDeactiveResult activeOrDeactiveResult = new ActiveOrDeactiveResult();
		ActiveOrDeactiveXMLContentHandler xmlHandler = new ActiveOrDeactiveXMLContentHandler(activeOrDeactiveResult);

		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// userID and pw serve as the credential pair for this request, the same pair already in
		// the map under "userID" and "pw".
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_ACTIVE_DEACTIVE_PROFILE, userID, pw, xmlHandler);
		return activeOrDeactiveResult;
	}
	
	// API entry point for Retrieve user profile (Type: Manual)
	public static UserProfile manualRetrieveUserProfileWithDevicePin(String userProfileID, String userID, String pw, String devicePIN) {
		// Builds the same keys as autoRetrieveUserProfileWithDevicePin; the two differ only in the
		// "type" value.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", userProfileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		// "manu" here against "auto" in the sibling method is the only difference between the two
		// profile retrieval requests; both hit URL_RETRIEVE_USER_PROFILE.
		parameters.put("type", "manu");
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - manualRetrieveUserProfileWithDevicePin");
		}
		// A fresh UserProfile is built on every call, so profiles from earlier calls are never
		// updated by a later one.
		UserProfile userProfileResponse = new UserProfile();
		UserProfileXMLContentHandler xmlHandler = new UserProfileXMLContentHandler(userProfileResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_RETRIEVE_USER_PROFILE, userID, pw, xmlHandler);
		return userProfileResponse;
	}
	
	// API entry point for Retrieve user profile (Type: Auto)
	public static UserProfile autoRetrieveUserProfileWithDevicePin(String userProfileID, String userID, String pw, String devicePIN) {
		// Mirrors the manual retrieval exactly except for the type value; a change to one key list
		// probably belongs in both methods to keep them matched.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", userProfileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		// "auto" selects the automatic retrieval type; no other field differs from the manual
		// request.
		parameters.put("type", "auto");
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - autoRetrieveUserProfileWithDevicePin");
		}
		UserProfile userProfileResponse = new UserProfile();
		UserProfileXMLContentHandler xmlHandler = new UserProfileXMLContentHandler(userProfileResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_RETRIEVE_USER_PROFILE, userID, pw, xmlHandler);
		return userProfileResponse;
	}
	
	// API entry point for Change user password
	public static CommonXmlResult changeUserPasswordWithDevicePin(String userProfileID, String userID, String oldPassword, String newPassword, String devicePIN) {
		// The old and new passwords go out as two separate keys. No "pw" key is sent, unlike the
		// other authenticated calls.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", userProfileID);
		parameters.put("userID", userID);
		// No check is made that the two passwords differ or are non-null; they are forwarded as
		// given.
		parameters.put("oldPassword", oldPassword);
		parameters.put("newPassword", newPassword);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - changeUserPasswordWithDevicePin");
		}
		CommonXmlResult changePasswordResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(changePasswordResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// The old password, not the new one, is the credential for this request, because the
		// change is made under the password that is still current.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CHANGE_USER_PASSWORD, userID, oldPassword, xmlHandler);
		return changePasswordResultResponse;
	}
	
	// API entry point for CTC
	public static CommonXmlResult clickToCallWithDevicePin(String clickToCallProfileID, String clickToCallUserID, String clickToCallPW,
			String clickToCallSourceNumber, String clickToCallDestinationNumber, String devicePIN) {
		// The click-to-call arguments map onto the shared key names. For example,
		// clickToCallProfileID goes out as "profileID" and clickToCallPW as "pw".
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", clickToCallProfileID);
		parameters.put("userID", clickToCallUserID);
		parameters.put("pw", clickToCallPW);
		parameters.put("sourceNumber", clickToCallSourceNumber);
		parameters.put("destinationNumber", clickToCallDestinationNumber);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - clickToCallWithDevicePin");
		}
		CommonXmlResult clickToCallResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(clickToCallResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// The click-to-call user ID and password, not a separate login pair, are the credentials
		// passed to the request helper.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CLICK_TO_CALL, clickToCallUserID, clickToCallPW, xmlHandler);
		return clickToCallResultResponse;
	}
	
	// API entry point for Make an outbound call
	public static ConferenceInfo callDial(String profileID,String userID,String pw,String bwUser, String bwPw, 
			String cNumber, String devicePIN){
		// Besides the platform user ID and password, call-control requests carry a second
		// credential pair under the lowercase keys "bwuser" and "bwpw". These keys differ in case
		// from "bwUsername", used by the feature calls further down.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		// The bwUser and bwPw arguments are sent only in the map; the helper's credential
		// arguments stay the platform userID and pw.
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		parameters.put("cNumber", cNumber);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			// The third logged value is a fixed "***" rather than any argument, so this line
			// prints profile ID, user ID, the dialled number and device PIN with a placeholder
			// between them.
			Log.d("IFMC", new StringBuilder().append("Using API - callDial ") .append("- Parameter: ")
					.append(profileID).append(",").append(userID).append(",").append("***").append(",").append(cNumber).append(",").append(devicePIN).toString());
		}
		ConferenceInfo conferenceInfoResponse = new ConferenceInfo();
		ConferenceXMLContentHandler xmlHandler = new ConferenceXMLContentHandler(conferenceInfoResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// The reply is parsed by the conference handler into a ConferenceInfo, unlike the hold,
		// talk and drop calls that use the common result type.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_DIAL, userID, pw, xmlHandler);
		return conferenceInfoResponse;
	}
	
	// API entry point for Place call on hold
	public static CommonXmlResult callHold(String profileID, String userID, String pw, String bwUser, String bwPw, String callID, 
			String devicePIN){
		// Hold, talk and drop on a single call all send the same eight keys; only the endpoint URL
		// differs between them.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		// The call ID goes under lowercase "callid". confStart uses a different key, "callidStr",
		// so the two are not interchangeable.
		parameters.put("callid", callID);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - callHold");
		}
		CommonXmlResult callHoldResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(callHoldResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Sends the hold request to URL_HOLD and returns the common status result.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_HOLD, userID, pw, xmlHandler);
		return callHoldResultResponse;
	}
	
	// API entry point for Place call on talk
	public static CommonXmlResult callTalk(String profileID, String userID, String pw, String bwUser, String bwPw, String callID, 
			String devicePIN){
		// Same parameters as callHold and callDrop; the server action is picked only by the URL
		// passed below.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		parameters.put("callid", callID);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - callTalk");
		}
		CommonXmlResult callTalkResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(callTalkResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// The only line that sets this apart from callHold is URL_TALK.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_TALK, userID, pw, xmlHandler);
		return callTalkResultResponse;
	}
	
	// API entry point for Drop a call or release a held call
	public static CommonXmlResult callDrop(String profileID, String userID, String pw, String bwUser, String bwPw, String callID, 
			String devicePIN){
		// Drops or releases the call named by callID, using the same key set as the hold and talk
		// calls.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		parameters.put("callid", callID);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - callDrop ");
		}
		CommonXmlResult callDropResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(callDropResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Posts to URL_DROP. Nothing here checks that the call was on hold or active first; any
		// such rule lives on the server side.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_DROP, userID, pw, xmlHandler);
		return callDropResultResponse;
	}
	
	// API entry point for Start a conference
	public static CommonXmlResult confStart(String profileID, String userID, String pw, String bwUser, String bwPw, String callIDStr,
			String devicePIN){
		// Conference start takes a call ID string rather than a single call ID. It is forwarded
		// without splitting or validating it.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		// The key "callidStr" is distinct from the "callid" used by the per-call and
		// add-participant methods.
		parameters.put("callidStr", callIDStr);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - confStart");
		}
		CommonXmlResult confStartResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(confStartResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Returns the common status result for the conference start request.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CONF_START, userID, pw, xmlHandler);
		return confStartResultResponse;
	}
	
	// API entry point for Add a participant to the conference
	public static CommonXmlResult confAddPart(String profileID, String userID, String pw, String bwUser, String bwPw, String callID,
			String devicePIN){
		// Adding a participant uses the single-call key "callid", the same key layout as callHold.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		parameters.put("callid", callID);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - confAddPart");
		}
		CommonXmlResult confAddPartResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(confAddPartResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Posts to URL_CONF_ADD_PART with the platform credentials.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CONF_ADD_PART, userID, pw, xmlHandler);
		return confAddPartResultResponse;
	}
	
	// API entry point for Place call on Hold
	public static CommonXmlResult confHold(String profileID, String userID, String pw, String bwUser, String bwPw, 
			String devicePIN){
		// Conference-wide hold, talk and drop carry no call ID at all. They act on the conference
		// as a whole and send only identity, both credential pairs and the device PIN.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - confHold");
		}
		CommonXmlResult confHoldResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(confHoldResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Only the endpoint URL separates this from confTalk and confDrop, which build the same
		// six-key map.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CONF_HOLD, userID, pw, xmlHandler);
		return confHoldResultResponse;
	}
	
	// API entry point for Place call on Talk
	public static CommonXmlResult confTalk(String profileID, String userID, String pw, String bwUser, String bwPw, 
			String devicePIN){
		// Same key set as confHold; talk is chosen only by URL_CONF_TALK.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - confTalk");
		}
		CommonXmlResult confTalkResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(confTalkResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Posts to URL_CONF_TALK and returns the common status result.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CONF_TALK, userID, pw, xmlHandler);
		return confTalkResultResponse;
	}
	
	// API entry point for Drop the conference
	public static CommonXmlResult confDrop(String profileID, String userID, String pw, String bwUser, String bwPw, 
			String devicePIN){
		// Ends the whole conference, so unlike confDropPart it sends no call ID.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - confDrop");
		}
		CommonXmlResult confDropResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(confDropResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Posts to URL_CONF_DROP with the platform credentials.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CONF_DROP, userID, pw, xmlHandler);
		return confDropResultResponse;
	}
	
	/**
	 * Removes one participant from a conference. It has the same inputs as callDrop but a
	 * different endpoint, and the call ID is sent under "callid".
	 */
	public static CommonXmlResult confDropPart(String profileID, String userID, String pw, String bwUser, String bwPw, String callID,
			String devicePIN){
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwuser", bwUser);
		parameters.put("bwpw", bwPw);
		// The call ID picks which conference leg is dropped; confDrop, which ends the whole
		// conference, takes none.
		parameters.put("callid", callID);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - confDropPart");
		}
		CommonXmlResult confDropPartResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(confDropPartResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// URL_CONF_DROP_PART, not URL_DROP, makes the server treat this as a conference leg.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CONF_DROP_PART, userID, pw, xmlHandler);
		return confDropPartResultResponse;
	}

	// API entry point for setCSBizCategory 
	public static CommonXmlResult setCSBizCategory(String profileID, String userID, String pw, String bizCat, String devicePIN) {
		// Sends the chosen business category under "bizCat"; the value is also logged in debug
		// builds.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bizCat", bizCat);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - setCSBizCategory - bizCat: " + bizCat);
		}
		CommonXmlResult setCSBizCatResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(setCSBizCatResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_SET_CS_BIZ_CAT, userID, pw, xmlHandler);
		return setCSBizCatResultResponse;
	}
	
	// API entry point for getCSBizCategory 
	public static BizCatInfo getCSBizCategory(String profileID, String userID, String pw, String devicePIN) {
		// Read-only companion of setCSBizCategory, with the same key set minus "bizCat".
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");
	
		if(!Constants.release){
			Log.d("IFMC", "Using API - getCSBizCategory");
		}

		// A BizCatInfo with its own handler is used here, because the reply carries category data
		// rather than just a status.
		BizCatInfo getCSBizCatResultResponse = new BizCatInfo();
		BizCatXMLContentHandler xmlHandler = new BizCatXMLContentHandler(getCSBizCatResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Fetches from URL_GET_CS_BIZ_CAT and returns the filled BizCatInfo.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_GET_CS_BIZ_CAT, userID, pw, xmlHandler);
		return getCSBizCatResultResponse;
	}
	// API entry point for Shared Call Appearance	
	public static CommonXmlResult sharedCallAppearance(String profileID, String userID, String pw, String bwUsername,
			String sipPhoneNumber, String scaAction, String devicePIN) {
		// The feature-setting calls below use "bwUsername" in camel case and send no "bwpw",
		// unlike the call-control methods above.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwUsername", bwUsername);
		parameters.put("sipPhoneNumber", sipPhoneNumber);
		parameters.put("scaAction", scaAction);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - sharedCallAppearance - bwUsername: " + bwUsername + " sipPhoneNumber: " + sipPhoneNumber + " scaAction: " + scaAction);
		}
		CommonXmlResult sharedCallAppearanceResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(sharedCallAppearanceResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// scaAction is forwarded unchanged; no value is checked or mapped here.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_SHARED_CALL_APPEARANCE, userID, pw, xmlHandler);
		return sharedCallAppearanceResultResponse;
	}

	// API entry point for simRingPersonalModifyCriteriaActiveSmartLine
	public static CommonXmlResult simRingPersonalModifyCriteriaSmartLine(String profileID, String userID, String pw,
			String bwUsername, String srmAction, String devicePIN) {
		// The log text names the method with an extra "Active" in it, so a search of debug output
		// for this method name will not match the logged line.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwUsername", bwUsername);
		parameters.put("srmAction", srmAction);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - simRingPersonalModifyCriteriaActiveSmartLine - srmAction: " + srmAction);
		}
		CommonXmlResult simRingPersonalModifyCriteriaResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(simRingPersonalModifyCriteriaResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Posts srmAction to URL_SIM_RING_PERSONAL_MODIFY_CRITERIA and returns the common status
		// result.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_SIM_RING_PERSONAL_MODIFY_CRITERIA, userID, pw, xmlHandler);
		return simRingPersonalModifyCriteriaResultResponse;
	}
	
	// API entry point for callFwdSmartLine  
	public static CommonXmlResult callFwdSmartLine(String profileID, String userID, String pw, String cfType,
			String cfNumber, String cfAction, String devicePIN) {
		// Type, number and action are sent as separate keys. No bwUsername is included, so the
		// forward applies to the account named by profileID and userID.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("cfType", cfType);
		parameters.put("cfNumber", cfNumber);
		parameters.put("cfAction", cfAction);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - callFwdSmartLine - cfType: " + cfType + ", cfNumber: " + cfNumber + ", cfAction: " + cfAction);
		}
		CommonXmlResult callFwdResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(callFwdResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Uses URL_CALL_FORWARDING, whose constant name differs from the method name, so look up
		// the endpoint by the constant rather than by the method name.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_CALL_FORWARDING, userID, pw, xmlHandler);
		return callFwdResultResponse;
	}

	// API entry point for userModifyVoiceManagement
	public static CommonXmlResult userModifyVoiceManagement(String profileID, String userID, String pw,
			String bwUsername, String type, String vmAction, String devicePIN) {
		// The "type" key here carries the caller's type argument, whereas the profile retrieval
		// methods hard-code "manu" or "auto" under the same key.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("bwUsername", bwUsername);
		// type and vmAction are forwarded as given, and both are written to the debug log with
		// bwUsername.
		parameters.put("type", type);
		parameters.put("vmAction", vmAction);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - userModifyVoiceManagement - bwUsername: " + bwUsername + " type: " + type + " vmAction: " + vmAction);
		}
		CommonXmlResult userModifyVoiceManagementResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(userModifyVoiceManagementResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Posts to URL_USER_MODIFY_VOICE_MGNT and returns the common status result.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_USER_MODIFY_VOICE_MGNT, userID, pw, xmlHandler);
		return userModifyVoiceManagementResultResponse;
	}

	// API entry point for Set Feature Group
	public static CommonXmlResult setFeatureGroup(String profileID, String userID, String pw, String fgName, String devicePIN) {
		// Sends only the feature group name besides the usual identity, password, device PIN and
		// service name keys.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("fgName", fgName);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		if(!Constants.release){
			Log.d("IFMC", "Using API - setFeatureGroup - fgName: " + fgName);
		}
		CommonXmlResult setFeatureGroupResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(setFeatureGroupResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Posts fgName to URL_SET_FEATURE_GROUP and returns the common status result.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_SET_FEATURE_GROUP, userID, pw, xmlHandler);
		return setFeatureGroupResultResponse;
	}
	
	/**
	 * The one request sent without a signed-in account: only an email and an "authen" value are
	 * sent, and no serviceName or devicePIN keys are added.
	 */
	public static CommonXmlResult ForgetPassword(String email, String authen) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Both values go in as given; the debug log records the email but not authen.
		parameters.put("email", email);
		parameters.put("authen", authen);

		if(!Constants.release){
			Log.d("IFMC", "Using API - ForgetPassword - email: " + email);
		}
		CommonXmlResult forgetPasswordResultResponse = new CommonXmlResult();
		CommonXMLContentHandler xmlHandler = new CommonXMLContentHandler(forgetPasswordResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Both credential arguments are null, because the request is made before a login is
		// available.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_FORGET_PASSWORD, null, null, xmlHandler);
		return forgetPasswordResultResponse;
	}

	
	/**
	 * Requests new SIP credentials. It sends the same keys as getCSBizCategory and writes nothing
	 * to the debug log.
	 */
	public static ModifySipCredentials renewSipPassword(String profileID, String userID, String pw, String devicePIN) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("profileID", profileID);
		parameters.put("userID", userID);
		parameters.put("pw", pw);
		parameters.put("devicePIN", devicePIN);
		parameters.put("serviceName", "commsave");

		// The reply is parsed into a ModifySipCredentials by its own handler, so the caller gets
		// the renewed credential data, not just a status.
		ModifySipCredentials modifySipCredsResultResponse = new ModifySipCredentials();
		ModifySipCredentialsXMLContentHandler xmlHandler = new ModifySipCredentialsXMLContentHandler(modifySipCredsResultResponse);
		
		//make a request to ifmc api server
		HttpAndHttpsUtils httpUtils = new HttpAndHttpsUtils();
		// Uses the current platform userID and pw as the request credentials and returns the model
		// that was filled in place.
		httpUtils.sendRequestAndProcessXmlResult(parameters, Constants.URL_MODIFY_SIP_CREDENTIALS, userID, pw, xmlHandler);
		return modifySipCredsResultResponse;
	}

}
