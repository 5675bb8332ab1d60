/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.ORM;

/** Writes operation log entries as rows of the entity bos_log_app. */
public class LogServiceHelper {
    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        ORM orm = ORM.create();
        DynamicObject log = orm.newDynamicObject("bos_log_app");
        log.set("bizappid", info.getBizAppID());
        log.set("bizobjid", info.getBizObjID());
        log.set("clientip", info.getClientIP());
        log.set("clienttype", info.getClientType());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("optime", info.getOpTime());
        log.set("org", info.getOrgID());
        log.set("user", info.getUserID());
        orm.save(new DynamicObject[] {log});
    }
}
