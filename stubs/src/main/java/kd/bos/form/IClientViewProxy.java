/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    Object getViewState(String key);

    void setFieldProperty(String key, String property, Object value);
}
