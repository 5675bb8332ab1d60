/*
 * Tests MessageHandler.sendShortMessage against a local HTTP gateway that answers every request
 * with the same JSON: success, plus one sms id per phone. The same two-phone message is sent
 * twice, once with isSmsVerificationCode null and once with it false. The wf_smsinfo rows are then
 * read back by message id to see which send recorded its ids.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Sends an SMS through the "sms" channel's gateway on this machine; the ids it answers are recorded unless the sender says the text is no verification code. */
class MessageHandlerTest {

    @Test
    void recordsTheSmsIdsOfEachPhone() throws Exception {
        // Port 0 picks a free port, and the gateway URL is built from the port actually bound.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/", exchange -> {
            // Each detail entry pairs a phone with its sms id: 31 for the first phone and 32 for
            // the second.
            byte[] answer = ("{\"errcode\":0,\"detail\":[{\"errcode\":0,\"smsid\":31,\"phone\":\"13800000007\"},"
                    + "{\"errcode\":0,\"smsid\":32,\"phone\":\"13800000008\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        gateway.start();
        try {
            DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("msg_channel");
            channel.set("number", "sms");
            channel.set("enable", Boolean.TRUE);
            channel.set("smsapiurl", "http://localhost:" + gateway.getAddress().getPort() + "/sms");
            channel.set("smscode", "1");
            SaveServiceHelper.save(new DynamicObject[] {channel});
            MsgServiceCache.refreshMsgChannelCacheInfo("sms", false);

            // Both values are put into the param map, so the handler sees the key once with a null
            // value and once with an explicit false.
            for (Boolean verificationCode : new Boolean[] {null, Boolean.FALSE}) {
                ShortMessageInfo sms = new ShortMessageInfo();
                sms.setMessage("Claim waits for you");
                sms.setPhone(Arrays.asList("13800000007", "13800000008"));
                Map<String, Object> users = new HashMap<>();
                // Only the second phone has a user id, yet the expected rows hold the ids of both
                // phones.
                users.put("13800000008", 8L);
                sms.setUseridAndPhone(users);
                // Message id 901 marks the null run and 902 marks the false run, which tells the
                // two sends apart in wf_smsinfo.
                sms.setMessageId(verificationCode == null ? 901L : 902L);
                Map<String, Object> param = new HashMap<>();
                param.put("messageContext", "{}");
                param.put("isSmsVerificationCode", verificationCode);
                assertEquals(Boolean.TRUE, MessageHandler.sendShortMessage(sms, param).get("result"));
            }
        } finally {
            gateway.stop(0);
        }
        // Expects only the two rows of message 901: the run with the flag null records 31 and 32,
        // and the run with false records nothing. Rows become "smsid messageid" strings and are
        // sorted, so query order does not matter.
        assertEquals("[31 901, 32 901]", QueryServiceHelper.query("wf_smsinfo", "smsid,messageid",
                new QFilter[] {new QFilter("messageid", "in", Arrays.asList(901L, 902L))}).stream()
                .map(r -> r.getLong("smsid") + " " + r.getLong("messageid")).sorted().toList().toString());
    }
}
