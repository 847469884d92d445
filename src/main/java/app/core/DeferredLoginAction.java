/*
 * Runs a deferred login step. Kind 0 calls exportSession, as scheduled 400 ms after a failed
 * export. Any other kind logs a timeout with the last phase and closes the login with an error.
 */
package app.core;

public final class DeferredLoginAction implements Runnable {
    public final PhoneLoginDialog login;
    public final int kind;

    public DeferredLoginAction(PhoneLoginDialog login, int kind) {
        this.kind = kind;
        this.login = login;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> login.exportSession();
            default -> {
                login.logEvent(null, "wait", "timeout", "LOGIN_TIMEOUT_9M", "lastPhase=" + login.state);
                login.closeLogin(null, "手机登录等待超时，请重试。");
            }
        }
    }
}
