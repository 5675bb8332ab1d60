/*
 * Loads the messaging-channel domains and public-account id/key once, in the static initializer,
 * from message-service.properties beside this class, into public static fields that other classes
 * read directly. If any step fails, the error is logged and fields not yet assigned keep their
 * empty-string defaults.
 */
package kd.bos.message.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageUtils;

/**
 * 读取配置文件
 */
public class MessageServiceProperties {

	private static Log logger = LogFactory.getLog(MessageServiceProperties.class);

	public static String ddDomain = "";// 钉钉

	public static String yunzhijiaDomain = "";// 云之家

	public static String yzjkingdeeDomain = "";//金蝶控件云之家域名
	
	public static String pubaccId = "";// 公众号ID
	public static String pubaccKey = "";// 公众号Key
	public static String wxqyDomain = "";// 企业微信
	
	static {
		InputStream inputStream = null;
		try {
			Properties properties = new Properties();
			// Without a leading slash the resource is looked up in this class's package. If it is
			// missing, the stream is null, load throws, and the catch below logs the error.
			inputStream = MessageServiceProperties.class.getResourceAsStream("message-service.properties");
			properties.load(inputStream);
			// A key absent from the file makes getProperty return null, so that field becomes null
			// rather than staying empty.
			ddDomain = properties.getProperty("dingdingdomain");
			yunzhijiaDomain = properties.getProperty("yunzhijiadomain");
			yzjkingdeeDomain = properties.getProperty("yzjkingdeedomain");
			pubaccId = properties.getProperty("pubaccid");
			pubaccKey = properties.getProperty("pubacckey");
			wxqyDomain = properties.getProperty("weixinqydomain");
			

		} catch (Exception e) {
			logger.error(
					String.format("MessageServiceProperties-init properties error, [%s]", MessageUtils.getExceptionStacktrace(e)));
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error(String.format("MessageServiceProperties-cloes stream error, [%s]",
							 MessageUtils.getExceptionStacktrace(e)));
				}
			}
		}
	}
}
