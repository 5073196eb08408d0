// Stand-in of the platform's MQ factory: publishers append each message to an in-memory list per queue.
package kd.bos.mq;

import standin.HostState;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        HostState.OPEN_PUBLISHERS.add(queue);
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                if (HostState.FAILING_QUEUES.contains(queue)) {
                    throw new IllegalStateException("queue " + queue + " is not reachable");
                }
                HostState.queue(queue).add(message);
            }

            @Override
            public void close() {
                HostState.OPEN_PUBLISHERS.remove(queue);
            }
        };
    }
}
