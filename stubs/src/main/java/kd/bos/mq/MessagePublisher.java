// Stand-in of the platform's message publisher contract.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    default void close() {
    }
}
