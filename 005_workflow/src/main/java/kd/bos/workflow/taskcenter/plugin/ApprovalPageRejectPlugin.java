package kd.bos.workflow.taskcenter.plugin;

/**
 * Plugin of the reject page of the PC approval page: it works as the approval page plugin it extends, and
 * getTerminalWay() tells the page's terminal from this class.
 */
public class ApprovalPageRejectPlugin extends ApprovalPluginNew {
}
