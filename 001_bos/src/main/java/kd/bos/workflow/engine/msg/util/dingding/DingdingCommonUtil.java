package kd.bos.workflow.engine.msg.util.dingding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;

/**
 * Helpers of the instant-messaging channels (DingTalk, WeChat Work, WeLink): the users' accounts
 * on the channel and the text of to-do cards.
 */
public class DingdingCommonUtil {

    private DingdingCommonUtil() {
    }

    /**
     * The channel accounts of the users, from the host's account mapping (t_bas_immapping) of the
     * channel type; users without an account are left out.
     */
    public static List<MessageUser> getOpenIds(List<Long> userIds, int imTypeId) {
        List<MessageUser> users = new ArrayList<>();
        if (userIds == null || userIds.isEmpty()) {
            return users;
        }
        StringBuilder sql = new StringBuilder("SELECT FUserID, FOpenID FROM t_bas_immapping WHERE FIMTypeID = ? AND FUserID IN (");
        List<Object> params = new ArrayList<>(userIds.size() + 1);
        params.add(imTypeId);
        for (int i = 0; i < userIds.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(userIds.get(i));
        }
        sql.append(')');
        try (DataSet ds = DB.queryDataSet("DingdingCommonUtil.getOpenIds", DBRoute.base, sql.toString(), params.toArray())) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                String openId = row.getString("FOpenID");
                if (WfUtils.isNotEmpty(openId)) {
                    users.add(new MessageUser(row.getLong("FUserID"), openId, null, null));
                }
            }
        }
        return users;
    }

    /**
     * The text of a card in the receiver's language: a multi-language value ({"zh_CN": ...}) gives
     * that language's text; long texts are cut like message titles.
     */
    public static String wrapContent(String lang, String text) {
        if (WfUtils.isEmpty(text)) {
            return text;
        }
        String value = text;
        if (WfUtils.isJSONObject(text)) {
            String langValue = JSONObject.parseObject(text).getString(lang);
            if (WfUtils.isNotEmpty(langValue)) {
                value = langValue;
            }
        }
        return MessageServiceUtil.getTitle(value);
    }
}
