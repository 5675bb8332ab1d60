/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.service.metadata;

/** Form metadata as the client reads it. */
public interface MetadataService {
    /** The form's fields as JSON: {"items":[{"id":field,"item":{"id","type","name","scale"}}]}. */
    String loadClientFormMeta(String formId);
}
