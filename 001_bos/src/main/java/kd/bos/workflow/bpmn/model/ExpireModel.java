/*
 * Expiry settings of a node: the expirebtn flag; the expire time, expire type, time unit and
 * expression type as strings; and a list of TimeControl entries. The strings are stored as given,
 * and nothing here parses the time.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class ExpireModel extends BaseElement {

    protected boolean expirebtn;

    public boolean isExpirebtn() {
        return expirebtn;
    }

    protected String expireTime;

    public String getExpireTime() {
        return expireTime;
    }

    protected String expireType;

    public String getExpireType() {
        return expireType;
    }

    protected String timeUnit;

    public String getTimeUnit() {
        return timeUnit;
    }

    protected String expressionType;

    public String getExpressionType() {
        return expressionType;
    }

    protected List<TimeControl> timeControls;

    public List<TimeControl> getTimeControls() {
        return timeControls;
    }

}
