package kd.bos.workflow.taskcenter.plugin;

/**
 * Plugin of the approval progress page on mobile: it works as the approval page plugin it extends, and
 * getTerminalWay() tells the page's terminal from this class.
 */
public class ApprovalProgressPageMobilePluginNew extends ApprovalPluginNew {
}
