/*
 * The enum names are upper-case forms of the channel numbers, so use getNumber, not name(), for
 * the number text.
 */
package kd.bos.message.api;

/**
 * The message channels a message template can target, by their numbers.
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
