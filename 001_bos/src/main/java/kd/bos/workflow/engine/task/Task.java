/*
 * Adds to TaskInfo what only an open task has: assignee, priority, due date and suspension flag,
 * setters for the pages, state and subject, and access to participants and identity links. Several
 * fields that TaskInfo only reads can be set here.
 */
package kd.bos.workflow.engine.task;
import java.util.Date;
import java.util.Set;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * An open task of a running process.
 */
public interface Task extends TaskInfo {

    /**
     * The raw assignee; getTaskAssignee falls back to the owner when this is absent.
     */
    ILocaleString getAssignee();

    String getDescription();

    void setDescription(String description);

    int getPriority();

    void setPriority(int priority);

    Date getDueDate();

    void setDueDate(Date dueDate);

    void setCategory(String category);

    void setFormKey(String formKey);

    void setMobileFormKey(String mobileFormKey);

    void setProcessingPage(String processingPage);

    void setProcessingMobilePage(String processingMobilePage);

    void setHandleState(String handleState);

    /**
     * A string, although the DelegationState enum exists, so the two must be compared by name.
     */
    String getDelegationState();

    void setDelegationState(String delegationState);

    void setSubject(ILocaleString subject);

    /**
     * Boolean form of suspension, beside TaskInfo's getSuspensionState string and isActive.
     */
    boolean isSuspended();

    /**
     * The assignee's name, else the owner's.
     */
    ILocaleString getTaskAssignee();

    /**
     * The ids of the users linked to the task as participants; a joint audit's node task, which has
     * none of its own, has those of its members' open tasks.
     */
    Set<Long> getParticipants();

    /**
     * Links the user to the task under the given identity link type and stores the link.
     */
    IdentityLinkEntity addUserIdentityLink(Long userId, String identityLinkType);

}
