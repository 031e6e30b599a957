// Stand-in for Firebase App Indexing (on-device search, not served): a conversation item.
package com.google.firebase.appindexing.builders;

public final class ConversationBuilder extends IndexableBuilder<ConversationBuilder> {

    ConversationBuilder() {
        super("Conversation");
    }
}
