package kd.wfroute.rel.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The application (cloud wfroute, app rel) that a collaboration definition of the route test names: its user service. */
public class ServiceFactory {

    public static Object getService(String name) {
        return new ServiceFactory();
    }

    /** The user named by the collaboration parameter "user". */
    public List<Long> users(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return Collections.singletonList(Long.valueOf(params.get("user").toString()));
    }
}
