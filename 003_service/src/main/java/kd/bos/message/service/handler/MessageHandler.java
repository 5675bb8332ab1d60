/*
 * Sends one SMS request per country code to the HTTP API configured for the "sms" channel, and
 * records the returned SMS ids. sendShortMessage fills a shared form parameter map from the
 * channel and the ShortMessageInfo and resolves the signature. It then uses getPhones and
 * wrapPhones to group numbers by country code into semicolon-joined strings. Each group is posted
 * as a URL-encoded UTF-8 form with the same HttpClient and HttpPost. For an HTTP 200 response,
 * saveSmsIdRecord parses the JSON body and saves wf_smsinfo rows built by packageAndSaveSmsInfo in
 * one batch.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 *  @Description: 消息推送给相关的接收人接口
 */
public class MessageHandler {
    private static Log logger = LogFactory.getLog(MessageHandler.class);
    // 通道传输参数
    //客户ID
    public static final String CLIENT_ID = "client_id";
    //密钥
    public static final String CLIENT_SECRET = "client_secret";
    //电话号码
    public static final String PHONE = "phone";
    //运营商代码
    public static final String SMSCODE = "smscode";
    //内容
    public static final String CONTENT = "content";
    //签名
    public static final String SIGNATURE = "signature";
    //客户号码归属地区号
    public static final String COUNTRY_CODE = "country_code";

    //连接时间
    private static final int CONNECTIONTIMEOUT = 5 * 1000;
    //读取时间
    private static final int READTIMEOUT = 10 * 1000;
    //编码
    private static final String CODETYPE = "UTF-8";
    // 默认运营商代码
    private static final String DEFAULTSMSCODE = "10725";
    //短信ID
    public static final String SMSID = "smsid";

   
    /**
     * Passing null as param means the verification-code check below never skips saving, so ids are
     * recorded whenever the response is HTTP 200.
     */
    public static Map<String, Object> sendShortMessage(ShortMessageInfo shortMessageInfo) {
    	return sendShortMessage( shortMessageInfo, null);
    }
    /**
     * 发送短信接口
     * @param shortMessageInfo 短信信息对象
     * @param param 附加参数，可含isSmsVerificationCode
     * @return 错误code和错误信息
     */
    public static Map<String, Object>  sendShortMessage(ShortMessageInfo shortMessageInfo,Map<String, Object> param) {
        logger.info("sendShortMessage--into messageHandler begine start");
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("sms");
        if(msgChannelInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置消息服务，无法发送短信，请前往系统管理消息平台配置", "MessageHandler_0", "bos-mservice-message"));
        }

        // 要传输的参数
        Map<String, Object> params = new HashMap<>();
        params.put(CLIENT_ID, msgChannelInfo.getClientid());
        params.put(CLIENT_SECRET, msgChannelInfo.getClientsecret());
        params.put(SMSCODE, msgChannelInfo.getSmscode());
        params.put(CONTENT, shortMessageInfo.getMessage());

        // An explicit signature on the message wins. Otherwise, when the channel's carrier code
        // equals DEFAULTSMSCODE and mobile app config is present, the config's "signature" field
        // is parsed as a map keyed by the current request language, and a missing or blank entry
        // gives an empty signature. Every other case sends an empty signature.
        if(StringUtils.isNotBlank(shortMessageInfo.getSignature())) {
            params.put(SIGNATURE, shortMessageInfo.getSignature());
        } else if(DEFAULTSMSCODE.equalsIgnoreCase(msgChannelInfo.getSmscode())
            && !StringUtils.isBlank(msgChannelInfo.getMobileappconfig())) {
            JSONObject mobilAppConfig = JSONObject.parseObject(msgChannelInfo.getMobileappconfig());
            @SuppressWarnings("unchecked")
            Map<String, Object> signatureMap = (Map<String, Object>)SerializationUtils.
                fromJsonString(mobilAppConfig.getString(SIGNATURE),Map.class);
            Object singture = signatureMap.get(RequestContext.get().getLang().toString());
            params.put(SIGNATURE, StringUtils.isNotBlank(singture) ? singture.toString() : "");
        } else {
            params.put(SIGNATURE, "");
        }



        // A connect timeout of 5000 ms and a socket read timeout of 10000 ms apply to every post
        // in the loop, since one client and one HttpPost are reused and only the entity is
        // replaced for each group.
        HttpClient client = new SystemDefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTIONTIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, READTIMEOUT);
        HttpPost post = new HttpPost(msgChannelInfo.getSmsapiurl());
        try{

            /** 按国家代码对手机号分组，每个国家代码调用一次接口，同一国家代码的多个号码一次群发 */
            JSONObject phones=getPhones(shortMessageInfo.getCountryCode(), shortMessageInfo.getPhone());

            // The same params map serves every group; only country_code and phone are overwritten
            // each time, so all other fields are identical across requests.
            Iterator<String> countryCodes = phones.keySet().iterator();
            while (countryCodes.hasNext()){
                String countryCode= countryCodes.next();
                String allPhone= phones.getString(countryCode);


                params.put(COUNTRY_CODE, countryCode);
                params.put(PHONE, allPhone);
                // 参数列表,参数个数与params数量一致
                List<BasicNameValuePair> parameters = new ArrayList<>(params. size());

                // 遍历map
                for(Map.Entry<String,Object> entry : params.entrySet()){
                    // 获取key
                    String name = entry.getKey();
                    //获取value
                    String value = (String) entry.getValue();
                    // Every value is cast to String, and a null value, such as an unset channel
                    // field, is sent as an empty string instead of being left out.
                    if(value == null) {
                        value = "";
                    }

                    BasicNameValuePair pair = new BasicNameValuePair(name, value);
                    parameters.add(pair);
                }


                UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(parameters, CODETYPE);
                post.setEntity(encodedFormEntity);

                logger.info("sms everything is ready, go !!!");
                HttpResponse response = client.execute(post);
                logger.info("sms response statusLine : " + response.getStatusLine());

                // Saving is skipped when the caller passed isSmsVerificationCode as Boolean.FALSE,
                // or when the status line is missing or not 200; an absent key or a null param
                // does not skip it. Errors while reading the body or saving are only logged, so
                // the next country group is still sent.
                try {
                    // 校验是否是短信验证码
                    if ((param != null && !param.isEmpty() && Boolean.FALSE.equals(param.get("isSmsVerificationCode"))) || (response.getStatusLine() == null || HttpStatus.SC_OK != response.getStatusLine().getStatusCode())) {
                        continue;
                    }
                    saveSmsIdRecord(shortMessageInfo,EntityUtils.toString(response.getEntity()) );
                }catch (Exception e){
                    logger.info("sms response saveSmsIdRecord is error: " + e.getMessage() );
                }
            }
        }catch (Exception e) {
            // Any exception while building or executing a post ends the loop and returns its
            // message; groups already posted have been sent.
            return MessageUtils.wrapResult(e.getMessage());
        }

        return MessageUtils.wrapResult("success");
    }
    /**
     * 按国家代码封装号码
     * @param countryCode 国码
     * @param phoneList 待发短信的手机号列表
     * @return JSONObject  多个或一个国码加号码
     */
    private static  JSONObject getPhones(String countryCode,List<String> phoneList){
        // With a blank country code, each number is split at "-". For example,
        // ["852-1234","5678","9999"] gives {"852":"1234","86":"5678;9999"}, because numbers
        // without "-" go under "86". When a country code is given, every number goes under it
        // unchanged, even one containing "-".
        JSONObject phones = new JSONObject();
        // 同一国码的多个号码以分号拼接，例如 phones={"86":"号码1;号码2;号码3"}
        if (StringUtils.isBlank(countryCode)) {
            for (String phoneNumber : phoneList) {
                if (phoneNumber.contains("-")) {
                    String[] p=phoneNumber.split("-");
                    wrapPhones(phones, p[0], p[1]);
                } else {
                    wrapPhones(phones, "86", phoneNumber);
                }
            }
        } else {
            for (String phoneNumber : phoneList) {
                wrapPhones(phones, countryCode, phoneNumber);
            }
        }
        return phones;

    }

    /**
     *
     * @param phones 封装后的手机号
     * @param countryCode 电话国家代码
     * @param phoneNumber 手机号
     */
    private static void wrapPhones(JSONObject phones, String countryCode, String phoneNumber) {
        // Appends with ";" when the code already holds numbers; a repeated number is appended
        // again.
        if (phones.containsKey(countryCode)) {
            String pn=phones.getString(countryCode)+";"+phoneNumber;
            phones.put(countryCode,pn);
        } else {
            phones.put(countryCode,phoneNumber);
        }
    }

    /**
     * 将短信ID保存到wf_smsinfo实体中
     *
     * @param str 短信接口返回的JSON结果
     */
    private static void saveSmsIdRecord(ShortMessageInfo shortMessageInfo, String str) {

        List<DynamicObject> objList = null;
        JSONObject pushSmsResult = JSONObject.parseObject(str);
        logger.info("sms pushSmsResult : " + pushSmsResult.getInteger("errcode"));
        // Nothing is saved unless the top-level errcode is 0. A "detail" JSON array yields one row
        // per element whose own errcode is 0, using that element's smsid and phone, and a detail
        // of any other type saves nothing. Without detail, the response counts as a single send,
        // and one row is saved when the top-level smsid is non-blank.
        if (pushSmsResult != null && !pushSmsResult.isEmpty() && 0 == pushSmsResult.getInteger("errcode")) {
            Object detail = pushSmsResult.get("detail");
            if (detail != null) {
                logger.info("sms pushSmsResult detail is not empty");
                if (detail instanceof JSONArray) {
                    JSONArray array = JSONArray.parseArray(detail.toString());
                    objList = new ArrayList<>(array.size());
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject obj = (JSONObject) array.get(i);
                        if (0 == obj.getInteger("errcode")) {
                            logger.info("sms pushSmsResult detail packageAndSaveSmsInfo" );
                            Long smsId = obj.getLong(SMSID);
                            String phone = obj.getString("phone");
                            DynamicObject object = packageAndSaveSmsInfo(shortMessageInfo, smsId, phone);
                            objList.add(object);
                        }
                    }
                }
            } else {
                //detail为空则判断短信发送成功,表示只发送了一条短信
                logger.info("sms pushSmsResult detail is empty");
                Long smsId = pushSmsResult.getLong(SMSID);
                String phone = pushSmsResult.getString("phone");
                if (StringUtils.isNotBlank(smsId)) {
                    logger.info("sms pushSmsResult one packageAndSaveSmsInfo");
                    objList = new ArrayList<>(1);
                    DynamicObject object = packageAndSaveSmsInfo(shortMessageInfo, smsId, phone);
                    objList.add(object);
                }
            }
        }
        logger.info("sms pushSmsResult save objList");
        if (objList != null && !objList.isEmpty()) {
            // All rows go to the database in one SaveServiceHelper.save call, and only when at
            // least one row was built.
            SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Builds the row but does not save it. state and retryNumber start at 0, and both dates hold
     * the same current time.
     */
    private static DynamicObject packageAndSaveSmsInfo(ShortMessageInfo shortMessageInfo, Long smsid, String phone) {

        DynamicObject smsInfoObj = BusinessDataServiceHelper.newDynamicObject("wf_smsinfo");
        Date currentDate = TimeServiceHelper.now();
        smsInfoObj.set("smsid", smsid);
        smsInfoObj.set("retryNumber", 0);
        smsInfoObj.set("createdate", currentDate);
        smsInfoObj.set("modifydate", currentDate);
        smsInfoObj.set("entitynumber", shortMessageInfo.getEntityNumber());
        smsInfoObj.set("bizdataid", shortMessageInfo.getBizDataId());
        smsInfoObj.set("tag", shortMessageInfo.getTag());
        Map<String, Object> useridAndPhone = shortMessageInfo.getUseridAndPhone();
        // userId is looked up with the phone string as returned by the API, so it is set only when
        // that string matches a key in useridAndPhone.
        if (!useridAndPhone.isEmpty() && StringUtils.isNotBlank(phone)) {
            smsInfoObj.set("userId", useridAndPhone.get(phone));
        }

        String content = shortMessageInfo.getMessage();
        // Content longer than 1900 characters is cut to its first 1899; for example, 2000
        // characters are stored as 1899.
        if (StringUtils.isNotBlank(content) && content.length() > 1900) {
            content = content.substring(0, 1899);
        }
        smsInfoObj.set("content", content);
        smsInfoObj.set("messageid", shortMessageInfo.getMessageId());
        smsInfoObj.set("type", shortMessageInfo.getType());
        smsInfoObj.set("state", 0);
        return smsInfoObj;
    }


}
