/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getTitle();

    String getMessage();
}
