/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.permission.model;

/** Whom a person query finds, relative to a user and an organisation. */
public enum PersonQueryType {
    MANAGER_OF_ORG, MANAGER_OF_SUPERIOR, MANAGER_OF_INDIRECT_SUPERIOR, ALL_OF_ORG, ALL_OF_ORG_INCLUDE_SUB,
    ALL_OF_SUBORDINATE, ALL_OF_INDIRECT_SUBORDINATE, ALL_OF_EQUATIVE
}
