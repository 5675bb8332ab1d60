/*
 * Keeps a message's attachments on disk between a failed send and its resend. putAttachmentData
 * writes each attachment to its own file and returns file URIs. downloadAttachmentData reads the
 * files listed in the parameters back into the message. deleteAttachmentData then removes those
 * files.
 */
package kd.bos.message.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息附件的存取：失败消息重发前，邮件附件存放在附件目录（设置 message.attachment.dir，默认临时目录下），
 * 其地址记在消息参数 attachmentUrls 中，名称在 attachmentNames 中。
 */
public class MessageAttachmentUtils {
    private static final Log logger = LogFactory.getLog(MessageAttachmentUtils.class);
    private static final String ATTACHMENTURLS = "attachmentUrls";
    private static final String ATTACHMENTNAMES = "attachmentNames";

    private static Path getAttachmentDir() throws IOException {
        String dir = System.getProperty("message.attachment.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "msg-attachments");
        // createDirectories makes any missing parents and does not fail when the folder already
        // exists, so every call can run it.
        return Files.createDirectories(Paths.get(dir));
    }

    /**
     * Stores each attachment of the message as a file and gives their addresses in the same order.
     * A file that cannot be written is left out, so callers compare the count with the names.
     */
    public static List<String> putAttachmentData(MessageInfo message) {
        List<String> urls = new ArrayList<>();
        MessageAttachment attachment = message.getAttachment();
        if (attachment == null || attachment.getAttachments() == null) {
            return urls;
        }
        try {
            Path dir = getAttachmentDir();
            for (byte[] data : attachment.getAttachments()) {
                // createTempFile adds a random part to the name, for example msg42-<random>.att
                // for channel id 42, so repeated saves never overwrite each other.
                Path file = Files.createTempFile(dir, "msg" + message.getChannelMsgId() + "-", ".att");
                // A null attachment becomes an empty file, so the address list stays aligned with
                // the names.
                Files.write(file, data == null ? new byte[0] : data);
                urls.add(file.toUri().toString());
            }
        } catch (IOException e) {
            logger.info("putAttachmentData--" + e.getMessage());
        }
        return urls;
    }

    /** Reads the stored attachments named in the message's parameters back into the message. */
    @SuppressWarnings("unchecked")
    public static void downloadAttachmentData(MessageInfo message) {
        Map<String, Object> params = message.getParams();
        List<String> urls = (List<String>) params.get(ATTACHMENTURLS);
        List<String> names = (List<String>) params.get(ATTACHMENTNAMES);
        if (urls == null || urls.isEmpty()) {
            return;
        }
        List<byte[]> contents = new ArrayList<>(urls.size());
        try {
            for (String url : urls) {
                contents.add(Files.readAllBytes(Paths.get(java.net.URI.create(url))));
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.info("downloadAttachmentData--" + e.getMessage());
            return;
        }
        MessageAttachment attachment = new MessageAttachment();
        attachment.setAttachments(contents);
        // Missing names become an empty list, so readers of the attachment never get null names.
        attachment.setAttachmentNames(names == null ? new ArrayList<>() : names);
        message.setAttachment(attachment);
    }

    /** Removes the stored attachment files named in the message's parameters. */
    @SuppressWarnings("unchecked")
    public static void deleteAttachmentData(MessageInfo message) {
        List<String> urls = (List<String>) message.getParams().get(ATTACHMENTURLS);
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Each file is tried on its own, so one failure does not stop the others from being
            // removed, and a missing file is not an error.
            try {
                Files.deleteIfExists(Paths.get(java.net.URI.create(url)));
            } catch (IOException | IllegalArgumentException e) {
                logger.info("deleteAttachmentData--" + e.getMessage());
            }
        }
    }
}
