/*
 * Exposes what a template fill reads (task id, business type, params, url and the current to-do
 * content) and the setters that take the results. The results are set once as plain title and
 * content strings and once as LocaleString to-do title and content.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A task's to-do as the message templates fill it: the template is looked up by business type and
 * calculated against the task, and the results land in the to-do's title and content.
 */
public interface ITaskMsg {
    Long getTaskId();

    String getBizType();

    Map<String, Object> getParams();

    String getUrl();

    LocaleString getToDoContent();

    void setToDoContent(LocaleString toDoContent);

    void setToDoTitle(LocaleString toDoTitle);

    void setContent(String content);

    void setTitle(String title);
}
