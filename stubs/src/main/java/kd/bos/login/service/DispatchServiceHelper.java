/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.login.service;

/** The same calls as kd.bos.servicehelper.DispatchServiceHelper, under the login package. */
public class DispatchServiceHelper extends kd.bos.servicehelper.DispatchServiceHelper {
    private DispatchServiceHelper() {
    }
}
