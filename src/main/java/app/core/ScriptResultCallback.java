/*
 * Receives results of scripts evaluated in the phone login WebView. Kind 0 handles the session
 * export result, kind 1 only triggers an identity probe, and any other kind reads a status probe
 * for a WebProbeTask. Each kind checks that the dialog's current WebView is still the one the
 * script ran in, so results from a replaced WebView are ignored. The export path ends the login
 * with a token-and-cookie handoff or retries it; the status path updates phase, UI and the logged
 * event sequence.
 */
package app.core;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ScriptResultCallback implements ValueCallback {
    public final Object owner;
    public final WebView webView;
    public final int kind;

    public ScriptResultCallback(Object owner, WebView webView, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (this.kind) {
            case 0 -> {
                String raw = (String) value;
                PhoneLoginDialog dialog = (PhoneLoginDialog) this.owner;
                if (dialog.webView != this.webView) return;
                try {
                    // evaluateJavascript returns a JSON-encoded value, so a string result arrives
                    // quoted and is decoded here; any non-string result counts as a failure.
                    Object decoded = new JSONTokener(raw).nextValue();
                    if (!(decoded instanceof String)) throw new Exception();
                    // The string "null" resets exportStarted and re-probes without counting as a
                    // failed attempt.
                    if ("null".equals(decoded)) {
                        dialog.exportStarted = false;
                        dialog.probeIdentity();
                    } else {
                        JSONObject result = new JSONObject((String) decoded);
                        String token = result.optString("userToken");
                        String cookie = CookieManager.getInstance().getCookie(dialog.officialOrigin());
                        if (cookie == null) cookie = "";
                        // An empty token, or a token or cookie over 16384 chars, falls into the
                        // failure branch below.
                        if (token.isEmpty() || token.length() > 16384 || cookie.length() > 16384)
                            throw new Exception();
                        // The handoff carries only userToken and the cookie header for
                        // officialOrigin; a missing cookie is sent as an empty string.
                        JSONObject handoff = new JSONObject().put("userToken", token).put("cookieHeader", cookie);
                        dialog.logEvent(null, "complete", "ok", null, null);
                        dialog.closeLogin(handoff, null);
                    }
                } catch (Exception ignored) {
                    dialog.exportStarted = false;
                    // failedAttempts is incremented before the check: at counts 1, 2 and 3 the
                    // code re-probes and schedules exportSession again 400 ms later, and at 4 it
                    // stops and shows the error.
                    if (++dialog.failedAttempts < 4) {
                        dialog.probeIdentity();
                        dialog.mainHandler.postDelayed(new DeferredLoginAction(dialog, 0), 400L);
                    } else {
                        dialog.logEvent(null, "export", "failed", "EXPORT_EXHAUSTED", null);
                        dialog.showVerifying();
                        TextView verifyingText = dialog.verifyingText;
                        if (verifyingText != null) {
                            verifyingText.setText("登录状态已变化，请重新加载后再试。");
                        }
                        dialog.showError("登录状态已变化，请重新加载后再试。");
                    }
                }
            }
            case 1 -> {
                String ignored = (String) value;
                PhoneLoginDialog dialog = (PhoneLoginDialog) this.owner;
                // The result value itself is not used; only the WebView match matters.
                if (dialog.webView == this.webView) dialog.probeIdentity();
            }
            default -> {
                String raw = (String) value;
                WebProbeTask task = (WebProbeTask) this.owner;
                WebView callbackView = this.webView;
                PhoneLoginDialog dialog = task.dialog;
                // probeScheduled is cleared even when the result comes from a replaced WebView.
                dialog.probeScheduled = false;
                if (dialog.webView != callbackView) return;
                try {
                    Object decoded = new JSONTokener(raw).nextValue();
                    if (!(decoded instanceof String)) {
                        // A non-string result re-injects the probe only when more than 2000 ms
                        // have passed since lastProbeTime.
                        if (SystemClock.elapsedRealtime() - dialog.lastProbeTime > 2000L) dialog.injectProbe();
                        return;
                    }
                    JSONObject status = new JSONObject((String) decoded);
                    String phase = status.optString("phase");
                    // The phase is stored only when it is 1 to 32 chars long; complete still uses
                    // the raw value.
                    if (!phase.isEmpty() && phase.length() <= 32) dialog.state = phase;
                    boolean complete = "authenticated".equals(phase);
                    // On identity or login failure before export, a page other than sign-in is
                    // sent there once, guarded by redirectedToSignIn. On the sign-in page or with
                    // an unknown URL, the WebView is shown.
                    if (("identity_failed".equals(phase) || "login_failed".equals(phase)) && !dialog.exportStarted) {
                        String address = callbackView.getUrl();
                        if (address != null && !address.contains("/sign_in")) {
                            if (!dialog.redirectedToSignIn) {
                                dialog.redirectedToSignIn = true;
                                dialog.showVerifying();
                                callbackView.loadUrl(dialog.signInUrl());
                            }
                        } else {
                            dialog.showWebView();
                        }
                    } else {
                        String address = callbackView.getUrl();
                        String currentPhase = status.optString("phase");
                        // Otherwise the verifying view is shown when the page reports covered, a
                        // submitted or authenticated phase, or a token while on a page other than
                        // sign-in.
                        if (status.optBoolean("covered") || "login_submitted".equals(currentPhase) || "authenticated".equals(currentPhase) || status.optBoolean("hasToken") && address != null && !address.contains("/sign_in")) {
                            dialog.showVerifying();
                        }
                    }
                    // Export starts only when the phase is authenticated and exportStarted is not
                    // set. Without that, loadFailed being set skips the status and button update.
                    if (complete && !dialog.exportStarted) {
                        dialog.setStatus("登录成功，正在返回…");
                        dialog.exportSession();
                    } else if (!dialog.loadFailed) {
                        String retryStatus = "verifying".equals(phase) ? "正在验证登录状态…" : (status.optBoolean("exhausted") || "identity_failed".equals(phase) ? "暂未验证成功，可点“检查并返回”重试。" : "完成官网登录后会自动返回。");
                        dialog.setStatus(retryStatus);
                        // The check button is disabled while the page reports checking.
                        dialog.checkButton.setEnabled(!status.optBoolean("checking"));
                    }
                    long documentId = status.optLong("documentId");
                    // A changed documentId resets lastEventSeq, so that document's events are read
                    // from its first positive seq.
                    if (documentId != dialog.lastDocumentId) {
                        dialog.lastDocumentId = documentId;
                        dialog.lastEventSeq = 0;
                    }
                    JSONArray events = status.optJSONArray("events");
                    if (events == null) return;
                    for (int index = 0; index < events.length(); index++) {
                        JSONObject event = events.getJSONObject(index);
                        int sequence = event.optInt("seq");
                        // Events at or below lastEventSeq are skipped; for example, with last 5,
                        // events 4, 5 and 6 yield only 6.
                        if (sequence <= dialog.lastEventSeq) continue;
                        dialog.lastEventSeq = sequence;
                        String stage = event.optString("stage");
                        // Only these four stages are logged, but other stages have already
                        // advanced lastEventSeq.
                        if (!stage.matches("sms|login|identity|identity_network_error")) continue;
                        Log.i("LandPhoneLogin", stage + " status=" + event.optInt("status", -1) + " code=" + event.optInt("code", -1) + " biz=" + event.optInt("bizCode", -1) + " accepted=" + event.optBoolean("accepted"));
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
