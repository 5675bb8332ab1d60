/*
 * Values for ImportSchemeParameter's import choice, one per scheme file.
 */
package kd.bos.workflow.engine.impl.scheme.enumeration;

/**
 * What the import does with a scheme file: create a new process, cover the existing one, or skip
 * the file.
 */
public enum ImportType {
    CREATE, COVER, DONOTHING
}
