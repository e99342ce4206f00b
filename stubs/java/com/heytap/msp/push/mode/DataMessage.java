package com.heytap.msp.push.mode;

import java.io.Serializable;

/*
 * Stand-in for the HeyTap (OPPO) push SDK's DataMessage, one pushed message: a push service, not served
 * here. Serializable, so it rides in the Intent that starts the receiver service (see
 * CompatibleDataMessageCallbackService); the setters let whoever hands a message over build one.
 */
public class DataMessage implements Serializable {
    private String title;
    private String content;
    private String description;
    private String messageID;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }
}
