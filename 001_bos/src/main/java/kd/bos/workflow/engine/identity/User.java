/*
 * Read-only accessors. UserInfo implements them from a bos_user record, and a user without a
 * picture has a null image address.
 */
package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A platform user as the engine shows it: its name in every language, its number and its avatar address.
 */
public interface User {

    ILocaleString getName();

    String getImgUrl();

    String getNumber();
}
