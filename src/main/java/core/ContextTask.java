package core;

import android.content.Context;

/** Base of helper classes that may hold a context (FloatMath passes none). */
public class ContextTask {

    protected final Context context;

    protected ContextTask(Context context) {
        this.context = context;
    }
}
