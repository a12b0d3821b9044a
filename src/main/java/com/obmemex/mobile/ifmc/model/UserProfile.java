/*
 * Holds one user's profile settings as plain strings, one private field each, with a getter and an
 * appending setter per field. Each setter joins the incoming text onto whatever the field already
 * holds, so a value supplied over several calls ends up concatenated in call order, and a field
 * stays null until its setter is first called. When Constants.release is false, each setter also
 * writes the accumulated value to the Android debug log under the tag IFMC; the three password
 * setters log only a label. None of the setters can clear or shorten a stored value, so an
 * instance reflects every setter call made on it since construction.
 */
package com.obmemex.mobile.ifmc.model;

import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;

/**
 * Model class of user profile. Each setter appends the given text to the
 * value already stored.
 */
public class UserProfile extends CommonXmlResult {

    /**
     * Every field here, including accountRole declared further down, is a String that starts as
     * null and only grows through its setter; getters hand back the accumulated text exactly as
     * stored, with no trimming, parsing or defaulting.
     */
    private String UDID;
    private String activePhone;
    private String allow3G;
    private String allow3GVoip;
    private String allowBypass;
    private String allowSMSCallBack;
    private String appVerAndroid;
    private String appVerIphone;
    private String companyContactListUid;
    private String companyDN; // Company DN: To indicate the user is under which
                              // company's account
    private String companyLogoUrl;
    private String conference;
    private String cnd0060; // CND Status
    private String efaxNum;
    private String efaxToEmail;
    private String efaxClass;
    private String fixedNumber;
    private String featureGroup;
    private String haveVM;
    private String iddWhiteList; // White List Number
    private String idd0060;
    private String idapStatus;
    private String inboundOutbound; // [Inbound & Outbound] [Inbound only]
    private String status;
    private String intlProfile;
    private String localProfile;
    private String blockingPrefix; // Call blocking prefix list
    private String clickToCall;
    private String mustChange;
    private String smsComdDest;
    private String smsGatewayDest;
    private String tunalServerIP1; // Tunnel Server IP
    private String tunalServerIP2; // Tunnel Server IP
    private String echoServer; // Echo Server IP
    private String sbcIpG711; // SBC
    private String sbcIpG711Tcp;
    private String sbcIpLbc; // SBC
    private String sbcIpLbcTcp; // SBC
    private String sipPort;
    private String sipPwd;
    private String sipNumber;
    private String sipAuthUser;
    private String iddPrefix; // IDD Prefix
    private String sbcDomain;
    private String netEmail;
    private String netEmailPwd;
    private String netServerAddr; // Network Email Service Provider
    private String name;
    private String personalContactList;
    private String recording; // Call Recording Set
    private String softphone;
    private String voicemail;
    private String bwUsername; // Broadworks username
    private String bwPassword; // Broadworks password
    private String iddStatus;
    private String bizCategory; // [business] , [residential], [university]

    // Setter and Getter
    public String getSbcIpLbcTcp() {
        return sbcIpLbcTcp;
    }

    /**
     * Appends rather than assigns: with the field null, a call with "ab" stores "ab", and a second
     * call with "cd" leaves "abcd". Passing the full value twice therefore doubles it ("abab")
     * instead of replacing it, and only a fresh instance starts empty again.
     */
    public void setSbcIpLbcTcp(String sbcIpLbcTcp) {
        this.sbcIpLbcTcp = (this.sbcIpLbcTcp) != null ? this.sbcIpLbcTcp
            + sbcIpLbcTcp : sbcIpLbcTcp;
        // In debug builds this log line calls toString on the stored value, so if the very first
        // call passes null the field stays null and the line throws NullPointerException; with
        // release true the logging, and that exception, are skipped entirely.
        if (!Constants.release)
            Log.d("IFMC", "-------------*iLBC TCP-----------"
                + this.sbcIpLbcTcp.toString());
    }

    public String getSbcIpLbc() {

        return sbcIpLbc;
    }

    /**
     * Same append rule as the TCP variant, but a separate field, so text given here never shows up
     * in getSbcIpLbcTcp and the reverse.
     */
    public void setSbcIpLbc(String sbcIpLbc) {
        this.sbcIpLbc = (this.sbcIpLbc) != null ? this.sbcIpLbc + sbcIpLbc
            : sbcIpLbc;
        // Like the other SBC, echo, tunnel and SMS command setters, this log uses toString on the
        // field and shares the null behaviour described for setSbcIpLbcTcp.
        if (!Constants.release)
            Log.d("IFMC", "-------------*iLBC----------"
                + this.sbcIpLbc.toString());
    }

    public String getSbcIpG711Tcp() {
        return sbcIpG711Tcp;
    }

    /**
     * Appends to the G.711 TCP field only; the plain G.711 field below is filled independently.
     */
    public void setSbcIpG711Tcp(String sbcIpG711Tcp) {
        this.sbcIpG711Tcp = (this.sbcIpG711Tcp) != null ? this.sbcIpG711Tcp
            + sbcIpG711Tcp : sbcIpG711Tcp;
        if (!Constants.release)
            Log.d("IFMC", "-------------*G.711 TCP---------"
                + this.sbcIpG711Tcp.toString());
    }

    public String getSbcIpG711() {
        return sbcIpG711;
    }

    /**
     * Same append rule; a null argument when the field already holds "ab" yields "abnull", because
     * Java string concatenation turns null into that text.
     */
    public void setSbcIpG711(String sbcIpG711) {
        this.sbcIpG711 = (this.sbcIpG711) != null ? this.sbcIpG711 + sbcIpG711
            : sbcIpG711;
        if (!Constants.release)
            Log.d("IFMC", "-------------*G.711----------"
                + this.sbcIpG711.toString());
    }

    public String getEchoServer() {
        return echoServer;
    }

    /**
     * Appends to echoServer; as with the fields above, the value is kept as free text, so nothing
     * checks that the result is a usable address.
     */
    public void setEchoServer(String echoServer) {
        this.echoServer = (this.echoServer) != null ? this.echoServer
            + echoServer : echoServer;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Echo Server----------"
                + this.echoServer.toString());
    }

    public String getTunalServerIP1() {
        return tunalServerIP1;
    }

    /**
     * Each tunnel address has its own field and setter; calling this one never touches
     * tunalServerIP2.
     */
    public void setTunalServerIP1(String tunalServerIP1) {
        this.tunalServerIP1 = (this.tunalServerIP1) != null ? this.tunalServerIP1
            + tunalServerIP1 : tunalServerIP1;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Tunnel 1----------"
                + this.tunalServerIP1.toString());
    }

    public String getTunalServerIP2() {
        return tunalServerIP2;
    }

    /**
     * Mirrors setTunalServerIP1 for the second tunnel field, with the same append and debug-log
     * behaviour.
     */
    public void setTunalServerIP2(String tunalServerIP2) {
        this.tunalServerIP2 = (this.tunalServerIP2) != null ? this.tunalServerIP2
            + tunalServerIP2 : tunalServerIP2;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Tunnel 2----------"
                + this.tunalServerIP2.toString());
    }

    public String getSmsComdDest() {
        return smsComdDest;
    }

    /**
     * Last setter in this group that calls toString in its log line; a first call with null throws
     * there when release is false.
     */
    public void setSmsComdDest(String smsComdDest) {
        this.smsComdDest = (this.smsComdDest) != null ? this.smsComdDest
            + smsComdDest : smsComdDest;
        if (!Constants.release)
            Log.d("IFMC", "-------------*SmsComdDest-----------"
                + this.smsComdDest.toString());
    }

    public String getNetServerAddr() {
        return netServerAddr;
    }

    /**
     * From here on, most setters concatenate the field straight into the log message instead of
     * calling toString, so a field still null after the call logs as the word null rather than
     * throwing.
     */
    public void setNetServerAddr(String netServerAddr) {
        this.netServerAddr = this.netServerAddr != null ? this.netServerAddr
            + netServerAddr : netServerAddr;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Net Server--------"
                + this.netServerAddr);

    }

    public String getNetEmail() {
        return netEmail;
    }

    /**
     * Appends to netEmail; with the field at "ab", a call with "cd" stores "abcd" and the debug
     * log shows the whole joined value.
     */
    public void setNetEmail(String netEmail) {
        this.netEmail = this.netEmail != null ? this.netEmail + netEmail
            : netEmail;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Net Email----------" + this.netEmail);
    }

    public String getNetEmailPwd() {
        return netEmailPwd;
    }

    /**
     * The debug log for this setter prints only a label, so the accumulated text is not written to
     * the log even in debug builds.
     */
    public void setNetEmailPwd(String netEmailPwd) {
        this.netEmailPwd = this.netEmailPwd != null ? this.netEmailPwd
            + netEmailPwd : netEmailPwd;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Net Email Pwd----------");
    }

    public String getSbcDomain() {
        return sbcDomain;
    }

    /**
     * Appends to sbcDomain; a later full assignment does not overwrite an earlier one, it extends
     * it.
     */
    public void setSbcDomain(String sbcDomain) {
        this.sbcDomain = this.sbcDomain != null ? this.sbcDomain + sbcDomain
            : sbcDomain;
        if (!Constants.release)
            Log.d("IFMC", "-------------*SBC domain----------"
                + this.sbcDomain);
    }

    public String getSipNumber() {
        return sipNumber;
    }

    /**
     * Appends to sipNumber; the log message text differs from the field name but prints the
     * accumulated field value.
     */
    public void setSipNumber(String sipNumber) {
        this.sipNumber = this.sipNumber != null ? this.sipNumber + sipNumber
            : sipNumber;
        if (!Constants.release)
            Log.d("IFMC", "-------------*SIP Numebr----------"
                + this.sipNumber);
    }

    public String getSipPwd() {
        return sipPwd;
    }

    /**
     * Like setNetEmailPwd, logs only a label so the stored text stays out of the debug log.
     */
    public void setSipPwd(String sipPwd) {
        this.sipPwd = this.sipPwd != null ? this.sipPwd + sipPwd : sipPwd;
        if (!Constants.release)
            Log.d("IFMC", "-------------*SIP PWD----------");
    }

    public String getSipPort() {
        return sipPort;
    }

    /**
     * Kept as text, not a number: calling with "50" and then "60" stores "5060", and nothing here
     * checks that the result is numeric or in a port range.
     */
    public void setSipPort(String sipPort) {
        this.sipPort = this.sipPort != null ? this.sipPort + sipPort : sipPort;
        if (!Constants.release)
            Log.d("IFMC", "-------------*SIP PORT----------" + this.sipPort);
    }

    public String getAllowBypass() {
        return allowBypass;
    }

    /**
     * Flag-like settings such as this one are stored as raw text; nothing in this class parses
     * them, so a caller comparing the value must match the exact accumulated string.
     */
    public void setAllowBypass(String allowBypass) {
        this.allowBypass = this.allowBypass != null ? this.allowBypass
            + allowBypass : allowBypass;
        if (!Constants.release)
            Log.d("IFMC", "-------------*ALLOWBYPASS----------"
                + this.allowBypass);
    }

    public String getCompanyLogoUrl() {
        return companyLogoUrl;
    }

    /**
     * Appends to companyLogoUrl; the text is not validated or split, so two chunks are joined with
     * no separator.
     */
    public void setCompanyLogoUrl(String companyLogoUrl) {
        this.companyLogoUrl = this.companyLogoUrl != null ? this.companyLogoUrl
            + companyLogoUrl : companyLogoUrl;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Company Logo URL----------"
                + this.companyLogoUrl);
    }

    public String getFeatureGroup() {
        return featureGroup;
    }

    /**
     * Appends to featureGroup using the same rule as every other setter.
     */
    public void setFeatureGroup(String featureGroup) {
        this.featureGroup = this.featureGroup != null ? this.featureGroup
            + featureGroup : featureGroup;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Feature Group----------"
                + this.featureGroup);
    }

    public String getName() {
        return name;
    }

    /**
     * Concatenation order matters: a first call with "Jo" and a second with "hn" gives "John",
     * while a null second argument gives "Jonull".
     */
    public void setName(String name) {
        this.name = this.name != null ? this.name + name : name;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setName-----------" + this.name);
    }

    public String getConference() {
        return conference;
    }

    /**
     * Appends to conference and logs the joined value when release is false.
     */
    public void setConference(String conference) {
        this.conference = this.conference != null ? this.conference + conference
            : conference;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Conference----------"
                + this.conference);
    }

    public String getInboundOutbound() {
        return inboundOutbound;
    }

    /**
     * Unlike its neighbours, this log line calls toString on the field, so a first call with null
     * throws NullPointerException in debug builds.
     */
    public void setInboundOutbound(String inboundOutbound) {
        this.inboundOutbound = this.inboundOutbound != null ? this.inboundOutbound
            + inboundOutbound : inboundOutbound;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setInboundOutbound-----------"
                + this.inboundOutbound.toString());
    }

    public String getSoftphone() {
        return softphone;
    }

    /**
     * Appends to softphone; the getter returns null until this has been called at least once with
     * a non-null value.
     */
    public void setSoftphone(String softphone) {
        this.softphone = this.softphone != null ? this.softphone + softphone
            : softphone;
        if (!Constants.release)
            Log.d("IFMC", "-------------*SoftPhone----------" + this.softphone);
    }

    public String getRecording() {
        return recording;
    }

    /**
     * Appends to recording and logs the accumulated setting in debug builds.
     */
    public void setRecording(String recording) {
        this.recording = this.recording != null ? this.recording + recording
            : recording;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setRecording----------"
                + this.recording);
    }

    public String getHaveVM() {
        return haveVM;
    }

    /**
     * Appends to haveVM; as with other flags, the stored text is not interpreted here.
     */
    public void setHaveVM(String haveVM) {
        this.haveVM = this.haveVM != null ? this.haveVM + haveVM : haveVM;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Have VM---------" + this.haveVM);
    }

    public String getClickToCall() {
        return clickToCall;
    }

    /**
     * Appends to clickToCall with the same null and concatenation rules as the other setters.
     */
    public void setClickToCall(String clickToCall) {
        this.clickToCall = this.clickToCall != null ? this.clickToCall
            + clickToCall : clickToCall;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Click 2 Call----------"
                + this.clickToCall);
    }

    public String getAllow3G() {
        return allow3G;
    }

    /**
     * Appends to allow3G; this field and allow3GVoip are separate and filled by separate calls.
     */
    public void setAllow3G(String allow3G) {
        this.allow3G = this.allow3G != null ? this.allow3G + allow3G : allow3G;
        if (!Constants.release)
            Log.d("IFMC", "-------------*ALLOW 3G----------" + this.allow3G);
    }

    public String getActivePhone() {
        return activePhone;
    }

    /**
     * Appends to activePhone and logs the result when release is false.
     */
    public void setActivePhone(String activePhone) {
        this.activePhone = this.activePhone != null ? this.activePhone
            + activePhone : activePhone;
        if (!Constants.release)
            Log.d("IFMC", "-------------*activePhone----------"
                + this.activePhone);
    }

    public String getAllow3GVoip() {
        return allow3GVoip;
    }

    /**
     * Appends to allow3GVoip independently of allow3G.
     */
    public void setAllow3GVoip(String allow3GVoip) {
        this.allow3GVoip = this.allow3GVoip != null ? this.allow3GVoip
            + allow3GVoip : allow3GVoip;
        if (!Constants.release)
            Log.d("IFMC", "-------------*ALLOW 3G VOIP----------"
                + this.allow3GVoip);
    }

    public String getAppVerAndroid() {
        return appVerAndroid;
    }

    /**
     * The version is kept as text, so any comparison with the running app's version has to be done
     * by callers; two calls join into one string.
     */
    public void setAppVerAndroid(String appVerAndroid) {
        this.appVerAndroid = this.appVerAndroid != null ? this.appVerAndroid
            + appVerAndroid : appVerAndroid;
        if (!Constants.release)
            Log.d("IFMC", "-------------*app version----------"
                + this.appVerAndroid);
    }

    public String getAppVerIphone() {
        return appVerIphone;
    }

    /**
     * Same rule as the Android version field, for its own separate field.
     */
    public void setAppVerIphone(String appVerIphone) {
        this.appVerIphone = this.appVerIphone != null ? this.appVerIphone
            + appVerIphone : appVerIphone;
        if (!Constants.release)
            Log.d("IFMC", "-------------*App version iPhone----------"
                + this.appVerIphone);
    }

    public String getBwUsername() {
        return bwUsername;
    }

    /**
     * Appends to bwUsername and, unlike the matching password setter, logs the full accumulated
     * value.
     */
    public void setBwUsername(String bwUsername) {
        this.bwUsername = this.bwUsername != null ? this.bwUsername
            + bwUsername : bwUsername;
        if (!Constants.release)
            Log.d("IFMC", "-------------*BwUsername----------"
                + this.bwUsername);
    }

    public String getBwPassword() {
        return bwPassword;
    }

    /**
     * Logs only a label, keeping the accumulated password text out of the debug log.
     */
    public void setBwPassword(String bwPassword) {
        this.bwPassword = this.bwPassword != null ? this.bwPassword
            + bwPassword : bwPassword;
        if (!Constants.release)
            Log.d("IFMC", "-------------*BwPassword----------");
    }

    public String getFixedNumber() {
        return fixedNumber;
    }

    /**
     * Appends to fixedNumber; with "12" stored, a call with "34" gives "1234".
     */
    public void setFixedNumber(String fixedNumber) {
        this.fixedNumber = this.fixedNumber != null ? this.fixedNumber
            + fixedNumber : fixedNumber;
        if (!Constants.release)
            Log.d("IFMC", "-------------*FixedNumber----------"
                + this.fixedNumber);
    }

    public String getIdd0060() {
        return idd0060;
    }

    /**
     * The parameter is named idd but it feeds idd0060, not iddStatus or iddPrefix.
     */
    public void setIdd0060(String idd) {
        this.idd0060 = this.idd0060 != null ? this.idd0060 + idd : idd;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setIdd0060----------" + this.idd0060);
    }

    public String getCnd0060() {
        return cnd0060;
    }

    /**
     * The parameter cnd is appended to cnd0060 under the same rule.
     */
    public void setCnd0060(String cnd) {
        this.cnd0060 = this.cnd0060 != null ? this.cnd0060 + cnd : cnd;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setCnd0060----------" + this.cnd0060);
    }

    public String getCompanyDN() {
        return companyDN;
    }

    /**
     * Appends to companyDN and logs the joined value in debug builds.
     */
    public void setCompanyDN(String companyDN) {
        this.companyDN = this.companyDN != null ? this.companyDN + companyDN
            : companyDN;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setCompanyDN----------"
                + this.companyDN);
    }

    public String getMustChange() {
        return mustChange;
    }

    /**
     * Appends to mustChange; the text is stored, not acted on, here.
     */
    public void setMustChange(String mustChange) {
        this.mustChange = this.mustChange != null ? this.mustChange + mustChange
            : mustChange;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Must Change---------" + this.mustChange);
    }

    public String getIddStatus() {
        return iddStatus;
    }

    /**
     * Appends to iddStatus, which is a separate field from idd0060 and iddPrefix.
     */
    public void setIddStatus(String iddStatus) {
        this.iddStatus = this.iddStatus != null ? this.iddStatus + iddStatus
            : iddStatus;
        if (!Constants.release)
            Log.d("IFMC", "-------------*idd status---------" + this.iddStatus);
    }

    public String getVoicemail() {
        return voicemail;
    }

    /**
     * Appends to voicemail, independent of the haveVM field above.
     */
    public void setVoicemail(String voicemail) {
        this.voicemail = this.voicemail != null ? this.voicemail + voicemail
            : voicemail;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setVoicemail---------" + this.voicemail);
    }

    public String getIntlProfile() {
        return intlProfile;
    }

    /**
     * Appends to intlProfile; localProfile is kept separately by the next setter.
     */
    public void setIntlProfile(String intlProfile) {
        this.intlProfile = this.intlProfile != null ? this.intlProfile
            + intlProfile : intlProfile;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setIntlProfile---------"
                + this.intlProfile);
    }

    public String getLocalProfile() {
        return localProfile;
    }

    /**
     * Appends to localProfile under the same rule.
     */
    public void setLocalProfile(String localProfile) {
        this.localProfile = this.localProfile != null ? this.localProfile
            + localProfile : localProfile;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setLocalProfile---------"
                + this.localProfile);
    }

    public String getAllowSMSCallBack() {
        return allowSMSCallBack;
    }

    /**
     * Appends to allowSMSCallBack and logs the joined value when release is false.
     */
    public void setAllowSMSCallBack(String allowSMSCallBack) {
        this.allowSMSCallBack = this.allowSMSCallBack != null ? this.allowSMSCallBack
            + allowSMSCallBack : allowSMSCallBack;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setAllowSMSCallBack---------"
                + this.allowSMSCallBack);
    }

    public String getStatus() {
        return status;
    }

    /**
     * Works on this class's own private status field with the same append rule as every other
     * setter.
     */
    public void setStatus(String status) {
        this.status = this.status != null ? this.status + status : status;
        if (!Constants.release)
            Log.d("IFMC", "-------------*status---------" + this.status);
    }

    public String getEfaxNum() {
        return efaxNum;
    }

    /**
     * Appends to efaxNum; the three efax fields are filled independently.
     */
    public void setEfaxNum(String efaxNum) {
        this.efaxNum = this.efaxNum != null ? this.efaxNum + efaxNum : efaxNum;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setEfaxNum---------" + this.efaxNum);
    }

    public String getEfaxToEmail() {
        return efaxToEmail;
    }

    /**
     * Appends to efaxToEmail and logs the accumulated text in debug builds.
     */
    public void setEfaxToEmail(String efaxToEmail) {
        this.efaxToEmail = this.efaxToEmail != null ? this.efaxToEmail
            + efaxToEmail : efaxToEmail;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setEfaxToEmail---------"
                + this.efaxToEmail);
    }

    public String getEfaxClass() {
        return efaxClass;
    }

    /**
     * Appends to efaxClass under the same rule.
     */
    public void setEfaxClass(String efaxClass) {
        this.efaxClass = this.efaxClass != null ? this.efaxClass + efaxClass
            : efaxClass;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setEfaxClass---------"
                + this.efaxClass);
    }

    public String getUDID() {
        return UDID;
    }

    /**
     * The parameter shadows the field, so this.UDID is the stored value and UDID alone is the
     * incoming chunk.
     */
    public void setUDID(String UDID) {
        this.UDID = this.UDID != null ? this.UDID + UDID : UDID;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setUDID---------" + this.UDID);
    }

    public String getPersonalContactList() {
        return personalContactList;
    }

    /**
     * The whole list is one string; successive chunks are joined end to end, so any separators
     * must already be in the text passed in.
     */
    public void setPersonalContactList(String personalContactList) {
        this.personalContactList = this.personalContactList != null ? this.personalContactList
            + personalContactList : personalContactList;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setPersonalContactList---------"
                + this.personalContactList);
    }

    public String getCompanyContactListUid() {
        return companyContactListUid;
    }

    /**
     * Appends to companyContactListUid and logs the result when release is false.
     */
    public void setCompanyContactListUid(String companyContactListUid) {
        this.companyContactListUid = this.companyContactListUid != null ? this.companyContactListUid
            + companyContactListUid : companyContactListUid;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setCompanyContactListUid---------"
                + this.companyContactListUid);
    }

    public String getSipAuthUser() {
        return sipAuthUser;
    }

    /**
     * Appends to sipAuthUser; unlike the SIP password, the accumulated value is logged in debug
     * builds.
     */
    public void setSipAuthUser(String sipAuthUser) {
        this.sipAuthUser = this.sipAuthUser != null ? this.sipAuthUser
            + sipAuthUser : sipAuthUser;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Sip Auth User---------"
                + this.sipAuthUser);
    }

    public String getIddPrefix() {
        return iddPrefix;
    }

    /**
     * Appends to iddPrefix; with "00" stored, a call with "1" leaves "001".
     */
    public void setIddPrefix(String iddPrefix) {
        this.iddPrefix = (this.iddPrefix) != null ? this.iddPrefix + iddPrefix
            : iddPrefix;
        if (!Constants.release)
            Log.d("IFMC", "-------------*idd Prefix---------"
                + this.iddPrefix);
    }

    public String getBlockingPrefix() {
        return blockingPrefix;
    }

    /**
     * The prefix list is held as a single string with no splitting here, so two chunks join with
     * no separator unless the caller includes one.
     */
    public void setBlockingPrefix(String blockingPrefix) {
        this.blockingPrefix = (this.blockingPrefix) != null ? this.blockingPrefix
            + blockingPrefix : blockingPrefix;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Block List---------"
                + this.blockingPrefix);
    }

    public String getSmsGatewayDest() {
        return smsGatewayDest;
    }

    /**
     * Appends to smsGatewayDest, separate from smsComdDest.
     */
    public void setSmsGatewayDest(String smsGatewayDest) {
        this.smsGatewayDest = (this.smsGatewayDest) != null ? this.smsGatewayDest
            + smsGatewayDest : smsGatewayDest;
        if (!Constants.release)
            Log.d("IFMC", "-------------*setSmsGatewayDest---------"
                + this.smsGatewayDest);
    }

    public String getIDDWhiteList() {
        return iddWhiteList;
    }

    /**
     * The accessor names use IDDWhiteList while the field is iddWhiteList; the parameter idd is
     * appended to that field.
     */
    public void setIDDWhiteList(String idd) {
        this.iddWhiteList = this.iddWhiteList != null ? this.iddWhiteList + idd
            : idd;
        if (!Constants.release)
            Log.d("IFMC", "-------------*IDD White List---------"
                + this.iddWhiteList);
    }

    public String getBizCategory() {
        return bizCategory;
    }

    /**
     * Appends to bizCategory and logs the result in debug builds.
     */
    public void setBizCategory(String bizCategory) {
        this.bizCategory = (this.bizCategory) != null ? this.bizCategory
            + bizCategory : bizCategory;
        if (!Constants.release)
            Log.d("IFMC", "-------------*BizCategory---------"
                + this.bizCategory);
    }

    /**
     * Declared after the methods but still an ordinary instance field that starts null like the
     * others.
     */
    private String accountRole; // [CEO], [GROUP CEO], [other]

    public String getAccountRole() {
        return accountRole;
    }

    /**
     * The parameter role is appended to accountRole; a second call extends the stored text rather
     * than replacing it.
     */
    public void setAccountRole(String role) {
        this.accountRole = (this.accountRole) != null ? this.accountRole + role
            : role;
        if (!Constants.release)
            Log.d("IFMC", "-------------*Role---------" + this.accountRole);
    }

    /**
     * Appends to idapStatus; here the setter comes before its getter, unlike the rest of the
     * class.
     */
    public void setIdapStatus(String idapStatus) {
        this.idapStatus = (this.idapStatus) != null ? this.idapStatus + idapStatus
            : idapStatus;
        if (!Constants.release)
            Log.d("IFMC", "-------------*IDAPStatus---------" + this.idapStatus);
    }

    /**
     * Returns the accumulated idapStatus text, or null if setIdapStatus has never been called with
     * a non-null value.
     */
    public String getIdapStatus() {
        return idapStatus;
    }
}
