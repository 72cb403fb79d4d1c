/*
 * Holds only a pushed notice's read flag, set when MessageDao builds it.
 */
package cn.sydatro.alipush;

/**
 * A pushed notice of {@link MessageDao}.
 */
public class MessageEntity {

    private final boolean read;

    MessageEntity(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }
}
