// Stand-in of the platform's MQ factory: publishers append each message to an in-memory list per queue.
package kd.bos.mq;

import standin.HostState;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return message -> HostState.queue(queue).add(message);
    }
}
