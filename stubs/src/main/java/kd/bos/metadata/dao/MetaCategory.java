/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.dao;

/** The kinds of designed metadata. */
public enum MetaCategory {
    Entity, Form
}
