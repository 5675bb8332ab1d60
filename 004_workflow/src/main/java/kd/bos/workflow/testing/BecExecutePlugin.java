/*
 * Event-service plugin that sends message-center notifications for business events and supplies
 * recipients and links for them. handleEvent branches on the event type. For an entity event it
 * loads the first business record, reads the event name from the event tables, and messages that
 * record's creator and modifier. For any other event it messages two users looked up by phone. The
 * recipient methods resolve users by phone; calculateUserIds maps each business key, from the
 * entity event or a JSON source, to one shared list. buildUrl and buildBillUrl take links from the
 * "data" entry that builMessageUrl returns.
 */
package kd.bos.workflow.testing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

/**
 * 提供给单元测试用
 * 
 */
public class BecExecutePlugin implements IEventServicePlugin {

    private static final String BUSINESSKEY = "businesskey";

    private static final String BOS_USER = "bos_user";

    private static final String BOS_WF_UNITTEST = "bos-wf-unittest";

    private static final String PHONE = "phone";

    private static final String FNAME = "fname";

    private static final String FCREATER = "fcreater";

    private static Log logger = LogFactory.getLog(BecExecutePlugin.class);

    /**
     * Both branches send one message and return 1. The entity branch needs the record to have
     * creator and modifier references.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // 给创建者，修改者发一条消息
        if (evt instanceof EntityEvent) {
            // Only the first business key is used, so the key list must not be empty or get(0)
            // throws.
            String businesskey = ((EntityEvent)evt).getBusinesskeys().get(0);
            String entityNumber = ((EntityEvent)evt).getEntityNumber();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);

            // 获取事件名称
            Long evtID = evt.getEventId();
            Object[] evtIDs = new Object[] {evtID};
            // Joins the event row to its localized name rows; the event id is bound to the single
            // ? parameter.
            String sql =
                " SELECT b.fname,a.fcreater FROM t_evt_event a LEFT JOIN t_evt_event_l b ON a.FID = b.FID WHERE a.FID= ?";
            DataSet ds = DB.queryDataSet("bec.executePlugin", DBRoute.workflow, sql, evtIDs);
            Iterator<Row> iter = ds.iterator();
            Map<Object, Object> valMap = new HashMap<>();
            // Each row overwrites both map entries, so with several localized rows the last one
            // wins. With no rows the map stays empty and the name formats as "null".
            while (iter.hasNext()) {
                Row r = iter.next();
                String fname = r.getString(FNAME);
                Long fcreater = r.getLong(FCREATER);
                valMap.put(FNAME, fname);
                valMap.put(FCREATER, fcreater);
            }
            MessageInfo info = new MessageInfo();
            info.setTitle(ResManager.loadKDString("事件中心插件测试", "BecExecutePlugin_1", BOS_WF_UNITTEST, new Object[0]));
            StringBuilder sb = new StringBuilder();
            sb.append("EntityNumber:").append(entityNumber).append("<br />");
            sb.append("EntityNumber:").append(obj.get("billno")).append("<br />");
            sb.append("Businesskey:").append(businesskey).append("<br />");
            // The localized template has one %s, filled with the event name read above.
            sb.append(String.format(
                ResManager.loadKDString("%s事件，执行插件成功。", "BecExecutePlugin_2", BOS_WF_UNITTEST, new Object[0]),
                valMap.get(FNAME)));
            info.setContent(sb.toString());
            List<Long> userIds = new ArrayList<>();
            // creator and modifier are reference fields held as DynamicObjects; their id values
            // become recipients. If both are the same user, that id is added twice.
            DynamicObject creator = (DynamicObject)obj.get("creator");
            Long creatorId = (Long)creator.get("id");
            DynamicObject modifier = (DynamicObject)obj.get("modifier");
            Long modifierId = (Long)modifier.get("id");
            userIds.add(creatorId);
            userIds.add(modifierId);
            info.setUserIds(userIds);
            info.setType("message");
            info.setEntityNumber(entityNumber);
            // The tag carries an English value and a localized Chinese value, set separately.
            ILocaleString messageTag = new LocaleString();
            messageTag.setLocaleValue_en("bec");
            messageTag.setLocaleValue_zh_CN(ResManager.loadKDString("事件中心", "BecExecutePlugin_1", BOS_WF_UNITTEST, new Object[0]));
            info.setMessageTag(messageTag);
            info.setNotifyType("yunzhijia");
            // Sends synchronously through the helper; the message type, tag and notify type set
            // above travel with it.
            MessageCenterServiceHelper.sendMessage(info);
            return 1;
        }
        // 给指定的人，发一条消息
        List<Long> userIds = new ArrayList<>();
        // Fallback for events that are not EntityEvent: recipients are two users found by phone.
        // Each phone is expected to match a user, since getPkValue is called on the result
        // directly.
        QFilter[] selectValueFilters = new QFilter[] {new QFilter(PHONE, "=", "10000000001")};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BOS_USER, "id", selectValueFilters);
        // The primary key arrives as Object and is turned into Long through its string form.
        userIds.add(Long.valueOf(String.valueOf(dynamicObject.getPkValue())));
        QFilter[] selectValueFilters2 = new QFilter[] {new QFilter(PHONE, "=", "10000000002")};
        DynamicObject dynamicObject2 = BusinessDataServiceHelper.loadSingle(BOS_USER, "id", selectValueFilters2);
        userIds.add(Long.valueOf(String.valueOf(dynamicObject2.getPkValue())));

        MessageInfo info = new MessageInfo();
        info.setTitle(ResManager.loadKDString("事件中心插件测试", "BecExecutePlugin_1", BOS_WF_UNITTEST, new Object[0]));
        StringBuilder sb = new StringBuilder();
        // No business record is loaded here, so the content names only the event number.
        sb.append("EntityNumber:").append(evt.getEventNumber());
        sb.append(ResManager.loadKDString("事件，执行插件成功。", "BecExecutePlugin_2", BOS_WF_UNITTEST, new Object[0]));
        info.setContent(sb.toString());
        info.setUserIds(userIds);
        info.setType("message");
        ILocaleString messageTag = new LocaleString();
        messageTag.setLocaleValue_en("bec");
        messageTag.setLocaleValue_zh_CN(ResManager.loadKDString("事件中心", "BecExecutePlugin_1", BOS_WF_UNITTEST, new Object[0]));
        info.setMessageTag(messageTag);
        info.setNotifyType("yunzhijia");
        MessageCenterServiceHelper.sendMessage(info);
        return 1;
    }

    /**
     * 按手机号查找通知的人员
     * 
     * @param evt 事件对象
     * @return 用户id
     */
    @Override
    public List<Long> calcUserIds(KDBizEvent evt) {
        // Resolves a single recipient by phone; the event itself is not read.
        List<Long> userIds = new ArrayList<>();
        QFilter[] selectValueFilters = new QFilter[] {new QFilter(PHONE, "=", "10000000001")};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BOS_USER, "id", selectValueFilters);
        userIds.add(Long.valueOf(String.valueOf(dynamicObject.getPkValue())));
        return userIds;
    }

    /**
     * 获取事件激活时的用户范围 区分单据和非单据
     *
     * @param evt 事件对象
     * @return 用户id
     */
    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {

        // 发送给处理人的信息
        List<Long> userIds = new ArrayList<>();
        // One list is built once and the same instance is stored under every key below, so
        // changing it for one key changes it for all.
        QFilter[] selectValueFilters = new QFilter[] {new QFilter(PHONE, "=", "10000000001")};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BOS_USER, "id", selectValueFilters);
        userIds.add(Long.valueOf(String.valueOf(dynamicObject.getPkValue())));
        QFilter[] selectValueFilters2 = new QFilter[] {new QFilter(PHONE, "=", "10000000002")};
        DynamicObject dynamicObject2 = BusinessDataServiceHelper.loadSingle(BOS_USER, "id", selectValueFilters2);
        userIds.add(Long.valueOf(String.valueOf(dynamicObject2.getPkValue())));

        // 最终返回这个map，表示每个事件单购激活时，相应的用户范围
        Map<String, List<Long>> mapUserIds = new HashMap<>();

        // 单据
        if (evt instanceof EntityEvent) {
            // Every business key of an entity event maps to the same recipients.
            List<String> businesskeys = ((EntityEvent)evt).getBusinesskeys();
            for (String businesskey : businesskeys) {
                mapUserIds.put(businesskey, userIds);
            }
            return mapUserIds;
        }

        // 非单据逻辑
        JsonEvent jsonEvent = (JsonEvent)evt;
        String source = jsonEvent.getSource();
        if (WfUtils.isNotEmpty(source)) {
            // source must parse as a JSON array. The first element's businesskey field holds
            // comma-separated ids; for example "11,12" gives map keys "11" and "12".
            JSONArray arr = (JSONArray)JSON.parse(source);
            String businessKeyIds = arr.getJSONObject(0).getString(BUSINESSKEY);// 业务对象的ID组
            // An absent field stores the list under the literal key "businesskey". The loop below
            // then adds nothing, since the array stays empty.
            if (businessKeyIds == null) {
                mapUserIds.put(BUSINESSKEY, userIds);
            }
            String[] businessKeyArray = {};
            // A blank but non-null value splits into nothing, so the map is returned empty.
            if (StringUtils.isNotBlank(businessKeyIds)) {
                businessKeyArray = businessKeyIds.split(",");
            }
            for (String businesskey : businessKeyArray) {
                mapUserIds.put(businesskey, userIds);
            }
            return mapUserIds;
        }
        // An empty source gives null, not an empty map.
        return null;
    }

    /**
     * 构建云之家访问地址url
     *
     * @param evt 业务对象
     * @return 待办的超链接
     */
    @Override
    public String buildUrl(KDBizEvent evt) {
        // Assumes an EntityEvent and uses only its first key. That key must parse as a Long, or
        // Long.valueOf throws NumberFormatException.
        String formId = ((EntityEvent)evt).getEntityNumber();
        // The mobile form id is the entity number plus "_mob", e.g. "demo_bill" becomes
        // "demo_bill_mob".
        String mobFormId = formId + "_mob";
        String businesskey = ((EntityEvent)evt).getBusinesskeys().get(0);
        Long pkid = Long.valueOf(businesskey);
        Map<String, Object> builMessageUrl = MessageCenterServiceHelper.builMessageUrl(formId, mobFormId, pkid, null);
        // The link is the "data" entry of the map the helper returns.
        String url = (String)builMessageUrl.get("data");
        logger.info("buildUrl方法返回的链接为：" + url.toString());
        return url;
    }

    /**
     * 构建云之家访问地址url
     *
     * @param evt 业务对象
     * @return 待办的超链接
     */
    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        // Gives one link per business key, keyed by that key.
        Map<String, String> mapBillUrl = new HashMap<>();
        if (evt instanceof EntityEvent) {
            // 单据
            String formId = ((EntityEvent)evt).getEntityNumber();
            String mobFormId = formId + "_mob";
            List<String> businesskeys = ((EntityEvent)evt).getBusinesskeys();
            for (String businesskey : businesskeys) {
                Long pkid = Long.valueOf(businesskey);
                // A new service instance is made per key and called directly instead of through
                // the helper.
                MessageCenterServiceImpl messageCenterServiceImpl = new MessageCenterServiceImpl();
                Map<String, Object> builMessageUrl = messageCenterServiceImpl.builMessageUrl(formId, mobFormId, pkid, null);
                String url = (String)builMessageUrl.get("data");
                mapBillUrl.put(businesskey, url);
            }
        } else {
            // 非单据逻辑
            JsonEvent jsonEvent = (JsonEvent)evt;
            String source = jsonEvent.getSource();
            if (WfUtils.isNotEmpty(source)) {
                JSONArray arr = (JSONArray)JSON.parse(source);
                String businessKeyIds = arr.getJSONObject(0).getString(BUSINESSKEY);// 业务对象的ID组
                // An absent field maps the literal "businesskey" key to a fixed link; blank or
                // empty ids add nothing.
                if (businessKeyIds == null) {
                    mapBillUrl.put(BUSINESSKEY, "http://localhost:8080/ierp/integration/yzjShareOpen.do?"
                        + "formId=er_tripreqbill&mb_formId=er_tripreqbill_mob&pkId=1063711077491030001&accountId=202109161650");
                }
                String[] businessKeyArray = {};
                if (StringUtils.isNotBlank(businessKeyIds)) {
                    businessKeyArray = businessKeyIds.split(",");
                }
                for (String businesskey : businessKeyArray) {
                    // Each id must be numeric for Long.valueOf.
                    Map<String, Object> builMessageUrl =
                        MessageCenterServiceHelper.builMessageUrl("er_tripreqbill", "er_tripreqbill_mob",
                            Long.valueOf(businesskey), null);
                    String url = (String)builMessageUrl.get("data");
                    mapBillUrl.put(businesskey, url);
                }
            }
        }

        // An empty source falls through and returns an empty map.
        logger.info("buildBillUrl方法返回的链接为：" + mapBillUrl.toString());
        return mapBillUrl;
    }
}
