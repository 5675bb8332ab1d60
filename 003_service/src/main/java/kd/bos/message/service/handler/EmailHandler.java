/*
 * Sends one email through the SMTP channel configured under "email" in MsgServiceCache, and
 * returns the outcome as a MessageUtils.wrapResult map instead of throwing. sendEmail builds
 * per-call JavaMail properties from the channel (host, port, NTLM domain, SSL on 465, STARTTLS)
 * and opens a Session whose authenticator supplies the channel credentials. It then assembles a
 * MimeMessage from EmailInfo: TO, CC and BCC lists deduplicated by getInternetAddress, a text or
 * HTML body and, when isAttachment passes, byte attachments added by wrapEmailAttachments. The
 * message goes out as one send, or as one send per TO address when single mode is requested.
 * getDataByte and input2byte read a URL's response into bytes for getEmailAttachementByte.
 */
package kd.bos.message.service.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.MessageUtils;

/**
 *  @Description: 邮件发送处理类
 */

public class EmailHandler {
    private static Log logger = LogFactory.getLog(EmailHandler.class);
    private static final String CONNECTIONTIMEOUT = "30000";
    private static final String TIMEOUT = "30000";
    private static final String PORT465 = "465";

    /**
     * Failure paths return a wrapped message string: a missing channel, no usable TO address, or
     * any exception while building or sending, whose stack trace is logged first. "success" is
     * returned only after every Transport.send call has completed.
     */
    public static Map<String, Object> sendEmail(EmailInfo emailInfo) {
        logger.info("sendEmail--postemail, title:" + emailInfo.getTitle() + " content:" + emailInfo.getContent());
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("email");
        if(msgChannelInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置消息服务，无法发送邮件，未配置消息服务，无法发送短信", "EmailHandler_0", "bos-mservice-message"));
        } else {
            // 配置属性
            Properties props = (Properties) System.getProperties().clone();
            // These keys go into a copy of the system properties made for this call, and every
            // branch below sets or removes each optional key, so no value from another send or
            // channel configuration leaks into this one.
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.host", msgChannelInfo.getSmtphost());
            props.put("mail.smtp.port", msgChannelInfo.getSmtpport());
            props.put("mail.smtp.connectiontimeout", CONNECTIONTIMEOUT);
            props.put("mail.smtp.timeout", TIMEOUT);

            // 邮件域验证
            String domain = msgChannelInfo.getDomain();
            // A non-blank domain turns on NTLM and raises both timeouts from 30000 to 40000 ms;
            // the else branch keeps 30000 and drops any domain key copied from the system
            // properties.
            if(domain != null && StringUtils.isNotBlank(domain)) {
                props.put("mail.smtp.connectiontimeout", "40000");
                props.put("mail.smtp.timeout", "40000");
                props.setProperty("mail.smtp.auth.ntlm.domain", domain);
                logger.info("sendEmail--email domain is setted");
            } else {
                props.put("mail.smtp.connectiontimeout", CONNECTIONTIMEOUT);
                props.put("mail.smtp.timeout", TIMEOUT);
                props.remove("mail.smtp.auth.ntlm.domain");
            }

            // Port 465 selects SSL from the first byte of the connection. Any other port removes
            // both SSL keys, leaving a plain connection that the STARTTLS setting below may
            // upgrade when the channel has TLS on.
            if(PORT465.equals(msgChannelInfo.getSmtpport())) {
                props.put("mail.smtp.ssl.enable", "true");
                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            } else {
                props.remove("mail.smtp.ssl.enable");
                props.remove("mail.smtp.socketFactory.class");
            }

            // TLS设置
            if (msgChannelInfo.isTls()) {
                props.put("mail.smtp.starttls.enable", "true");
            }else{
                props.remove("mail.smtp.starttls.enable");
            }
            logger.info(String.format("EmailHandlerTest- mail.smtp.starttls.enable value is %s",props.getProperty("mail.smtp.starttls.enable")));
            props.setProperty("mail.smtp.socketFactory.fallback", "false");
            // Setting socketFactory.fallback to false stops JavaMail from retrying with a plain
            // socket if the SSL factory fails. The three System.setProperty calls that follow
            // write JVM-wide properties rather than props, so they stay in force for the whole
            // process after the first send.
            props.setProperty("mail.smtp.socketFactory.port", msgChannelInfo.getSmtpport());
            // 强制使用IPv4
            System.setProperty("java.net.preferIPv4Stack", "true");
            // 不拆分过长的MIME参数（如附件名称）
            System.setProperty("mail.mime.splitlongparameters","false");
            // 默认MIME字符集为UTF-8
            System.setProperty("mail.mime.charset","UTF-8");

            // JavaMail calls this authenticator when the transport connects, so the password is
            // read from the channel at send time. A value starting with the fixed prefix is passed
            // through Encrypters.decode, any other non-blank value is used as-is, and a blank or
            // null value yields an empty password.
            Session session = Session.getInstance(props, new javax.mail.Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    String pw = msgChannelInfo.getPassword();
                    String pwAfterDcode = "";
                    if (StringUtils.isNotBlank(pw)) {
                        pwAfterDcode = pw.startsWith("d@f*g:") ? Encrypters.decode(pw) : pw;
                    }
                    return new PasswordAuthentication(msgChannelInfo.getUsername(), pwAfterDcode);
                }
            });

            session.setDebug(false);
            try {
                // 创建邮件内容
                MimeMessage mimeMessage = new MimeMessage(session);

                // 设置发件人
                mimeMessage.setFrom(new InternetAddress(msgChannelInfo.getFromaccount(), msgChannelInfo.getFromusername()));

                // 设置收件人
                InternetAddress[] receiverAddress = null;
                if (emailInfo.getReceiver() != null && !emailInfo.getReceiver().isEmpty()) {
                    receiverAddress = getInternetAddress(emailInfo.getReceiver());
                }

                // getInternetAddress returns null when every entry is blank, so a list holding
                // only blank strings stops here just like a missing list, and no mail is sent.
                if(receiverAddress == null || receiverAddress.length == 0) {
                    logger.info("sendEmail--email receiver is null and stop send email");
                    return MessageUtils.wrapResult("email receiver is null and stop send email");
                }

                mimeMessage.setRecipients(Message.RecipientType.TO, receiverAddress);
                // 抄送
                if (emailInfo.getCopyReceiver() != null && !emailInfo.getCopyReceiver().isEmpty()) {
                    // CC and BCC are built the same way; a list of only blanks gives null, which
                    // setRecipients treats as removing that header.
                    mimeMessage.setRecipients(Message.RecipientType.CC, getInternetAddress(emailInfo.getCopyReceiver()));
                }
                // 密送
                if (emailInfo.getSecretReceiver() != null && !emailInfo.getSecretReceiver().isEmpty()) {
                    mimeMessage.setRecipients(Message.RecipientType.BCC, getInternetAddress(emailInfo.getSecretReceiver()));
                }

                // 设置邮件主题
                mimeMessage.setSubject(emailInfo.getTitle());

                // 处理邮件内容
                Multipart multipart = new MimeMultipart();

                // 添加邮件正文
                MimeBodyPart contentMimeBody = new MimeBodyPart();
                // Only a content MIME type of "TEXT", in any letter case, gives plain text; null
                // or any other value gives HTML, and both are declared as UTF-8.
                String contentType = "TEXT".equalsIgnoreCase(emailInfo.getContentMimeType()) ? "text/plain;charset=UTF-8"
                    : "text/html;charset=UTF-8";
                contentMimeBody.setContent(emailInfo.getContent(), contentType);
                multipart.addBodyPart(contentMimeBody);

                // 添加附件，附件名和附件内容都不为空且个数一致时才添加
                if(isAttachment(emailInfo)) {
                    wrapEmailAttachments(emailInfo, multipart);
                }

                mimeMessage.setContent(multipart);
                mimeMessage.setSentDate(new Date());

                logger.info("sendEmail--email everything is ready, go and email content:" + emailInfo.getContent());
                // 多个收件人且要求单独发送时，逐个收件人分别发送
                if(receiverAddress.length > 1 && emailInfo.isSignleEmail()) {
                    // With isSignleEmail and, for example, three TO addresses, the same message
                    // object is sent three times, each time with TO rewritten to one address. A
                    // single TO address is always sent once through the else branch, whatever the
                    // flag. An exception on the second send leaves the first mail delivered and
                    // returns the error.
                    for(InternetAddress address: receiverAddress) {
                        InternetAddress[] singleReceiverAddress = { address };
                        mimeMessage.setRecipients(Message.RecipientType.TO, singleReceiverAddress);
                        Transport.send(mimeMessage);
                        // CC and BCC recipients get the first of the mails only
                        mimeMessage.setRecipients(Message.RecipientType.CC, (Address[]) null);
                        mimeMessage.setRecipients(Message.RecipientType.BCC, (Address[]) null);
                    }
                } else {
                    Transport.send(mimeMessage);
                }
                return MessageUtils.wrapResult("success");
            } catch (Exception e) {
                logger.error(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
                return MessageUtils.wrapResult(e.getMessage());
            }
        }
    }

    /**
     * Appends one part for each attachment byte array, named by the entry at the same index in
     * attachmentNames; isAttachment has already checked that the two lists have the same length.
     */
    private static void wrapEmailAttachments(EmailInfo emailInfo, Multipart multipart)
        throws UnsupportedEncodingException, MessagingException {
        List<byte[]> attachments = emailInfo.getAttachments();
        List<String> attachmentNames = emailInfo.getAttachmentNames();
        //判断所有附件的大小是否大于限制大小
        if (kd.bos.message.utils.MessageUtils.isAttachmentBeyondLimit(attachments)) {
            // Over the limit, no attachment is added, but the caller still sends the message with
            // its body alone.
            logger.info("sendEmail--attachment size beyond limit");
            return;
        }

        for (int i = 0; i < attachments.size(); i++) {
            byte[] bt = attachments.get(i);
            // Null or empty byte arrays are skipped while the index still advances, so later names
            // stay paired with their own bytes.
            if(bt == null || bt.length == 0) {
                continue;
            }
            //创建每一个附件
            MimeBodyPart attachmentBody = new MimeBodyPart();
            DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(bt, "application/octet-stream"));
            attachmentBody.setDataHandler(dataHandler);
            // encodeText turns a non-ASCII name into an encoded word. Because
            // mail.mime.splitlongparameters is set to false, a long encoded name stays in one
            // parameter.
            attachmentBody.setFileName(MimeUtility.encodeText(attachmentNames.get(i)));
            //将附件加入multipart
            multipart.addBodyPart(attachmentBody);
        }
    }

    /**
     * Both lists must be non-null, non-empty and equal in size. For example, two names with three
     * byte arrays gives false, so the mail is sent without any attachments.
     */
    private static boolean isAttachment(EmailInfo emailInfo) {
        boolean isAttachment = false;
        List<byte[]> attachments = emailInfo.getAttachments();
        List<String> attachmentNames = emailInfo.getAttachmentNames();
        //附件的名称和内容都需要存在，且两者的个数一致
        if (attachmentNames != null && !attachmentNames.isEmpty() && attachments != null && !attachments.isEmpty() && attachmentNames.size() == attachments.size()) {
            isAttachment = true;
        }
        return isAttachment;
    }

    /** 将值转换成internetAddress **/
    private static InternetAddress[] getInternetAddress(List<String> userAddress) throws AddressException {
        // 去除空白地址并去重
        Set<String> addresses = new HashSet<>();
        // Blank entries are dropped and duplicates collapse in a HashSet, so the returned order
        // can differ from the input order. InternetAddress throws AddressException on a malformed
        // string, and in sendEmail that aborts the whole send.
        for (String ua : userAddress) {
            if (StringUtils.isNotBlank(ua)) {
                addresses.add(ua);
            }
        }

        // 邮件发送地址
        InternetAddress[] ia = null;
        if (!addresses.isEmpty()) {
            int i = 0;
            ia = new InternetAddress[addresses.size()];
            for (String address : addresses) {
                ia[i++] = new InternetAddress(address);
            }
        }
        return ia;
    }

    /**
     * 获取附件字节数据
     *
     * @param attachmentWebUrls 附件地址列表
     * @return 附件字节数据列表
     */
    private static List<byte[]> getEmailAttachementByte(List<String> attachmentWebUrls) {
        // Fetches each URL in order. The first exception ends the loop and the bytes gathered so
        // far are returned, so the result can be shorter than the URL list.
        List<byte[]> attachments = new ArrayList<>();
        try {
            for(String path : attachmentWebUrls) {
                attachments.add(getDataByte(path));
            }
        } catch (Exception e) {
            logger.info("sendEmail--get attachment byte data error by attachmentWebUrls");
        }
        return attachments;
    }

    private static byte[] getDataByte(String path) throws IOException {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.connect();
        // 设置读取超时为5秒
        conn.setReadTimeout(5 * 1000);
        // 设置连接超时为5秒
        conn.setConnectTimeout(5 * 1000);

        // 得到输入流
        InputStream is = conn.getInputStream();
        // bt stays null if reading fails; the error is logged, the stream is still closed in
        // finally, and null goes back into the caller's list.
        byte[] bt = null;
        try {
            bt = input2byte(is);
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            is.close();
        }

        return bt;
    }

    private static byte[] input2byte(InputStream inStream) throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int rc = 0;
        // read returns -1 at the end of the stream, which ends the loop; each chunk of up to 1024
        // bytes is appended in order.
        while ((rc = inStream.read(buff, 0, 1024)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        return swapStream.toByteArray();
    }
}
