/*
 * Contract for sending push messages, either to a recipient string with a realm or through a
 * PushTopicItem with a map of string values.
 */
package net.calvotro.common;

import java.util.HashMap;

import net.calvotro.common.data.PushTopicItem;

public interface IPushService {
    public void sendMessage(String recipient, String message, String realm);

    public void sendMessage(PushTopicItem topicItem, HashMap<String, String> values);
}
