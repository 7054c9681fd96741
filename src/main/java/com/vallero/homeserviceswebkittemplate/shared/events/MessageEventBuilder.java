/*
 * A mutable holder for one message event. It is filled field by field through its setters and then
 * passed whole as the "Event" value of AppServices.registerMessageEvent's request. The setters
 * store what they are given without checks, so any field may be left unset.
 */
package com.vallero.homeserviceswebkittemplate.shared.events;

import com.mxt.mxt_ecomm_shared_android.models.request.EventType;
import com.mxt.mxt_ecomm_shared_android.models.request.MessageType;

/** What happened to a message (delivered, read), sent to the messaging API by AppServices.registerMessageEvent. */
public class MessageEventBuilder {
    /**
     * A primitive, so an unset batch id reads as 0, not null; every other field reads null until
     * its setter runs.
     */
    private long batchId;
    private String content;
    private String format;
    private String messageId;
    private String screen;
    private String itemId;
    /**
     * Both types come from the shared library's request models.
     */
    private EventType eventType;
    private MessageType messageType;

    public long getBatchId() { return batchId; }
    public void setBatchId(long batchId) { this.batchId = batchId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getScreen() { return screen; }
    public void setScreen(String screen) { this.screen = screen; }
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public EventType getEventType() { return eventType; }
    public void setEventType(EventType eventType) { this.eventType = eventType; }
    public MessageType getMessageType() { return messageType; }
    public void setMessageType(MessageType messageType) { this.messageType = messageType; }
}
