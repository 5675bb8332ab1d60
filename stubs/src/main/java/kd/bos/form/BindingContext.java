/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

/** What a control binds to when the form shows its data: the data object. */
public class BindingContext {
    private final Object dataEntity;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
