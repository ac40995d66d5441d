package net.calvotro.common.data;

/**
 * Topic of a push message: where IPushService sends it.
 */
public class PushTopicItem {

    private String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
