/*
 * Calls an external HTTP endpoint as an event service. execute parses the subscription config JSON
 * into a map and builds headers, body and URL query parameters from entry lists. Entry values that
 * start with ${ are evaluated against a VariableScope chosen by the event's type. Unless authtype
 * is noAuth, getToken posts to a token URL, follows a dot path through the JSON reply to reach the
 * token, and execute places it in the header, the body or the URL. triggerHttpService then sends a
 * GET or POST and can check a status field against a success code. Every step writes to one shared
 * StringBuilder with the token masked, and the finally block saves that text as the event log.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.HttpClientUtil;

/**
 * 调用http服务
 * 支持GET，POST
 * 支持无认证，带认证（客户端模式）
 * 支持token放入（head,body,url）
 * 支持url扩展设置
 */
public class TriggerHttpApiJobHandler extends AbstractEventServiceJobHandler {

    /**
     * Type key returned by getType to identify this handler.
     */
    public static final String TYPE = "trigger-http-api"; // http服务

    // 配置key
    public static final String AUTHTYPE = "authtype"; // 认证类型
    /**
     * This is the only authtype value that skips fetching a token; any other value, including a
     * missing one, leads to getToken.
     */
    public static final String AUTHTYPE_NOAUTH = "noAuth"; // 无认证
    /**
     * With this value getToken adds grant_type, client_id and possibly client_secret; other
     * non-noAuth types send only the extra params.
     */
    public static final String AUTHTYPE_AUTH = "auth"; // 认证
    /**
     * The value stored under this key is itself a JSON string, and execute parses it into a second
     * map before calling getToken.
     */
    public static final String AUTHCCONFIG = "authcconfig"; // 认证配置，认证分录
    public static final String REQUESTTYPE = "requesttype"; // 请求类型
    public static final String REQUESTTYPE_GET = "GET";
    public static final String REQUESTTYPE_POST = "POST";
    public static final String URL = "url"; // 请求地址
    public static final String HEAD = "head"; // 请求头，分录
    public static final String BODY = "body"; // 请求体，分录
    /**
     * Rows of this entry list become query parameters through buildURL.
     */
    public static final String ENTRY_URL = "urlentry"; // 扩展请求URL参数
    
    public static final String CERTIFICATION = "certification";// 认证方式
    public static final String CERTIFICATION_CLIENT = "client_credentials";// 客户端模式
    public static final String TOKENURL = "tokenurl"; // token获取地址
    public static final String CLIENTID = "clientid";// 客户端id
    public static final String CLIENTSECRET = "clientsecret";// 客户端密钥
    public static final String TOKENPATH = "tokenpath";//获取token返回json路径
    public static final String TOKENKEY = "tokenkey"; // token配置参数key
    /**
     * Expected to hold one of the values of HEAD, BODY or URL ("head", "body", "url"), which
     * execute's switch compares against.
     */
    public static final String TOKENPOSITION = "tokenposition"; // token位置，放head，body，url
    public static final String EXTPARAMS = "extparams";// 扩展参数（如客户账号密码）
    /**
     * For example, "data.code" reads the field code inside the object data of the response.
     */
    public static final String STATEPATH = "statepath"; // 返回状态信息，通过.分割
    /**
     * Compared with String.valueOf of the value found at statepath, so a numeric 200 in the
     * response matches "200".
     */
    public static final String SUCCESSCODE = "successcode"; // '200'
                               
    public static final String BODYEQ = ",body=";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "trigger http api";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        long begin = System.currentTimeMillis();
        log.info(String.format("执行TriggerHttpApiJobHandler：%s", begin));
        StringBuilder sb = new StringBuilder();
        EventLogEntity evtLog = null;
        EventDispatchContext edContext = restoreEventContext(configuration);
        try {
            //事务线
            this.transferEvtLine(job, commandContext, sb);
            // 转换上下文
            if (WfUtils.isNotEmpty(configuration)) {
                this.changeContext(configuration, edContext);
            }
            sb.append(ResManager.loadKDString("开始执行调用http服务：", "TriggerHttpApiJobHandler_10", "bos-wf-engine"));
            evtLog = this.buildEventLog(edContext, job);
            
            // 执行调用
            String config = edContext.getSubscriptionConfig();
            // Each config value is cast to String or to a List of row maps depending on its key,
            // so the config must use those shapes.
            Map<String, Object> httpConfig = (Map) SerializationUtils.fromJsonString(config, Map.class);
            String requestType = (String)httpConfig.get(REQUESTTYPE);
            String url = (String)httpConfig.get(URL);
            // One scope serves the head, body and URL entries as well as getToken's extra params.
            VariableScope vs = getVariableScope(job,edContext.getEvent()); 
            Map<String, String> header = new HashMap<>();
            // Content-Type is put first so that a configured head row with the same key overrides
            // it through putAll.
            header.put("Content-Type", "application/json");
            header.putAll(formatMapDescToMap((List<Map<String, Object>>) httpConfig.get(HEAD), "headkey", "headvalue", vs));
            Map<String, Object> body = formatMapDescToMap((List<Map<String, Object>>) httpConfig.get(BODY), "bodykey", "bodyvalue", vs);
            Map<String, Object> extURL = formatMapDescToMap((List<Map<String, Object>>) httpConfig.get(ENTRY_URL), "urlkey", "urlvalue", vs);
            // Query parameters are appended before the token step, so a token placed in the URL
            // comes after them.
            url = buildURL(url,extURL);
            
            String authType = (String)httpConfig.get(AUTHTYPE);
            String token = null;
            // The token is fetched and placed only when authtype is anything other than noAuth.
            if(!AUTHTYPE_NOAUTH.equals(authType)) {
                Map<String, Object> authConfig = (Map)SerializationUtils.fromJsonString((String)httpConfig.get(AUTHCCONFIG), Map.class);
                token = getToken(authConfig,vs,authType,sb);
                if(WfUtils.isEmpty(token)) {
                    throw new KDException(WFErrorCode.bizEventError(), ResManager.loadKDString("获取token失败返回空", "TriggerHttpApiJobHandler_0", "bos-wf-engine"));
                }
                String tokenKey = (String)httpConfig.get(TOKENKEY);
                String position = (String)httpConfig.get(TOKENPOSITION);
                // Switches on the configured position string, which must be head, body or url.
                switch(position) {
                    case HEAD:
                        header.put(tokenKey,token);
                        break;
                    case BODY:
                        body.put(tokenKey,token);
                        break;
                    case URL:
                        // Example: url "/p?a=1", key "access_token", token "T" gives
                        // "/p?a=1&access_token=T"; a url without "?" gets "?access_token=T"
                        // instead.
                        url = url.contains("?")?String.format("%s&%s=%s",url,tokenKey,token):String.format("%s?%s=%s",url,tokenKey,token);
                        break;
                    // An unknown position aborts the call, and the message shows six asterisks
                    // instead of the token.
                    default:
                        // token不写入异常信息
                        throw new KDException(WFErrorCode.bizEventError(), String.format(ResManager.loadKDString("拼接token失败，参数【%1$s】,toke【%2$s】。", "TriggerHttpApiJobHandler_1", "bos-wf-engine"),position,"******"));
                }
                
           }
            // The token is passed only so triggerHttpService can mask it in the text it writes to
            // the log.
            triggerHttpService(httpConfig,requestType,url,header,body,sb,token);
        } catch (Exception e) {
            sb.append(ResManager.loadKDString("调用服务失败，error【\r\n", "TriggerHttpApiJobHandler_11", "bos-wf-engine")).append(WfUtils.getExceptionStacktrace(e)).append("\r\n】");
                       
            //发送异常消息
            String errorMsg = this.formatExecptionMsg(job, edContext, e);
            try {
                this.sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：", "TriggerHttpApiJobHandler_19", "bos-wf-engine")).append(WfUtils.getExceptionStacktrace(se));
            }
            // Unlike the custom-service handler, this one wraps the failure in a RuntimeException
            // before rethrowing it.
            throw new RuntimeException(e);
        } finally {
            long end = System.currentTimeMillis();
            log.info(String.format("TriggerHttpApiJobHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("执行TriggerHttpApiJobHandler耗时：", "TriggerHttpApiJobHandler_20", "bos-wf-engine")).append(end - begin).append("ms。");
            log.info(sb.toString());
            //写日志
            if(evtLog!=null) {
                // The content is set after the duration has been appended, so the saved log ends
                // with the total time.
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }
    
    /*
     * 触发第三方服务
     */
    private void triggerHttpService(Map<String, Object> map,String requestType,String url, Map<String, String> header, Map<String, Object> body,StringBuilder sb,String token) {
        long beginTriggerHttpService = System.currentTimeMillis();
        log.info(String.format("触发http接口：%s", beginTriggerHttpService));
        // the token placed in the url, header or body is not written to the log
        String logUrl = hideToken(url, token);
        String logHeader = hideToken(SerializationUtils.toJsonString(header), token);
        String logBody = hideToken(SerializationUtils.toJsonString(body), token);
        try {
            String result = "";
            if(REQUESTTYPE_GET.equals(requestType)) {
                sb.append(ResManager.loadKDString("通过GET方式调用http，参数【url=", "TriggerHttpApiJobHandler_12", "bos-wf-engine")).append(logUrl)
                  .append(",header=").append(logHeader)
                  .append(BODYEQ).append(logBody)
                  .append("】，");
                // GET hands the body map to HttpClientUtil.get together with the headers.
                result = HttpClientUtil.get(url, header,body);
            }else {
                // POST sends the body as a JSON string.
                String bjson = SerializationUtils.toJsonString(body);
                sb.append(ResManager.loadKDString("通过POST方式调用http，参数【url=", "TriggerHttpApiJobHandler_13", "bos-wf-engine")).append(logUrl)
                  .append(",header=").append(logHeader)
                  .append(BODYEQ).append(logBody)
                  .append("】，");
                result = HttpClientUtil.postjson(url,header,bjson);
            }
            
            sb.append(ResManager.loadKDString("返回结果：【", "TriggerHttpApiJobHandler_14", "bos-wf-engine")).append(result).append("】，");
            //状态判断
            String statePath = (String)map.get(STATEPATH);
            String successCode = (String)map.get(SUCCESSCODE);
            // The status check runs only when statepath is set; with statepath set but successcode
            // empty, only a non-empty result is required.
            if(WfUtils.isNotEmpty(statePath)) {
                if(WfUtils.isEmpty(result)) {
                    throw new KDException(WFErrorCode.bizEventError(), ResManager.loadKDString("返回结果为空，不能拿到状态路径!", "TriggerHttpApiJobHandler_4", "bos-wf-engine"));
                }
                if(WfUtils.isNotEmpty(successCode)) {
                    // Each path segment except the last must lead to a JSON object; anything else
                    // causes a cast failure, which the catch below reports as a KDException.
                    JSONObject rsJson = JSON.parseObject(result);
                    String[] path = statePath.split("\\.");
                    Object tmp = rsJson;
                    for(int i=0;i<path.length;i++) {
                        tmp = ((JSONObject) tmp).get(path[i]);
                        if(tmp==null) {
                            throw new KDException(WFErrorCode.bizEventError(), ResManager.loadKDString("拿不到状态！", "TriggerHttpApiJobHandler_5", "bos-wf-engine"));
                        }
                    }
                    // Example: statepath "data.code", successcode "0", response
                    // {"data":{"code":0}}: tmp becomes 0, and String.valueOf gives "0", so the
                    // call counts as a success.
                    if(!successCode.equals(String.valueOf(tmp))) {
                        throw new KDException(WFErrorCode.bizEventError(), String.format(ResManager.loadKDString("调用失败！返回状态信息应为【%1$s】，真实为【%2$s】", "TriggerHttpApiJobHandler_6", "bos-wf-engine"),successCode,tmp));
                    }
                    
                }
            }
            sb.append(ResManager.loadKDString("调用http服务成功！！！", "TriggerHttpApiJobHandler_15", "bos-wf-engine"));
        } catch (Exception e) {
            // Every failure in this method, including the KDExceptions above, is rethrown with the
            // url, header, body and stack trace, and the token is masked across the whole message.
            throw new KDException(WFErrorCode.bizEventError(), hideToken(String.format(ResManager.loadKDString("调用http失败原因：【%1$s】，url【%2$s】，header【%3$s】，body【%4$s】，堆栈【%5$s】", "TriggerHttpApiJobHandler_7", "bos-wf-engine"),
                e.getMessage(),url,SerializationUtils.toJsonString(header),SerializationUtils.toJsonString(body),WfUtils.getExceptionStacktrace(e)), token));
        }finally {
            // Runs on success and on failure, so the duration is always appended to the log text.
            long endTriggerHttpService = System.currentTimeMillis();
            log.info(String.format("http接口调用完成：%s", endTriggerHttpService));
            sb.append(ResManager.loadKDString("触发http接口耗时", "TriggerHttpApiJobHandler_21", "bos-wf-engine")).append(endTriggerHttpService - beginTriggerHttpService);
        }
    }
    
   
    private static String hideToken(String text, String token) {
        // Returns the text unchanged when there is no token or the text is null; otherwise every
        // occurrence of the token becomes six asterisks.
        return WfUtils.isEmpty(token) || text == null ? text : text.replace(token, "******");
    }

    /*
     * 获取token，根据配置
     */
    private String getToken(Map<String, Object> authConfig,VariableScope vs,String authType,StringBuilder sb) throws IOException {
        try {
            // The certification value is sent as grant_type.
            String certification = (String)authConfig.get(CERTIFICATION);
            String tokenUrl = (String)authConfig.get(TOKENURL);
            JSONObject params = new JSONObject();
            // grant_type, client_id and client_secret are added only for the auth type; other
            // types send just the extra params.
            if(AUTHTYPE_AUTH.equals(authType)) {
                params.put("grant_type",certification);
                params.put("client_id", authConfig.get(CLIENTID));
                // client_secret is left out when the grant is "password", in which case any
                // credentials have to come from the extra params.
                if(!"password".equals(certification)) {
                    params.put("client_secret", authConfig.get(CLIENTSECRET));
                }
            }
            
            // The extra params are added last, so a row with the same key overrides grant_type,
            // client_id or client_secret.
            params.putAll(formatMapDescToMap((List<Map<String, Object>>) authConfig.get(EXTPARAMS), "key", "value", vs));
            Map<String, String> tokenHeader = new HashMap<>();
            tokenHeader.put("Content-Type", "application/json");
            String bodyJson = SerializationUtils.toJsonString(params);
            // Only the token URL and the header are logged; the request body, which can hold the
            // secret, is not.
            sb.append(ResManager.loadKDString("获取token，参数【tokenUrl=", "TriggerHttpApiJobHandler_16", "bos-wf-engine")).append(tokenUrl)
              .append(",tokenHeader=").append(SerializationUtils.toJsonString(tokenHeader))
              .append("】，");
            String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);
            sb.append(ResManager.loadKDString("返回结果【", "TriggerHttpApiJobHandler_17", "bos-wf-engine")).append("******").append("】；");
            String tokenPath = (String)authConfig.get(TOKENPATH);
            if(WfUtils.isEmpty(tokenJson)) {
                throw new KDException(WFErrorCode.bizEventError(), ResManager.loadKDString("获取token返回空!", "TriggerHttpApiJobHandler_8", "bos-wf-engine"));
            }
            
            // A missing tokenpath fails on this split, and the catch below reports it like any
            // other token error.
            String[] path = tokenPath.split("\\.");
            JSONObject rsJson = JSON.parseObject(tokenJson);
            Object tmp = rsJson;
            String token = "";
            for(int i=0;i<path.length;i++) {
                // Walks the parsed response one segment at a time; a missing segment stops with
                // the "cannot get status" error.
                tmp = ((JSONObject) tmp).get(path[i]);
                if(tmp==null) {
                    throw new KDException(WFErrorCode.bizEventError(), ResManager.loadKDString("拿不到状态！", "TriggerHttpApiJobHandler_5", "bos-wf-engine"));
                }
            }
            // The value at the end of the path must be a string; any other type fails this cast
            // and the failure is wrapped below.
            token = (String) tmp;
            // token本身不写入日志
            sb.append(ResManager.loadKDString("获得token【", "TriggerHttpApiJobHandler_18", "bos-wf-engine")).append("******").append("】，");
            return token;
        } catch (Exception e) {
            // All failures here, including the KDExceptions thrown above, are wrapped again with
            // their message and stack trace.
            throw new KDException(WFErrorCode.bizEventError(), String.format(ResManager.loadKDString("获取token出错，原因【%1$s】，堆栈【%2$s】", "TriggerHttpApiJobHandler_9", "bos-wf-engine"),e.getMessage(),WfUtils.getExceptionStacktrace(e)));
        }
    }
    
    
    private String buildURL(String url, Map<String, Object> extURL) {
        // Example: url "/api" with extURL {a=1, b=x} gives "/api?a=1&b=x". Values are appended
        // through their toString without encoding.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        // An empty map adds nothing, so "?" is appended only when there is at least one parameter.
        if(!extURL.isEmpty()) {
            urlBuilder.append('?');
            Set<Map.Entry<String, Object>> entrys = extURL.entrySet();
            for(Map.Entry<String, Object> entry: entrys) {
                urlBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
         String newURL = urlBuilder.toString();
         // Removes the single trailing "&" left by the loop; this also strips a trailing "&" from
         // the original url when there are no parameters.
         newURL = newURL.endsWith("&") ? newURL.substring(0, newURL.length()-1): newURL;
         return newURL;
    }
    
    
    /*
     * 键值描述集合mapDesc[{keyName:key1,valueName:value1},{keyName:key2,valueName:value2}]
     * 转换为map{key1:value1,key2:value2}
     * valueName支持表达式配置
     */
    @SuppressWarnings("rawtypes")
    private Map formatMapDescToMap(List<Map<String, Object>> mapDesc, String keyName, String valueName,VariableScope variableScope) {
        // LinkedHashMap keeps rows in their configured order, which fixes the order of the query
        // parameters and the body fields.
        Map result = new LinkedHashMap<>();
        if(mapDesc==null || mapDesc.isEmpty()) {
            // A null or empty list still returns a new mutable map, so execute can put the token
            // into the body.
            return result;
        }
        for(Map<String, Object> item:mapDesc) {
            String key = (String)item.get(keyName);
            // Rows with an empty key are skipped, and a later row with the same key overwrites an
            // earlier one.
            if(WfUtils.isNotEmpty(key)) {
                String expression = (String)item.get(valueName);
                Object value = expression;
                // Only values starting with "${" are evaluated; other strings are kept literally,
                // and a missing value is stored as null.
                if(WfUtils.isNotEmpty(expression) && expression.startsWith("${")) {
                    value = ExpressionCalculatorUtil.parseValue(null, variableScope, expression, null, true);
                }
                result.put(key, value);
            }
            
        }
        
        return result;
    }
    
    //获取表达式的上下文
    private VariableScope getVariableScope(EvtJobEntity job ,KDBizEvent event) {
        if(event instanceof EntityEvent) {
            // Entity events evaluate expressions against the business object named by their first
            // business key and entity number.
            return new BusinessModelVariableScope(((EntityEvent)event).getBusinesskeys().get(0), ((EntityEvent)event).getEntityNumber());
        }else {//JSONEVENTSRC
            // For any other event, the scope is built from the JSON event source recorded for the
            // job's source job id.
            String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
            return new EventModelVariableScope(json);
        }
    }
}
