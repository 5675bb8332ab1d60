/*
 * A plain bean that carries what the dimension selector needs. Callers fill it through the
 * setters, and WfCustomReportRelationUtil.openWindow reads each getter into a custom parameter of
 * the same meaning. selectInfo is not sent whole: openWindow unpacks it into the radio, name and
 * info option parameters. SelectInfo also stands on its own as the value the selector hands back.
 */
package kd.bos.workflow.management.plugin.basedatafiltertools;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * What the dimension selector is opened with: the dimension's base entity, the bill entity, the
 * caption, the process model and the earlier choice; SelectInfo is the choice it returns.
 */
public class FilterDimemsionParam {

    /**
     * Number of the base entity whose values the dimension takes; openWindow sends it as
     * filterdimension.
     */
    private String filterDimension;
    /**
     * Bill entity number, which openWindow sends as entityNumber.
     */
    private String entityNumber;
    /**
     * Caption of the selector window; when null, openWindow leaves the caption unset.
     */
    private String controlName;
    /**
     * Process model as JSON; when null, openWindow sends no bpmnModel parameter.
     */
    private String modelJson;
    /**
     * Earlier choice; it stays null until setSelectInfo is called, and while it is null no option
     * parameters are sent.
     */
    private SelectInfo selectInfo;

    public String getFilterDimension() {
        return filterDimension;
    }

    public void setFilterDimension(String filterDimension) {
        this.filterDimension = filterDimension;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getControlName() {
        return controlName;
    }

    public void setControlName(String controlName) {
        this.controlName = controlName;
    }

    public String getModelJson() {
        return modelJson;
    }

    public void setModelJson(String modelJson) {
        this.modelJson = modelJson;
    }

    public SelectInfo getSelectInfo() {
        return selectInfo;
    }

    /**
     * Always builds a new SelectInfo with a null entityNumber, so an earlier choice is replaced
     * rather than merged.
     */
    public void setSelectInfo(String selectType, String showName, String parseInfo) {
        this.selectInfo = new SelectInfo(null, selectType, showName, parseInfo);
    }

    /**
     * A chosen dimension value: how it is given (constant, business field or expression), the
     * text shown for it and the value parsed at run time. Its string form is its JSON.
     */
    public static class SelectInfo {

        /**
         * setSelectInfo of the outer class leaves this null; only the four-argument constructor or
         * setEntityNumber fills it.
         */
        private String entityNumber;
        private String selectType;
        private String showName;
        private String parseInfo;

        /**
         * Lets the object be built empty and then filled through its setters.
         */
        public SelectInfo() {
        }

        public SelectInfo(String entityNumber, String selectType, String showName, String parseInfo) {
            this.entityNumber = entityNumber;
            this.selectType = selectType;
            this.showName = showName;
            this.parseInfo = parseInfo;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getSelectType() {
            return selectType;
        }

        public void setSelectType(String selectType) {
            this.selectType = selectType;
        }

        public String getShowName() {
            return showName;
        }

        public void setShowName(String showName) {
            this.showName = showName;
        }

        public String getParseInfo() {
            return parseInfo;
        }

        public void setParseInfo(String parseInfo) {
            this.parseInfo = parseInfo;
        }

        @Override
        public String toString() {
            // Callers that log or store the choice get this JSON text rather than an identity
            // string.
            return SerializationUtils.toJsonString(this);
        }
    }
}
