/*
 * Wraps a task body so any Throwable it throws is logged, not propagated.
 */
package jp.co.privonia.sdk.messaging;

abstract class GuardedTask implements Runnable {
    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable error) {
            AppInfo.logError(error);
        }
    }

    public abstract void execute();
}
