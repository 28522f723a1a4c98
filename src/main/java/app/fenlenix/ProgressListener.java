/*
 * Callback that reports how far a long job has got, one call per step.
 */
package app.fenlenix;

/** Told the progress, 0..100, of a long database job (the splash's load task). */
public interface ProgressListener {
    void reportProgress(int percent);
}
