/*
 * Pairs a batch of messages with a priority and compares batches by priority first, then by how
 * many messages each holds.
 */
package com.ixbeto.glideapp.chatHistory;

import com.ixbeto.glideapp.model.GlideMessage;

import java.util.List;

    public class InsertMessagesHelper {

        List<GlideMessage> messages;
        int priority;

        public InsertMessagesHelper(List<GlideMessage> _messages, int _priority) {
            messages = _messages;
            priority = _priority;
        }

        private int messageCount() {

            // A null list counts as zero messages, so comparing and printing never dereference it.
            return messages == null ? 0 : messages.size();
        }

        public int compareByPriority(InsertMessagesHelper insertMessagesHelper) {

            if (priority != insertMessagesHelper.priority) {

                // Example: priority 5 against 2 gives 3, so in an ascending sort the lower
                // priority comes first.
                return priority - insertMessagesHelper.priority;
            }

            // On equal priority the batch with fewer messages sorts first, e.g. 2 messages against
            // 5 gives -3.
            return messageCount() - insertMessagesHelper.messageCount();
        }

        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            sb.append("InsertMessagesHelper: ");
            sb.append("priority = ");
            sb.append(priority);
            sb.append(", messageLength = ");
            sb.append(messageCount());
            return sb.toString();
        }
    }
