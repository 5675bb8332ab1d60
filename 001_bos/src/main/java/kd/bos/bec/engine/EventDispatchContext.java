/*
 * Carries everything a service job of the event center needs in one serializable bean.
 * DefaultEvtJobManager.createCommonEvtJob turns the bean into JSON as the handler configuration of
 * the job. The constructor snapshots the dispatcher's request context, and the builder of the
 * dispatch fills every other field through the setters.
 */
package kd.bos.bec.engine;

import java.io.Serializable;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.WfUtils;

/**
 * What a service job of the event center needs from its dispatch: the event, its JSON payload, the
 * subscription and service it runs for, the error handling of the subscription and the request
 * context of the dispatcher (the job runs later under that context). It is stored as the job's
 * handler configuration.
 */
public class EventDispatchContext implements Serializable {
    /**
     * The fixed version id keeps serialized instances readable for as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Named like the "_requestContext_" key that DefaultEvtJobManager.createEventDispatchJob puts
     * in its configuration map, so both kinds of job configuration carry the dump under that name.
     */
    private Map<String, Object> _requestContext_;
    private KDBizEvent event;
    private String json;
    private Long subscriptionId;
    private String subscriptionNumber;
    private String subscriptionConfig;
    private Long serviceId;
    private String serviceNumber;
    private String errorNotify;
    private String errorStrategy;
    private String executorvalue;

    /**
     * The snapshot is taken at construction, on the dispatching thread. When no request context is
     * bound, the field stays null until set_requestContext_ is called.
     */
    public EventDispatchContext() {
        if (RequestContext.get() != null) {
            this._requestContext_ = WfUtils.dumpRequestContext(RequestContext.get());
        }
    }

    public Map<String, Object> get_requestContext_() {
        return _requestContext_;
    }

    public void set_requestContext_(Map<String, Object> _requestContext_) {
        this._requestContext_ = _requestContext_;
    }

    public KDBizEvent getEvent() {
        return event;
    }

    public void setEvent(KDBizEvent event) {
        this.event = event;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionNumber() {
        return subscriptionNumber;
    }

    public void setSubscriptionNumber(String subscriptionNumber) {
        this.subscriptionNumber = subscriptionNumber;
    }

    public String getSubscriptionConfig() {
        return subscriptionConfig;
    }

    public void setSubscriptionConfig(String subscriptionConfig) {
        this.subscriptionConfig = subscriptionConfig;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getErrorNotify() {
        return errorNotify;
    }

    public void setErrorNotify(String errorNotify) {
        this.errorNotify = errorNotify;
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public void setErrorStrategy(String errorStrategy) {
        this.errorStrategy = errorStrategy;
    }

    public String getExecutorvalue() {
        return executorvalue;
    }

    public void setExecutorvalue(String executorvalue) {
        this.executorvalue = executorvalue;
    }
}
