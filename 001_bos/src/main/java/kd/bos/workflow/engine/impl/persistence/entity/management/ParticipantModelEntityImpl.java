package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ParticipantModelEntityImpl implements ParticipantModelEntity, Cloneable {

    @Override
    public ParticipantModelEntityImpl clone() {
        try {
            return (ParticipantModelEntityImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
