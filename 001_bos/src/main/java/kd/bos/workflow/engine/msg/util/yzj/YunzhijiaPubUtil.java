/*
 * Sends a Yunzhijia public-account message to a set of users in one enterprise. sendMessage
 * assembles the request JSON from a signed sender block (buildFrom), a recipient block (buildTo)
 * and a message block. It posts the result to the public-account URL resolved from the type, the
 * public account number and the entity number. Failures other than KDException are wrapped in a
 * KDException with a localized message.
 */
package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class YunzhijiaPubUtil {

	private static Log logger = LogFactory.getLog(YunzhijiaPubUtil.class);

	public static void sendMessage(String eid, List<String> userOpenIds, MessageInfo message, String type) {
		try {
			JSONObject js = new JSONObject();
			JSONObject msg = new JSONObject();
			// Type 2 is plain text. Type 5, used when a mobile content URL exists, is a card that
			// joins title and content and opens the mobile URL in the light app resolved for the
			// same type, account and entity.
			int msgType = 2;
			String pubaccNumber = message.getPubaccNumber();
			String entityNumer = message.getEntityNumber();
			// 如果有M端 则以卡片消息方式发送
			if (StringUtils.isNotEmpty(message.getMobContentUrl())) {
				msgType = 5;
				String appId = WfConfigurationUtil.getLightAppId(type, pubaccNumber, entityNumer);
				msg.put("text", message.getTitle() + "\n" + message.getContent());
				msg.put("url", message.getMobContentUrl());
				msg.put("appid", appId);
				msg.put("todo", 0);
			} else {
				msgType = 2;
				msg.put("text", message.getContent());
			}
			
			js.put("from", buildFrom(type, message));
			js.put("to", buildTo(eid, userOpenIds));
			js.put("msg", msg);
			js.put("type", msgType);

			Map<String, String> headMap = new HashMap<String, String>();
			headMap.put("Content-Type", "application/json; charset=utf-8");
			headMap.put("Accept", "application/json");

			String pubaccUrl = WfConfigurationUtil.getPubMessageUrl(type, pubaccNumber, entityNumer);

			logger.info("sendMessage--begine send, content=" + message.getId());
			YunzhijiaCommonUtil.doPost(pubaccUrl, js, headMap);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(WFErrorCode.yzjSendMessageError(), String.format(ResManager.loadKDString("该消息为公共号类型的消息,异常信息：%s", "YunzhijiaPubUtil_1", "bos-wf-engine", new Object[0]), e.getMessage()));
		}
	}

	/**
	 * Builds the sender block. The enterprise number, public account and its secret come from
	 * configuration; a random nonce and the current Unix time in seconds are added. pubtoken signs
	 * all five values with sha.
	 */
	private static JSONObject buildFrom(String type, MessageInfo message) {
		JSONObject from = new JSONObject();
		SecureRandom random = new SecureRandom();
		String nonce = String.valueOf(random.nextInt());
		String time = String.valueOf(System.currentTimeMillis() / 1000);

		String no = WfConfigurationUtil.getEid();
		String pub = WfConfigurationUtil.getPub(type, message.getPubaccNumber(), message.getEntityNumber());
		String pubsercet = WfConfigurationUtil.getPubSercet(type, message.getPubaccNumber(),
				message.getEntityNumber());
		from.put("no", no);
		from.put("pub", pub);
		from.put("nonce", nonce);
		from.put("time", time);
		String pubtoken = sha(no, pub, pubsercet, nonce, time);
		from.put("pubtoken", pubtoken);
		return from;
	}

	/**
	 * Recipients go as a single entry for enterprise eid that holds every open id in list order.
	 */
	private static JSONArray buildTo(String eid, List<String> userOpenIds) {
		JSONArray to = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("no", eid);
		JSONArray openIdArray = new JSONArray();
		for (String openId : userOpenIds) {
			openIdArray.add(openId);
		}
		item.put("user", openIdArray);
		to.add(item);
		return to;
	}

	/**
	 * Sorts the values lexicographically in place, joins them with no separator and returns the
	 * SHA-1 hex digest, so the signature does not depend on argument order.
	 */
	private static String sha(String... data) {
		Arrays.sort(data);
		return DigestUtils.shaHex(StringUtils.join(data));
	}

}
