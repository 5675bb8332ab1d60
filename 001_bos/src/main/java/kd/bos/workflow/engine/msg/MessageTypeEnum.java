package kd.bos.workflow.engine.msg;

/**
 * The message scenes (tplScene) of workflow messages and to-dos; the number selects the message
 * template of the scene.
 */
public enum MessageTypeEnum {
    TODO("todo"), TRANSFER("transfer"), COORDINATE("coordinate"), COORDINATEREPLY("coordinateReply"),
    CIRCULATION("circulation"), REMINDERS("reminders"), ADDSIGN("addSign"), WITHDRAW("withdraw"),
    COMPLETEDELEGATE("completeDelegate"), PROCEND("procEnd"), ADMINALARM("adminAlarm"),
    SUBSCRIBEYZJRESULT("subscribeYzjResult");

    private final String number;

    MessageTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
