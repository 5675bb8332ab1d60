/*
 * A plain settings bean with a getter and setter for each field. MsgServiceCache stores it as JSON
 * text through fastjson and parses it back, and that round trip goes through these accessors, so a
 * field added without both would be lost in the cache. Some fields hold raw JSON text that other
 * code parses further.
 */
package kd.bos.message.channel.model;

import java.io.Serializable;

/**
 * One message channel's settings (a row of msg_channel): the mail server, the SMS service or the
 * app of an outside messenger (agentid, appkey, appsecret, corpid from its mobile app config).
 */
public class MsgChannelInfo implements Serializable {
    /**
     * Fixes the version of the Java-serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The channel number, which is also the key the cache stores this object under.
     */
    private String number;
    private String name;
    private String serviceclass;
    private String smtphost;
    private String smtpport;
    private String username;
    /**
     * The password as read from the channel row; no conversion happens here.
     */
    private String password;
    private String fromaccount;
    /**
     * Already reduced to a single language when the object is built from the row.
     */
    private String fromusername;
    /**
     * A primitive, so it reads false when the JSON text lacks it.
     */
    private boolean tls;
    private String domain;
    private String smsapiurl;
    private String smscode;
    private String clientid;
    private String clientsecret;
    /**
     * Raw JSON text; when it holds an object, the four app fields below are taken from it.
     */
    private String mobileappconfig;
    /**
     * Raw JSON text, parsed into a map by MessageChannelUtils.getChannelConfig.
     */
    private String config;
    /**
     * agentid, appkey, appsecret and corpid are derived from mobileappconfig, not read from
     * columns of their own.
     */
    private String agentid;
    private String appkey;
    private String appsecret;
    private String corpid;

    /**
     * The accessors only read and write their field, with no checks or defaults.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The channel name in every language, as JSON text. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceclass() {
        return serviceclass;
    }

    public void setServiceclass(String serviceclass) {
        this.serviceclass = serviceclass;
    }

    public String getSmtphost() {
        return smtphost;
    }

    public void setSmtphost(String smtphost) {
        this.smtphost = smtphost;
    }

    public String getSmtpport() {
        return smtpport;
    }

    public void setSmtpport(String smtpport) {
        this.smtpport = smtpport;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromaccount() {
        return fromaccount;
    }

    public void setFromaccount(String fromaccount) {
        this.fromaccount = fromaccount;
    }

    public String getFromusername() {
        return fromusername;
    }

    public void setFromusername(String fromusername) {
        this.fromusername = fromusername;
    }

    /**
     * Uses the boolean "is" form, which fastjson maps to the property tls.
     */
    public boolean isTls() {
        return tls;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSmsapiurl() {
        return smsapiurl;
    }

    public void setSmsapiurl(String smsapiurl) {
        this.smsapiurl = smsapiurl;
    }

    public String getSmscode() {
        return smscode;
    }

    public void setSmscode(String smscode) {
        this.smscode = smscode;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }

    public void setClientsecret(String clientsecret) {
        this.clientsecret = clientsecret;
    }

    public String getMobileappconfig() {
        return mobileappconfig;
    }

    public void setMobileappconfig(String mobileappconfig) {
        this.mobileappconfig = mobileappconfig;
    }

    /** The retry settings as JSON text, e.g. {"timestep":60,"retries":3}. */
    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getAgentid() {
        return agentid;
    }

    public void setAgentid(String agentid) {
        this.agentid = agentid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getAppsecret() {
        return appsecret;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }

    public String getCorpid() {
        return corpid;
    }

    public void setCorpid(String corpid) {
        this.corpid = corpid;
    }
}
