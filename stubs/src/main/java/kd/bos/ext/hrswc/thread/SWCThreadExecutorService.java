// Stand-in of the salary cloud's thread executor: runs the task in the caller's thread.
package kd.bos.ext.hrswc.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class SWCThreadExecutorService {
    public static void execute(Runnable task, Object taskType, RequestContext requestContext, OperationContext operationContext) {
        task.run();
    }
}
