/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.designer.property.alias;

public interface IPropertyConverter {
}
