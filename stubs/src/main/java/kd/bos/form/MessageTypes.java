/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Test, ComingSoon
}
