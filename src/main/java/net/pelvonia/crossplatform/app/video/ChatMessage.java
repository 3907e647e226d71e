/*
 * An immutable chat entry holding the sender's id, the display name, the text and a timestamp.
 * ChatAdapter reads only the name and the text.
 */
package net.pelvonia.crossplatform.app.video;

/**
 * One line of the call screen's chat.
 */
public class ChatMessage {

    private final String senderId;
    private final String sender;
    private final String message;
    private final long timeStamp;

    public ChatMessage(String senderId, String sender, String message, long timeStamp) {
        this.senderId = senderId;
        this.sender = sender;
        this.message = message;
        this.timeStamp = timeStamp;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
