package kd.bos.workflow.engine.msg.util.yzj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * Shared helpers of the channel handlers for to-dos and messages: one copy per receiver language,
 * each with the text of that language and the language in its "lang" parameter.
 */
public class YunzhijiaToDoUtil {
    private static final String LANG = "lang";

    private YunzhijiaToDoUtil() {
    }

    public static List<Long> cloneUserList(List<Long> userIds) {
        return userIds == null ? new ArrayList<>() : new ArrayList<>(userIds);
    }

    /**
     * One message per language of the receivers. A message to all users, or without receivers,
     * is returned alone with the text of the current language.
     */
    public static List<MessageInfo> rebuildMessage(MessageInfo message) {
        List<MessageInfo> ret = new ArrayList<>();
        if (message.isToAll() || message.getUserIds() == null || message.getUserIds().isEmpty()) {
            ret.add(message);
            return ret;
        }
        for (Map.Entry<String, List<Long>> group : groupByLang(message.getUserIds()).entrySet()) {
            String lang = group.getKey();
            MessageInfo copy = message.copy();
            copy.setUserIds(group.getValue());
            copy.setContent(localeValue(message.getMessageContent(), lang, message.getContent()));
            copy.setTitle(localeValue(message.getMessageTitle(), lang, message.getTitle()));
            copy.setTag(localeValue(message.getMessageTag(), lang, message.getTag()));
            copy.getParams().put(LANG, lang);
            ret.add(copy);
        }
        return ret;
    }

    /** One to-do per language of the receivers, with the to-do title and content of that language. */
    public static List<ToDoInfo> rebuildToDoInfo(ToDoInfo info) {
        List<ToDoInfo> ret = new ArrayList<>();
        if (info.getUserIds() == null || info.getUserIds().isEmpty()) {
            ret.add(info);
            return ret;
        }
        for (Map.Entry<String, List<Long>> group : groupByLang(info.getUserIds()).entrySet()) {
            String lang = group.getKey();
            ToDoInfo copy = new ToDoInfo();
            copy.setTaskId(info.getTaskId());
            copy.setUserIds(group.getValue());
            copy.setNotifyType(info.getNotifyType());
            copy.setUrl(info.getUrl());
            copy.setState(info.getState());
            copy.setCheck(info.isCheck());
            copy.setTodoType(info.getTodoType());
            copy.setBizType(info.getBizType());
            copy.setTplScene(info.getTplScene());
            copy.setSource(info.getSource());
            copy.setToDoTitle(info.getToDoTitle());
            copy.setToDoContent(info.getToDoContent());
            copy.setTitle(localeValue(info.getToDoTitle(), lang, info.getTitle()));
            copy.setContent(localeValue(info.getToDoContent(), lang, info.getContent()));
            Map<String, Object> params = new HashMap<>(info.getParams());
            params.put(LANG, lang);
            copy.setParams(params);
            ret.add(copy);
        }
        return ret;
    }

    private static Map<String, List<Long>> groupByLang(List<Long> userIds) {
        Map<String, List<Long>> groups = new LinkedHashMap<>();
        for (Long userId : userIds) {
            String lang = WfMultiLangUtils.getUserDefaultLang(userId);
            groups.computeIfAbsent(lang, k -> new ArrayList<>()).add(userId);
        }
        return groups;
    }

    private static String localeValue(ILocaleString value, String lang, String defaultValue) {
        if (value != null) {
            String text = value.get(lang);
            if (WfUtils.isNotEmpty(text)) {
                return text;
            }
        }
        return defaultValue;
    }
}
