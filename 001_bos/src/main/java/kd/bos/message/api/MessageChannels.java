package kd.bos.message.api;

/**
 * The message channels by the numbers that messages name them with.
 */
public enum MessageChannels {

    MC("mc"),
    SMS("sms"),
    EMAIL("email");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
