/*
 * Builds threads through the platform's default thread factory and gives each one a shared name.
 * Each task is wrapped so that it first sets the thread's Android priority and then runs. Outside
 * code can only use the public constructor, so the priority is always the default one.
 */
package app.thread;

import android.annotation.SuppressLint;
import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.checks.Preconditions;

/**
 * Factory of threads that all bear the same name and run at the same priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory delegate = Executors.defaultThreadFactory();
    private final String name;
    private final int priority;

    public NamedThreadFactory(final String name) {
        this(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    private NamedThreadFactory(final String name, int priority) {
        this.name = Preconditions.checkNotNull(name);
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        @SuppressLint("ThreadFactory")
        Thread result = delegate.newThread(new PriorityRunnable(runnable, priority));
        result.setName(name);
        return result;
    }

}
