/*
 * Record of one participant's user id, position and department, the latter two as multi-language
 * strings, plus a source string, all set in one constructor. There are no setters, and source has
 * no getter, so it shows only through toString.
 */
package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The position a participant holds and the department it is held in, as found while computing the
 * participants (source tells how: by role or by relation).
 */
public class ParticipantPositionEntity {

    private Long userId;
    private ILocaleString userPosition;
    private String source;
    private ILocaleString dpt;

    public ParticipantPositionEntity(Long userId, ILocaleString userPosition, String source, ILocaleString dpt) {
        this.userId = userId;
        this.userPosition = userPosition;
        this.source = source;
        this.dpt = dpt;
    }

    public Long getUserId() {
        return userId;
    }

    public ILocaleString getUserPosition() {
        return userPosition;
    }

    public ILocaleString getDpt() {
        return dpt;
    }

    @Override
    public String toString() {
        // Prints the locale strings through their own toString, so the text depends on that
        // implementation.
        return "ParticipantPositionEntity[userId=" + userId + ", position=" + userPosition + ", source=" + source
                + ", dpt=" + dpt + "]";
    }
}
