/*
 * A shared, stateless function that turns a ResponseData into a result through
 * ContextTask.resultOf.
 */
package callbacks;

import responses.ResponseData;

import handlers.ResultFunction;

final class ResultMapper implements ResultFunction {
    private static final ResultMapper INSTANCE;

    public static ResultFunction getInstance() {
        return ResultMapper.INSTANCE;
    }

    @Override
    public Object apply(final Object data) {
        // Any other input type fails this cast with ClassCastException.
        return ContextTask.resultOf((ResponseData) data);
    }

    private ResultMapper() {}

    static {
        INSTANCE = new ResultMapper();
    }
}
