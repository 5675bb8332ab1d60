/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

/** The current request: one user, org and locale per thread, set by the host example. */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * These fields start as fixed values in this stub (user "1" named "admin", org 1, tenant
     * "local", a local client URL), so the first context of every thread acts as that one user;
     * the platform instead takes them from the signed-in session.
     */
    private String userId = "1";
    private String userName = "admin";
    private String userOpenId = "1";
    private long orgId = 1L;
    private String accountId = "1";
    private String tenantId = "1";
    private String tenantCode = "local";
    private String client = "web";
    private String traceId = UUID.randomUUID().toString();
    private String globalSessionId = UUID.randomUUID().toString();
    private String loginIP = "127.0.0.1";
    private Lang lang = Lang.zh_CN;
    private String clientUrl = "http://localhost:8080/ierp";
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** A new empty context, made the current one. */
    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        CURRENT.set(rc);
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
