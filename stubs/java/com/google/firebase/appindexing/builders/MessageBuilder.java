// Stand-in for Firebase App Indexing (on-device search, not served): a message item with its sender, recipients and conversation.
package com.google.firebase.appindexing.builders;

public final class MessageBuilder extends IndexableBuilder<MessageBuilder> {

    MessageBuilder() {
        super("Message");
    }

    public MessageBuilder setSender(PersonBuilder sender) {
        return put("sender", sender);
    }

    public MessageBuilder setRecipient(PersonBuilder... recipients) {
        return put("recipient", recipients);
    }

    public MessageBuilder setIsPartOf(ConversationBuilder... conversations) {
        return put("isPartOf", conversations);
    }
}
