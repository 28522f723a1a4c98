// Stand-in for Play services' Tasks: makes completed Tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }

    /** Completes when all tasks did (the stand-in's tasks are complete); fails with the first failure. */
    public static Task<Void> whenAll(Task<?>... tasks) {
        for (Task<?> t : tasks) {
            if (t != null && !t.isSuccessful()) {
                return forException(t.getException());
            }
        }
        return forResult(null);
    }
}
