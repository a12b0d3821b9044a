/*
 * Central store of app-wide configuration: build flags, web-service endpoints, request parameter
 * names, key strings for stored settings and logon data, intent action names, log tags and numeric
 * codes for calls, network types and notifications. No logic runs here; the only behaviour is
 * static initialization, which concatenates the endpoint strings from BASE_API_URL once, in
 * declaration order, when the class is first loaded. Most members are final, but disable_tunnel,
 * BASE_API_URL and several endpoint strings are not, so they can be reassigned at runtime. The
 * nested TransportConstants holds byte codes for socket types.
 */
package com.obmemex.mobile.ifmc.util;

import android.net.Uri;

public class Constants {

    /*
     * GENERAL APP VERSION & INFORMATION
     */
    public static final Boolean debug_menu = false;
    public static final Boolean release = true;
    public static final Boolean bypass_incoming_login = false;
    public static final Boolean mock_sip_account = false;
    /**
     * Unlike the other flags this one is not final, so it can be reassigned at runtime, and code
     * that reads it later sees the new value rather than one fixed at compile time.
     */
    public static Boolean disable_tunnel = false; // false: use tunnel
    public static final Boolean use_tcp = false;
    public static final Boolean useWhiteList = false;
    public static final Boolean useWhiteLabel = false;
    public static final Boolean forceCodecPcmu = false;
    public static final Boolean debugConferenceCall = true;
    public static final String APPLICATION_ID = "biztraveler2";
    /**
     * Parsed into a Uri once, at class load, unlike the other addresses here, which stay plain
     * strings.
     */
    public static final Uri URL_PCCW_MOBILE = Uri.parse("http://mobile.example");
    public static final String URL_ONLINE_HELP = "http://www.help.example/";
    public static final String URL_REGISTER_ACCOUNT = "http://www.register.example/upgrade";

    /*
     * WEB SERVICE URLs
     */
    public static final String trialAccountDomain = "trial.example";
    /**
     * the login url
     */
    public static String BASE_API_URL    = "https://api.example:7002";
    public static String URL_LOGIN = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=reqLogin4";
    public static String URL_ACTIVE_DEACTIVE_PROFILE = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=actPhone4";
    public static String URL_RETRIEVE_USER_PROFILE = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=retrvProfile5";
    public static String URL_CHANGE_USER_PASSWORD = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=updatePassword4";
    public static String URL_CLICK_TO_CALL = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=click2call4";

    /**
     * Final endpoints such as this one keep the base they were built with for the life of the
     * process. Non-final ones such as URL_LOGIN can each be replaced on their own.
     */
    public static final String URL_SET_CS_BIZ_CAT = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=setCSBizCategory4";
    public static final String URL_GET_CS_BIZ_CAT = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=getCSBizCategory4";

    /*
     * FIXED MOBILE CONVERGENCE URLs
     */
    public static String URL_SHARED_CALL_APPEARANCE = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=sharedCallAppearance4";
    public static String URL_SIM_RING_PERSONAL_MODIFY_CRITERIA = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=simRingPersonalModifyCriteria4";
    public static String URL_USER_MODIFY_VOICE_MGNT = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=userModifyVoiceManagement4";

    public static final String URL_SET_FEATURE_GROUP = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=setFeatureGroup4";
    /**
     * Uses a different servlet path and carries no action query parameter, so no "&..." can be
     * appended to it as it stands.
     */
    public static final String URL_FORGET_PASSWORD = BASE_API_URL
            + "/ifmcServices_v2/ForgetPassword";
    public static String URL_MODIFY_SIP_CREDENTIALS = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=modifySipCredentials";

    /**
     * Not derived from BASE_API_URL, so changing the base host leaves this address, and its port
     * 8080, unchanged.
     */
    public static final String SERVER_URL = "http://notify.example:8080";
    public static final String APIServiceName = "commsave";

    // SIM RING
    public static final String XSP_HOST = "http://xsi.example";
    public static final String XSP_PATH = "/Xsi-Actions/v2.0/user/";
    public static final String XSP_SIM_RING_PATH = "@voice.example/services/SimultaneousRingPersonal";

    // Call forwarding
    public static final String URL_CALL_FORWARDING = BASE_API_URL
            + "/ifmcServices_v2/ifmcServlet?action=callFwd4";

    // Service provisioning
    public static final String URL_ADD_USER = BASE_API_URL + "/ifmcSP/IfmcServiceProvisioning";
    /**
     * All four provisioning constants hold the identical address, so the operation cannot be told
     * apart by URL alone.
     */
    public static final String URL_DELETE_USER = BASE_API_URL + "/ifmcSP/IfmcServiceProvisioning";
    public static final String URL_MODIFY_USER = BASE_API_URL + "/ifmcSP/IfmcServiceProvisioning";
    public static final String URL_RETRIEVE_USER = BASE_API_URL
            + "/ifmcSP/IfmcServiceProvisioning";

    // Dial Url
    public static final String URL_DIAL = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=dial";
    /**
     * Like URL_DIAL, these differ only in the action value after the shared servlet path.
     */
    public static final String URL_HOLD = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=callHold";
    public static final String URL_TALK = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=callTalk";
    public static final String URL_DROP = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=callDel";

    // Conference URLs
    public static final String URL_CONF_START = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=confStart";
    public static final String URL_CONF_ADD_PART = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=confAddPart";
    public static final String URL_CONF_HOLD = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=confHold";
    public static final String URL_CONF_TALK = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=confTalk";
    public static final String URL_CONF_DROP = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=confDel";
    public static final String URL_CONF_DROP_PART = BASE_API_URL + "/ifmcServices_v2/ifmcServlet?action=confDelPart";

    /**
     * A non-static inner class may still declare these static final bytes because they are
     * compile-time constants. Code reads them as Constants.TransportConstants.TCP_SOCK without any
     * instance.
     */
    public class TransportConstants {
        /*
         * Transport socket types
         */
        public static final byte UND_SOCK = 0;
        /**
         * UND_SOCK is 0, the default of an unassigned byte field, so a socket type that was never
         * set reads as undefined rather than as TCP or UDP.
         */
        public static final byte TCP_SOCK = 1;
        public static final byte UDP_SOCK = 2;
    }

    /*
     * WEB SERVICE INPUT/OUTPUT PARAMETERS NAME
     */
    /* 基本共用 */
    public static final String UID = "UID";
    public static final String PWD = "PWD";
    public static final String PID = "PID";

    /**
     * A dial string, not a parameter name like its neighbours.
     */
    public static final String VOICE_MAIL_NUMBER = "*92";

    /* Click to Call (C2C) */
    public static final String MOBILE_NO = "MOBILE_NO";
    public static final String MOBILE_PWD = "MOBILE_PWD";
    public static final String MOBILE_CALL_FORWARD = "MOBILE_CALL_FORWARD";

    public static final String LOGIN_ID = "LOGIN_ID";

    /*
    * Alert Variable Declaration
    */
    public static final String ALERT_TYPE = "alert_type";
    /**
     * Here the field names and their text differ, for example ALERT_TO_USE_SERVICE holds
     * "roaming", so any matching against received text goes by these values.
     */
    public static final String ALERT_TO_USE_SERVICE = "roaming";
    public static final String ALERT_NO_DATA_CONNECTION = "no_data_connection";
    public static final String ALERT_TO_CANCEL_SERVICE = "disable_roaming";

    /* User Prefs and Options */
    public static final String SHARED_PREFERENCES_NAME = "com.obmemex.mobile.ifmc";
    /**
     * Holds the same text as INTENT_PREFIX further down, but the two are separate literals.
     */
    public static final String SHOW_ON_MAIN_ACTION = "SHOW_ON_MAIN_ACTION";
    public static final String IS_FIRSTIME_LOGIN = "IS_FIRSTIME_LOGIN";
    public static final String IS_LOGIN = "IS_LOGIN";
    public static final String FIRSTIME_LOGIN_LIST = "FIRSTIME_LOGIN_LIST";
    public static final String NETWORK_COUNTRY_ISO = "NETWORK_COUNTRY_ISO";
    public static final String NETWORK_SERVICE_STATE = "NETWORK_SERVICE_STATE";
    public static final String selectedAPNum = "selectedAPNum";
    /**
     * String comparison with equals is case-sensitive, so "yes" does not match YES.
     */
    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String FALSE = "FALSE";
    public static final String lastLoginTime = "lastLoginTime";
    public static final String onPauseTime = "onPauseTime";
    public static final String ACTIVE_PHONE_NUMBER = "ACTIVE_PHONE_NUMBER";
    public static final String ACTIVE_PHONE_STATUS = "ACTIVE_PHONE_STATUS";
    public static final String TBL_PHONE_NUMBER_NAME = "TBL_PHONE_NUMBER";
    public static final String DB_NAME = "DB_IFMC";
    public static final int DB_VERSION = 2;
    public static final String INCOMING_INTERNET_CALL_STATUS = "INCOMING_INTERNET_CALL_STATUS";
    /**
     * The callback codes 1006 and 1008 interleave with the call-type codes 1003, 1004, 1005 and
     * 1007 below. All six values are distinct, so one int can hold either kind without ambiguity.
     */
    public static final int CALLBACK_CALL = 1006;
    public static final int CALLBACK_CALL_SMS = 1008;

    public static final String bwUsername = "bwUsername";
    public static final String bwPassword = "bwPassword";

    /*
     * Call types
     */
    public static final int LOCAL_OUTGOING_CALL = 1003;
    public static final int INTERNET_OUTGOING_CALL = 1004;
    public static final int INTERNET_INCOMING_CALL = 1005;
    public static final int INTERNET_CALL = 1007;

    public static final String HAS_COMPANY_LOGO = "HAS_COMPANY_LOGO";
    public static final String COMPANY_LOGO_FILE_NAME = "COMPANY_LOGO_FILE_NAME";
    /**
     * These sit in a 2000 range, apart from the 1000-range call codes, so the two sets never
     * collide.
     */
    public static final int DATA_3G = 2001;
    public static final int DATA_WIFI = 2002;
    /**
     * The digits themselves. The field iddPrefix further down is a key name with different text.
     */
    public static final String IDD_PREFIX = "0060";

    /*
    * Logon Parameter Name
    */
    public static final String email = "email";
    /**
     * Each value in this block is spelled exactly like its field name, except where noted below.
     * Since strings are matched literally, editing a value breaks any lookup made with the old
     * text.
     */
    public static final String name = "name";
    public static final String status = "status";
    public static final String idapEnableCallForward = "idapEnableCallForward";
    public static final String mustChange = "mustChange";
    public static final String forgetPasswordCred = "YOUR_USER,YOUR_PASSWORD";
    public static final String modeOfSelection = "modeOfSelection";
    public static final String accountRole = "accountRole";
    public static final String bizCategory = "bizCategory";
    public static final String sbcDomain = "sbcDomain";
    public static final String sbcIpG711 = "sbcIpG711";
    public static final String sbcIpLbc = "sbcIpLbc";
    public static final String softphone = "softphone";
    public static final String iddstatus = "iddstatus";
    public static final String iddWhiteList = "iddWhiteList";
    public static final String localProfile = "localProfile";
    public static final String intlProfile = "intlProfile";
    public static final String clickToCall = "clickToCall";
    public static final String sipNumber = "sipNumber";
    public static final String activePhone = "activePhone";

    public static final String efaxClass = "efaxClass";
    public static final String efaxNum = "efaxNum";
    public static final String efaxToEmail = "efaxToEmail";
    public static final String haveFaxNoti = "haveFaxNoti";
    public static final String haveVM = "haveVM";
    public static final String haveVMNoti = "haveVMNoti";
    public static final String vmLastUseForwardEmail = "vmLastUseForwardEmail";
    /**
     * A display value rather than a key. vmInternational and logoName likewise hold text that
     * differs from their field names.
     */
    public static final String vmUnknown = "---";
    public static final String lastActiveNumber = "lastActiveNumber";
    public static final String fixedNumber = "fixedNumber";
    public static final String vmInternational = "International";
    public static final String conference = "conference";
    public static final String featureGroup = "featureGroup";
    public static final String allowBypass = "allowBypass";
    public static final String allow3G = "allow3G";
    public static final String allow3GVoip = "allow3GVoip";
    public static final String allow3GClient = "allow3GClient";
    public static final String inboundOutbound = "inboundOutbound";
    public static final String netServerAddr = "netServerAddr";
    public static final String netEmail = "netEmail";
    public static final String netEmailPwd = "netEmailPwd";
    public static final String tunalServerIP1 = "tunalServerIP1";
    public static final String tunalServerIP2 = "tunalServerIP2";
    public static final String firstTimeStartCS = "firstTimeStartCS";
    public static final String numOfFavContact = "numOfFavContact";
    public static final String privateCall = "privateCall";
    public static final String companyContactListUid = "companyContactListUid";
    public static final String needForceLogout = "needForceLogout";
    public static final String echoServerHostTest = "echoServerHostTest";
    public static final String echoServerHost = "echoServerHost";
    public static final String echoServerHost1 = "echoServerHost1";
    public static final String echoServerHost2 = "echoServerHost2";
    public static final String validEchoServerHost = "validEchoServerHost";
    public static final String personalContactList = "personalContactList";
    public static final String allowSmsCallBack = "allowSmsCallBack";
    public static final String iddPrefix = "iddPrefix";
    public static final String appVerAndroid = "appVerAndroid";
    public static final String voicemailListData = "voicemailListData";
    public static final String voicemailFileName = "voicemailFileName";
    public static final String voicemailUid = "voicemailUid";
    public static final String voicemailFromField = "voicemailFromField";
    public static final String voicemailSize = "voicemailSize";
    public static final String voicemailDate = "voicemailDate";
    public static final String voicemailTime = "voicemailTime";
    public static final String voicemailSender = "voicemailSender";
    public static final String voicemailAddress = "voicemailAddress";
    public static final String voicemailAddressType = "voicemailAddressType";
    public static final String voicemailUnseen = "voicemailUnseen";
    public static final String updatePromptDate = "updatePromptDate";
    public static final String devicePin = "devicePin";
    public static final String sipAuthUser = "sipAuthUser";
    public static final String sipPwd = "sipPwd";
    public static final String sipPort = "sipPort";
    public static final String companyDN = "companyDN";
    public static final String blockingPrefix = "blockingPrefix";
    public static final String cnd0060 = "cnd0060";
    public static final String idd0060 = "idd0060";
    public static final String emailDevicePin = "emailDevicePin";
    public static final String recording = "recording";
    public static final String forceTunnelIn3G = "forceTunnelIn3G";
    public static final String needDownloadLogo = "needDownloadLogo";
    public static final String savedCompanyLogoUrl = "savedCompanyLogoUrl";
    public static final String companyLogoUrl = "companyLogoUrl";
    public static final String savedCompanyLogoDate = "savedCompanyLogoDate";
    public static final String needForceChangeDevicePin = "needForceChangeDevicePin";
    public static final String logoName = "companyLogo";

    /**
     * SimpleDateFormat pattern with a 24-hour HH and three-digit milliseconds SSS. Any four-digit
     * year therefore formats to exactly 23 characters.
     */
    public static final String dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";

    // Auth fail related
    public static final String KEY_AUTH_FAIL_PASSWORD = "Matched DN";
    public static final String KEY_AUTH_FAIL_DEVICE_PIN = "devicePIN";

    /**
     * These codes are Strings, so CODE_AUTH_FAIL_PASSWORD "1008" never equals the int
     * CALLBACK_CALL_SMS 1008. Compare them with equals against string values.
     */
    public static final String CODE_AUTH_FAIL_PASSWORD = "1008";
    public static final String CODE_AUTH_FAIL_DEVICE_PIN = "1016";
    public static final String AUTH_FAIL_DEVICE_PIN = "AUTH_FAIL_DEVICE_PIN";
    public static final String AUTH_FAIL_PASSWORD = "AUTH_FAIL_PASSWORD";

    /*
    * HTTP requests constants.
    */
    public static final int RETURN_HTTP_PUT_FAIL = 1104;
    /**
     * The failure code is one above the success code. They are plain ints, not HTTP status codes.
     */
    public static final int RETURN_HTTP_PUT_OKAY = 1103;

    /*
    * Customized Alert Dialog
    */
    public static final String INTENT_ALERT_WITHIN_HK = "com.obmemex.mobile.ifmc.intent.withinhongkong";
    /**
     * Every action here repeats the INTENT_PREFIX text as a literal instead of building on it, so
     * changing INTENT_PREFIX leaves them untouched.
     */
    public static final String INTENT_ALERT_OUT_OF_HK = "com.obmemex.mobile.ifmc.intent.outofhongkong";
    public static final String INTENT_ALERT_UNKNOWN_OPERATOR = "com.obmemex.mobile.ifmc.intent.unknownoperator";

    public static final String INTENT_ALERT_LOGIN_ERROR = "com.obmemex.mobile.ifmc.intent.loginerror";
    public static final String INTENT_ALERT_LOGIN_WARNING = "com.obmemex.mobile.ifmc.intent.loginwarning";
    public static final String INTENT_ALERT_LOGIN_DISCONNECTING = "com.obmemex.mobile.ifmc.intent.logindisconnecting";
    public static final String INTENT_ALERT_LOGIN_DISCONNECTED = "com.obmemex.mobile.ifmc.intent.logindisconnected";
    public static final String INTENT_ALERT_LOGIN_FINISHED = "com.obmemex.mobile.ifmc.intent.loginfinished";

    /**
     * Its segment is "service.intent" rather than "intent", so unlike the alert actions it does
     * not start with INTENT_PREFIX + ".intent".
     */
    public static final String INTENT_DIAL_ACTION = "com.obmemex.mobile.ifmc.service.intent.dial";

    public static final String INTENT_ALERT_NATIVE_INCALL = "com.obmemex.mobile.ifmc.intent.nativeincall";

    public static final String INTENT_PREFIX =  "com.obmemex.mobile.ifmc";

    public static final String INTENT_ALERT_CALLFORWARD_SUCCEED = "com.obmemex.mobile.ifmc.intent.callforwardsucceed";

    public static final String INTENT_ALERT_REGISTRAION_SUCCESS = "com.obmemex.mobile.ifmc.intent.registrationsuccess";
    public static final String INTENT_ALERT_REGISTRAION_FAIL = "com.obmemex.mobile.ifmc.intent.registrationfail";
    public static final String INTENT_ALERT_UPDATE_NOTI_BADGE = "com.obmemex.mobile.ifmc.intent.updatenotibadge";

    /*
     * Logger
     */
    public static final String LOG_TAG = "IFMC";
    /**
     * LOG_TAG and TAG differ only in letter case, so they are two separate log tags, and filtering
     * by one does not show lines written under the other.
     */
    public static final String TAG = "iFMC";

    public static final int backToForeTimeLimit = 5000;

    /*
     * SMS Gateway Addresses
     */
    public static final String SMS_GATEWAY_NUMBER_TESTBED = "+85290000000";
    /**
     * Both gateway constants currently hold the same number, so choosing either gives the same
     * destination.
     */
    public static final String SMS_GATEWAY_NUMBER_PRODUCTION = "+85290000000";
    public static final String smsComdDest = "smsComdDest";

    public static final String smsGatewayDest = "smsGatewayDest";

    public static final int Max_Favorite = 3;

    /*
     * GCM Notification
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Two distinct request codes. If these are used for PendingIntents, a matching request code
     * with an equal intent reuses the existing one, so keeping them distinct keeps the two
     * separate.
     */
    public static final int NOTI_REQ_CODE_GENERAL = 0;
    public static final int NOTI_REQ_CODE_GCM = 1;
    /**
     * The notification IDs 1111 to 1115, 9001 and 8023 are all distinct. When posted through
     * NotificationManager, a repeated ID replaces the earlier notification with that ID, while
     * distinct IDs coexist.
     */
    public static final int NOTI_ID_FAX_IN = 1111;
    public static final int NOTI_ID_VM_IN = 1112;
    public static final int NOTI_ID_FAX_OUT_OK = 1113;
    public static final int NOTI_ID_FAX_OUT_FAIL = 1114;
    public static final int NOTI_ID_OTHERS = 1115;
    public static final int NOTI_ID_ACCOUNT_AUTH_FAIL = 9001;
    /**
     * Short uppercase codes whose text differs from their field names, so matching goes by the
     * values, for example "FAXOK" for a sent-fax success.
     */
    public static final String notiKeyFaxIn = "FAXIN";
    public static final String notiKeyVMIn = "VMIN";
    public static final String notiKeyFaxSentOK = "FAXOK";
    public static final String notiKeyFaxSentFail = "FAXFAIL";
    public static final String notiKeyOthers = "OTHERS";

    /**
     * Written as a long literal; backToForeTimeLimit above is an int.
     */
    public static final long NETWORK_DETECT_PERIOD = 30000L;
    public static final int MISSED_CALL_NOTIFICATION = 3;
    public static final int NOTI_ID_COMMSAVE_MODE = 8023;

}
