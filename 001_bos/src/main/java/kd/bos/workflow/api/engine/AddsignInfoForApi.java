/*
 * Carries the parameters of an add-sign request as a plain serializable bean. @ApiModel and
 * @ApiParam describe its fields to the open API layer, and @KSObject and @KSMethod expose the bean
 * and every getter and setter to scripts. Callers fill it through the setters and read it back
 * through the getters. The class itself checks nothing: "required" is only annotation metadata,
 * and any field may stay null.
 */
package kd.bos.workflow.api.engine;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * API加签信息
 */
@KSObject
@ApiModel
public class AddsignInfoForApi implements Serializable {

    /**
     * Keep this value fixed, because changing it makes earlier serialized forms fail to
     * deserialize.
     */
    private static final long serialVersionUID = 812087755622049197L;

    /**
     * The getter returns this same map instance, so a caller who edits the returned map changes
     * this bean.
     */
    @ApiParam(value = "加签说明", required = true)
    private Map<String, String> addSingMsg;

    /**
     * The annotation documents only addsignbefore and addsignafter, but the setter stores any
     * string unchecked.
     */
    @ApiParam(value = "加签方式(addsignbefore表示前加签，addsignafter表示后加签)", required = true)
    private String addSignType;

    /**
     * A Boolean wrapper, so an unset value stays null rather than false, and unboxing it without a
     * check throws NullPointerException.
     */
    @ApiParam(value = "允许再加签", required = true)
    private Boolean allowAddSign;

    @ApiParam(value = "加签处理方式", required = true)
    private String addSignDealType;

    @ApiParam(value = "会审模式", required = true)
    private String yzjType;

    /**
     * The setter keeps the caller's list reference without copying it, so later edits to that list
     * show here too.
     */
    @ApiParam(value = "加签人", required = true)
    private List<Long> userIds;

    /**
     * This is the only parameter not marked required.
     */
    @ApiParam(value = "节点名称")
    private List<LocaleString> nodeNames;

    @KSMethod
    public Map<String, String> getAddSingMsg() {
        return addSingMsg;
    }

    @KSMethod
    public void setAddSingMsg(Map<String, String> addSingMsg) {
        this.addSingMsg = addSingMsg;
    }

    @KSMethod
    public String getAddSignType() {
        return addSignType;
    }

    @KSMethod
    public void setAddSignType(String addSignType) {
        this.addSignType = addSignType;
    }

    @KSMethod
    public Boolean getAllowAddSign() {
        return allowAddSign;
    }

    @KSMethod
    public void setAllowAddSign(Boolean allowAddSign) {
        this.allowAddSign = allowAddSign;
    }

    @KSMethod
    public String getAddSignDealType() {
        return addSignDealType;
    }

    @KSMethod
    public void setAddSignDealType(String addSignDealType) {
        this.addSignDealType = addSignDealType;
    }

    @KSMethod
    public String getYzjType() {
        return yzjType;
    }

    @KSMethod
    public void setYzjType(String yzjType) {
        this.yzjType = yzjType;
    }

    @KSMethod
    public List<Long> getUserIds() {
        return userIds;
    }

    @KSMethod
    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    @KSMethod
    public List<LocaleString> getNodeNames() {
        return nodeNames;
    }

    @KSMethod
    public void setNodeNames(List<LocaleString> nodeNames) {
        this.nodeNames = nodeNames;
    }

}
