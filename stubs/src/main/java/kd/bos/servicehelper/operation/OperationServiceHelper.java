/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Runs an entity operation on stored objects: save stores them, delete removes them, submit /
 * unsubmit / audit / unaudit set the bill status (billstatus B / A / C / B) and enable / disable
 * the field "enable" (1 / 0), and store them.
 */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entityNumber,
                ORM.create().load(entityNumber, new QFilter[] {new QFilter("id", "in", pks)}, null, -1), option);
    }

    /**
     * The option is never read and no validator or operation plugin runs: the status is set and
     * the objects are stored or deleted at once. The platform's operation service, by contrast,
     * runs the operation's validation and plugins first and can refuse objects.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        if (operate == null) {
            result.setSuccess(false);
            result.setMessage("The entity " + entityNumber + " has no operation " + operationKey);
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(ErrorLevel.Error, entityNumber, result.getMessage()));
            return result;
        }
        String type = (String) operate.get("type");
        if ("delete".equals(type)) {
            Object[] pks = new Object[dataEntities.length];
            for (int i = 0; i < pks.length; i++) {
                pks[i] = dataEntities[i].getPkValue();
            }
            if (pks.length > 0) {
                ORM.create().delete(entityNumber, new QFilter[] {new QFilter("id", "in", pks)});
            }
            result.getSuccessPkIds().addAll(Arrays.asList(pks));
        } else {
            for (DynamicObject obj : dataEntities) {
                setStatus(obj, type);
            }
            result.getSuccessPkIds().addAll(Arrays.asList(ORM.create().save(dataEntities)));
        }
        result.setSuccess(true);
        return result;
    }

    private static void setStatus(DynamicObject obj, String type) {
        switch (type) {
            case "submit":
            case "unaudit":
                obj.set("billstatus", "B");
                break;
            case "unsubmit":
                obj.set("billstatus", "A");
                break;
            case "audit":
                obj.set("billstatus", "C");
                break;
            case "enable":
                obj.set("enable", "1");
                break;
            case "disable":
                obj.set("enable", "0");
                break;
            default:
                break;
        }
    }
}
