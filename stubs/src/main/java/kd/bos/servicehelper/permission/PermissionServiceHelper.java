/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.permission;

/** Permissions: the platform administrator (user 1) holds every permission item; no other user is granted any. */
public class PermissionServiceHelper {
    private static final long ADMINISTRATOR = 1L;

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return userId == ADMINISTRATOR;
    }
}
