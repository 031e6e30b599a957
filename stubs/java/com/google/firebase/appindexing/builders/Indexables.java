// Stand-in for Firebase App Indexing (on-device search, not served): factory of the item builders.
package com.google.firebase.appindexing.builders;

public final class Indexables {

    private Indexables() {
    }

    public static PersonBuilder personBuilder() {
        return new PersonBuilder();
    }

    public static MessageBuilder messageBuilder() {
        return new MessageBuilder();
    }

    public static ConversationBuilder conversationBuilder() {
        return new ConversationBuilder();
    }
}
