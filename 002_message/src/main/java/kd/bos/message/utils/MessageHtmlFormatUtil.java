/*
 * Reduces message content to plain text by parsing it as HTML with Jsoup.
 */
package kd.bos.message.utils;

import org.jsoup.Jsoup;

/**
 * 消息内容的html格式处理
 */
public class MessageHtmlFormatUtil {

    /**
     * The text of the content with all tags removed and entities resolved, e.g. "<p>a&amp;b</p>"
     * gives "a&b". Null and empty content are returned as they are.
     */
    public static String clearHtmlTags(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }
        // Jsoup's text also collapses runs of whitespace and trims both ends.
        return Jsoup.parse(content).text();
    }
}
