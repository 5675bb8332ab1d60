/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

/** One task of a print work: a template printed for bills of a form. */
public class PrintTask {
    private String formId;
    private String tplId;
    private List<Object> pkIds = new ArrayList<>();
    private String printType;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }
}
