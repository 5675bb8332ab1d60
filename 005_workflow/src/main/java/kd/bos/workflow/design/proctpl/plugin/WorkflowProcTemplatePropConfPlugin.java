/*
 * When new data is created, this generic property form is turned into the process template
 * settings page. It sets the localized title and the captions of the name, process_id and
 * documentation fields, then hides the startup condition panel and the process type field.
 */
package kd.bos.workflow.design.proctpl.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;

/**
 * 设置流程模板属性界面
 */
public class WorkflowProcTemplatePropConfPlugin extends AbstractWorkflowPlugin {

    /**
     * 创建数据模型完成事件处理
     * 
     * @param e 参数
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        // 设置标题
        final Label title = (Label) this.getControl("title");
        // The title and each caption come from ResManager resource keys in the bos-wf-formplugin
        // project.
        title.setText(ResManager.loadKDString("流程模板设置", "WorkflowProcTemplatePropConfPlugin_1", "bos-wf-formplugin"));

        // 设置模板名称字段标题
        final TextEdit name = (TextEdit) getControl("name");
        name.setCaption(new LocaleString(ResManager.loadKDString("模版名称", "WorkflowProcTemplatePropConfPlugin_2", "bos-wf-formplugin")));
        // 设置模板编码字段标题
        final TextEdit number = (TextEdit) getControl("process_id");
        // The process_id field is relabelled so that it shows the template number.
        number.setCaption(new LocaleString(ResManager.loadKDString("模版编码", "WorkflowProcTemplatePropConfPlugin_3", "bos-wf-formplugin")));
        // 设置模板描述字段标题
        final TextEdit documentation = (TextEdit) getControl("documentation");
        documentation.setCaption(new LocaleString(ResManager.loadKDString("模版描述", "WorkflowProcTemplatePropConfPlugin_4", "bos-wf-formplugin")));
        
        // 隐藏启动条件面板和流程类型
        getView().setVisible(Boolean.FALSE, "startupcond_panel", "processtype");
    }

}
