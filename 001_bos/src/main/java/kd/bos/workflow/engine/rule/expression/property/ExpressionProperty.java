package kd.bos.workflow.engine.rule.expression.property;

public class ExpressionProperty {

    private String number;

    public String getNumber() {
        return number;
    }

    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    private int entryCount;

    public int getEntryCount() {
        return entryCount;
    }

    private String entryPath;

    public String getEntryPath() {
        return entryPath;
    }

    private String controlType;

    public String getControlType() {
        return controlType;
    }

    private String valuetype;

    public String getValuetype() {
        return valuetype;
    }

    private String expression;

    public String getExpression() {
        return expression;
    }

    private String comparetype;

    public String getComparetype() {
        return comparetype;
    }

    private boolean hasquotes;

    public boolean isHasquotes() {
        return hasquotes;
    }

    private String type;

    public String getType() {
        return type;
    }

    private String param;

    public String getParam() {
        return param;
    }

    private String items;

    public String getItems() {
        return items;
    }

    private String multiPropKey;

    public String getMultiPropKey() {
        return multiPropKey;
    }

    private String parseType;

    public String getParseType() {
        return parseType;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public void setComparetype(String comparetype) {
        this.comparetype = comparetype;
    }

    public void setHasquotes(boolean hasquotes) {
        this.hasquotes = hasquotes;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public void setMultiPropKey(String multiPropKey) {
        this.multiPropKey = multiPropKey;
    }

    public void setParseType(String parseType) {
        this.parseType = parseType;
    }
}
