/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

/** A print work of the print service: its tasks, language and export type (such as pdf). */
public class PrintWork {
    private String printLang;
    private String expType;
    private List<PrintTask> taskList = new ArrayList<>();

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
