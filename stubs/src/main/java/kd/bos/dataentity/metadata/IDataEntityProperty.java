/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
