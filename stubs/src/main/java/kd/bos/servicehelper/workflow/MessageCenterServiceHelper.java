/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.Map;

import kd.bos.url.UrlService;

/** The platform's message center. */
public class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    /**
     * The address that opens a message's form for the bill: the context address with the form, the
     * mobile form, the bill id and the other parameters as query values; under "data".
     */
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> param) {
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl()).append("/index.html?formId=").append(formId);
        if (mobFormId != null) {
            url.append("&mobFormId=").append(mobFormId);
        }
        if (pkId != null) {
            url.append("&pkId=").append(pkId);
        }
        if (param != null) {
            for (Map.Entry<String, Object> e : param.entrySet()) {
                url.append('&').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        Map<String, Object> ret = new HashMap<>();
        ret.put("success", Boolean.TRUE);
        ret.put("data", url.toString());
        return ret;
    }
}
