/*
 * Holds one node of the expression picker as a plain bean whose setters store values without
 * checks or derivation, so the code that builds it must keep related fields consistent.
 * ExpressionPropUtils fills number, path, expression, name, full name and prefix together, then
 * sets type, entry and value details according to the kind of node. setExpression alone leaves
 * prefix unchanged.
 */
package kd.bos.workflow.engine.rule.expression.property;

public class ExpressionProperty implements IExpressionProperty {

    private String number;

    public String getNumber() {
        return number;
    }

    /**
     * Entity the property refers to, either the bill or a base data type; on function nodes it
     * holds "scope_dataType" instead.
     */
    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Number of entries on the path: 0 on the bill, 1 inside an entry, 2 in an entry of an entry;
     * entryPath joins their keys with dots, e.g. "items.sub".
     */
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

    /**
     * Dot path from the root level, e.g. "model.items.qty"; its first segment is normally the
     * prefix, and the picker finds a node's children by walking it.
     */
    private String expression;

    public String getExpression() {
        return expression;
    }

    private String comparetype;

    public String getComparetype() {
        return comparetype;
    }

    /**
     * True when values of this property are written in quotes; it stays false for numbers,
     * decimals and booleans.
     */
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

    private String name;

    /**
     * Display path built from the parent's full name (or its name when that is empty) plus a dot
     * and this node's name.
     */
    private String fullName;

    private String prefix;

    private String path;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public void setEntryPath(String entryPath) {
        this.entryPath = entryPath;
    }
}
