/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Bill conversion. The stand-in's one rule: a target bill per source bill, with the values of the
 * fields both entities have (but key, bill number and status); the target starts as saved-not-
 * submitted (billstatus A) and the tracker links it to its source. Named rules are not kept.
 */
public class ConvertServiceHelper {
    private static final List<String> NOT_COPIED = List.of("id", "billno", "billstatus");

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        if (!args.getRuleIds().isEmpty()) {
            result.setMessage("No conversion rule " + args.getRuleIds() + " from " + args.getSourceEntityNumber()
                    + " to " + args.getTargetEntityNumber());
            return result;
        }
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        ORM orm = ORM.create();
        DynamicObject[] sources = orm.load(args.getSourceEntityNumber(), new QFilter[] {new QFilter("id", "in", pks)}, null, -1);
        if (sources.length == 0) {
            result.setMessage("No source bill " + pks + " of " + args.getSourceEntityNumber());
            return result;
        }
        for (DynamicObject source : sources) {
            DynamicObject target = orm.newDynamicObject(args.getTargetEntityNumber());
            for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
                String name = p.getName();
                if (!NOT_COPIED.contains(name.toLowerCase(Locale.ROOT)) && !(p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey())
                        && target.getDataEntityType().getProperty(name) != null) {
                    target.set(name, source.get(name));
                }
            }
            if (target.getDataEntityType().getProperty("billstatus") != null) {
                target.set("billstatus", "A");
            }
            target.set("id", orm.genLongId(args.getTargetEntityNumber()));
            result.getTargets().add(target);
        }
        if (args.isAutoSave()) {
            orm.save(result.getTargets().toArray(new DynamicObject[0]));
        }
        for (int i = 0; i < sources.length; i++) {
            BFTrackerServiceHelper.link(args.getSourceEntityNumber(), sources[i].getPkValue(), args.getTargetEntityNumber(),
                    result.getTargets().get(i).getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
