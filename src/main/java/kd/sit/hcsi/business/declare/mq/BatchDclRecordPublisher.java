/*
 * Publishes one declaration batch message (cacheKey, batchId and dclRecordId) to the declaration
 * queue; the consumer reads the batch's file ids from the app cache by these keys.
 */
package kd.sit.hcsi.business.declare.mq;

import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 申报记录批量消息发布
 */
public class BatchDclRecordPublisher {
    public static final String REGION = "sit";
    public static final String QUEUE = "kd.sit.hcsi.batch_dcl_record";

    private BatchDclRecordPublisher() {
    }

    public static void publishBatchDclRecordMsg(Map<String, Object> param) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publish(param);
        } finally {
            publisher.close();
        }
    }
}
