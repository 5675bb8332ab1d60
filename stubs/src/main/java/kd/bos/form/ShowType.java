/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

public enum ShowType {
    Default, MainNewTabPage, NewTabPage, Modal, NonModal, InContainer, Floating, NewWindow, InCurrentForm, ConfirmModal, ToolTips, ReplaceHomePage
}
