/*
 * Publishes one calculation batch message (recordId and batchId) to the calculation queue; the
 * consumer looks the batch up in the app cache by these two ids.
 */
package kd.sit.hcsi.business.cal.mq;

import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 社保批量计算消息发布
 */
public class BatchSocialCalPublisher {
    public static final String REGION = "sit";
    public static final String QUEUE = "kd.sit.hcsi.batch_social_cal";

    private BatchSocialCalPublisher() {
    }

    public static void publishBatchCalMsg(Map<String, Object> param) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publish(param);
        } finally {
            publisher.close();
        }
    }
}
