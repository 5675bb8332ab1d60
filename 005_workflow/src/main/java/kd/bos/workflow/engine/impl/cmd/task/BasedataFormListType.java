/*
 * Maps an F7 style number to the form id of the list opened for picking a basedata value.
 */
package kd.bos.workflow.engine.impl.cmd.task;

/**
 * The F7 list forms a basedata value is picked from: the plain list, the org tree list and the
 * user tree list. The number is the F7 style of the list.
 */
public enum BasedataFormListType {

    BOS_LISTF7(0, "bos_listf7"),
    BOS_ADMINORGLISTF7(1, "bos_adminorglistf7"),
    BOS_USERTREELISTF7(2, "bos_usertreelistf7");

    private final Integer number;
    private final String formId;

    BasedataFormListType(Integer number, String formId) {
        this.number = number;
        this.formId = formId;
    }

    public Integer getNumber() {
        return number;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Any number other than 0, 1 or 2 falls back to the plain list, so the result is never null.
     */
    public static BasedataFormListType fromNumber(int number) {
        for (BasedataFormListType type : values()) {
            if (type.number == number) {
                return type;
            }
        }
        return BOS_LISTF7;
    }
}
