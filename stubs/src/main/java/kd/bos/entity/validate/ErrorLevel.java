/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
