/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.print;

import java.util.ArrayList;
import java.util.List;

/** A print job of the old print service: a template printed for bills of a form. */
public class PrintJob {
    private String formId;
    private String name;
    private String templateId;
    private String pageId;
    private String type;
    private List<Object> billIds = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }
}
