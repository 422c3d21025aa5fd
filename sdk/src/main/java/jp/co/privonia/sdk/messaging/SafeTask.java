/*
 * Runs execute inside run and hands any Throwable, errors included, to ErrorHandler instead of
 * letting it escape the thread.
 */
package jp.co.privonia.sdk.messaging;

/**
 * 安全に実行するタスク
 * - 例外をcatchし、ErrorHandlerで処理
 */
abstract class SafeTask implements Runnable {
    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            ErrorHandler.handle(e);
        }
    }

    public abstract void execute();
}
