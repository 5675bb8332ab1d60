/*
 * Implements the message center and keeps no shared state besides the static logger.
 * builMessageUrl assembles a share-open link from the domain context URL, the PC and mobile form
 * ids, the record key and the current account. sendMessage runs the engine message service inside
 * a command of the default process engine. getMessageTypeById loads the message first and then its
 * msg_type record in a second query.
 */
package kd.bos.workflow.message.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.message.service.MessageCenterService;

public class MessageCenterServiceImpl implements MessageCenterService {
    private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

    /**
     * The link goes through the host's share-open entry with the PC and mobile form of the bill;
     * each extra parameter is appended as it is given.
     */
    @Override
    public Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> params) {
        Map<String, Object> ret = new HashMap<>(2);
        // Without a form id or a key, no link is built. The result still holds both keys (success
        // false, data an empty string), so callers can read them without null checks.
        if (WfUtils.isEmpty(formId) || pkId == null) {
            ret.put("success", Boolean.FALSE);
            ret.put("data", "");
            return ret;
        }
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder url = new StringBuilder(clientUrl);
        // The separator is added only when the context URL lacks one, so a URL with or without a
        // trailing slash gets exactly one slash before "integration".
        if (!clientUrl.trim().endsWith("/")) {
            url.append('/');
        }
        // When no mobile form id is given, "_mob" is appended to the form id; for example formId
        // "bill1" gives mb_formId "bill1_mob". Both ids are encoded, while pkId and accountId are
        // appended as they are.
        url.append("integration/yzjShareOpen.do?formId=").append(YunzhijiaCommonUtil.encode(formId))
                .append("&mb_formId=").append(YunzhijiaCommonUtil.encode(WfUtils.isEmpty(mobFormId) ? formId + "_mob" : mobFormId))
                .append("&pkId=").append(pkId)
                .append("&accountId=").append(RequestContext.get().getAccountId());
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Entries with null values are skipped. Keys go in unencoded, while values pass
                // through String.valueOf and then encode, in the map's iteration order.
                if (entry.getValue() != null) {
                    url.append('&').append(entry.getKey()).append('=')
                            .append(YunzhijiaCommonUtil.encode(String.valueOf(entry.getValue())));
                }
            }
        }
        logger.debug("builMessageUrl: " + url);
        ret.put("success", Boolean.TRUE);
        ret.put("data", url.toString());
        return ret;
    }

    /**
     * Sends the message on the channels of its notify type through the engine's message service,
     * within the caller's command when there is one.
     */
    public void sendMessage(MessageInfo messageInfo) {
        // Cast to the implementation class because getCommandExecutor is reached through it.
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        // The lambda returns null because the command has no result. The message service is taken
        // from the command context, so sending happens inside that command.
        configuration.getCommandExecutor().execute(commandContext -> {
            commandContext.getMessageService().sendMessage(new MessageContext(), messageInfo);
            return null;
        });
    }

    @Override
    public DynamicObject getMessageTypeById(Long msgId) {
        DynamicObject[] messages = BusinessDataServiceHelper.load("wf_msg_message", "id,type",
                new QFilter[] { new QFilter("id", "=", msgId) });
        // An unknown id and a message without a type both give null before the msg_type query
        // runs.
        if (messages.length == 0 || messages[0].get("type") == null) {
            return null;
        }
        Object type = messages[0].get("type");
        // The type field may load either as a referenced DynamicObject or as a bare id; either way
        // typeId ends up as the key used to query msg_type.
        Object typeId = type instanceof DynamicObject ? ((DynamicObject) type).getPkValue() : type;
        DynamicObject[] types = BusinessDataServiceHelper.load("msg_type", "id,number,name",
                new QFilter[] { new QFilter("id", "=", typeId) });
        // Null when no msg_type row has that id; otherwise the first row, with id, number and name
        // loaded.
        return types.length == 0 ? null : types[0];
    }
}
