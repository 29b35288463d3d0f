/*
 * Key for a recorded message, holding a user, an index, a count, a conversation id and a message
 * id. Equality and hashing depend on the user alone. Two keys with the same user but different ids
 * or indexes therefore compare equal and fall in the same hash bucket. The nested Builder gathers
 * values, and build() copies its index, user and ids onto a new key through direct field access.
 */
package com.tordemex.konotor.recording;

import com.tordemex.konotor.model.User;

public final class MessageKey{

    private User user;
    private int index;
    private int count;
    private String conversationId;
    private String messageId;

    @Override
    public int hashCode() {
        int result = 1;
        // Hashes the user only, using 0 for a null user, so it agrees with equals below.
        result = 31 * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class rather than instanceof; with the class final, no subclass
        // can take part.
        if (getClass() != obj.getClass()) return false;
        MessageKey other = (MessageKey) obj;
        // Two keys with null users count as equal.
        if (user == null) {
            if (other.user != null) return false;
        } else {
            if (!user.equals(other.user))
                return false;
        }
        return true;
    }

    public static final class Builder {

        private User user;
        private int index;
        private int count;
        private String conversationId;
        private String messageId;

        private MessageKey.Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        private MessageKey.Builder setCount(int count) {
            this.count = count;
            return this;
        }

        private MessageKey.Builder setUser(User user) {
            this.user = user;
            return this;
        }

        private MessageKey.Builder setConversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        private MessageKey.Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }


        private MessageKey build() {
            MessageKey toReturn=new MessageKey();
            toReturn.index=this.index;
            toReturn.user=this.user;
            toReturn.conversationId=this.conversationId;
            toReturn.messageId=this.messageId;
            return toReturn;
        }

    }

    private int getIndex() {
        return index;
    }
    private void setIndex(int index) {
        this.index = index;
    }

    private String getConversationId() {
        return conversationId;
    }
    private void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    private String getMessageId() {
        return messageId;
    }
    private void setMessageId(String messageId) {
        this.messageId = messageId;
    }

}
