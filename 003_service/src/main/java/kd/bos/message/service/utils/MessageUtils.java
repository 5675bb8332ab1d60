package kd.bos.message.service.utils;

/**
 * 消息服务工具类：结果封装等与消息工具类共用
 */
public class MessageUtils extends kd.bos.message.utils.MessageUtils {
}
