package kd.bos.workflow.design.plugin.validate;

/**
 * 标记可接收流程校验结果的设计器插件：校验信息页（wf_validateinfos）按页面标识找到实现本接口的插件
 */
public interface IValidateResult {
}
