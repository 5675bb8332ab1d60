/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package de.odysseus.el.function;

import kd.bos.dataentity.entity.DynamicObject;

/** What the evaluation knows about the argument of a function being called in an expression. */
public class ArgsDescription {
    private final String methodName;
    private final boolean canCalculator;
    private DynamicObject dynamicObj;
    private String property;
    private Object extraAttributes;
    private Object specialVal;

    public ArgsDescription(String methodName, boolean canCalculator) {
        this.methodName = methodName;
        this.canCalculator = canCalculator;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean isCanCalculator() {
        return canCalculator;
    }

    public DynamicObject getDynamicObj() {
        return dynamicObj;
    }

    public void setDynamicObj(DynamicObject dynamicObj) {
        this.dynamicObj = dynamicObj;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Object getExtraAttributes() {
        return extraAttributes;
    }

    public void setExtraAttributes(Object extraAttributes) {
        this.extraAttributes = extraAttributes;
    }

    public Object getSpecialVal() {
        return specialVal;
    }

    public void setSpecialVal(Object specialVal) {
        this.specialVal = specialVal;
    }
}
