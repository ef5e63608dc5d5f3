/*
 * Stores at most one message per message type, and CHROM_VIS is the only type; a painter can check
 * hasAnyMessages and read getAllMessages.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.util.Collection;
import java.util.EnumMap;

class MessageManager {
    enum MessageType {
        CHROM_VIS
    }

    private final EnumMap<MessageType, String> messagesByType = new EnumMap<>(MessageType.class);

    boolean hasAnyMessages() {
        return !messagesByType.isEmpty();
    }

    Collection<String> getAllMessages() {
        // values() is a live view in enum order, so later set or clear calls show through it.
        return messagesByType.values();
    }

    void clearChromVisMessage() {
        messagesByType.remove(MessageType.CHROM_VIS);
    }

    void setChromVisMessage(String message) {
        // overwrites any previous chromosome visualization message
        messagesByType.put(MessageType.CHROM_VIS, message);
    }
}
