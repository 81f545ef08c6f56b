/*
 * Stand-in for the Easemob chat SDK's EMMessage (not served by any registry): one chat message with
 * its sender, receiver (a user or a group), body, time and read/acked state. Parcelable, so it can
 * travel in a broadcast's extras.
 */
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class EMMessage implements Parcelable {
    /**
     * Only text and command messages exist in this stub, while the SDK's EMMessage.Type also has
     * image, video, location, voice and file messages.
     */
    public enum Type {
        TXT, CMD
    }

    public enum ChatType {
        Chat, GroupChat
    }

    public enum Direct {
        SEND, RECEIVE
    }

    private final Type type;
    private String msgId = UUID.randomUUID().toString();
    private String from;
    private String to;
    private ChatType chatType = ChatType.Chat;
    private long msgTime;
    private MessageBody body;
    private boolean unread = true;
    public Direct direct;
    public boolean isAcked;

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type, Direct.SEND);
    }

    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, Direct.RECEIVE);
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    /** Sets the receiver: a user name, or a group id for a group chat. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public MessageBody getBody() {
        return body;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /** The conversation this message belongs to, seen from its own side. */
    String conversationId() {
        if (chatType == ChatType.GroupChat || direct == Direct.SEND) {
            return to;
        }
        return from;
    }

    @Override
    public String toString() {
        return "msg{from:" + from + ", to:" + to + " body:" + body + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(direct.name());
        dest.writeString(msgId);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(chatType.name());
        dest.writeLong(msgTime);
        dest.writeInt(unread ? 1 : 0);
        dest.writeInt(isAcked ? 1 : 0);
        if (body instanceof TextMessageBody) {
            dest.writeString("txt");
            dest.writeString(((TextMessageBody) body).getMessage());
        } else if (body instanceof CmdMessageBody) {
            dest.writeString("cmd");
            dest.writeString(((CmdMessageBody) body).action);
        } else {
            dest.writeString("none");
            dest.writeString(null);
        }
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel in) {
            EMMessage message = new EMMessage(Type.valueOf(in.readString()), Direct.valueOf(in.readString()));
            message.msgId = in.readString();
            message.from = in.readString();
            message.to = in.readString();
            message.chatType = ChatType.valueOf(in.readString());
            message.msgTime = in.readLong();
            message.unread = in.readInt() == 1;
            message.isAcked = in.readInt() == 1;
            String kind = in.readString();
            String content = in.readString();
            if ("txt".equals(kind)) {
                message.body = new TextMessageBody(content);
            } else if ("cmd".equals(kind)) {
                message.body = new CmdMessageBody(content);
            }
            return message;
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
