package callbacks;

import responses.ResponseData;
import results.ResultCallback;
import tasks.TaskSource;

/** The steps ErrorForwarder and ResultMapper hand on to: report a failure, take a response's result. */
final class ContextTask {
    private ContextTask() {
    }

    /** Tells the callback that the source's task failed with error. */
    static void reportFailure(TaskSource source, ResultCallback callback, Exception error) {
        callback.onComplete(source, null, error);
    }

    /** The result the response carries. */
    static Object resultOf(ResponseData data) {
        return data.getResult();
    }
}
