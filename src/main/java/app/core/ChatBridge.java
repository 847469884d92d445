/*
 * Serves JSON requests from the web page for reading chat history from the website. An open action
 * starts phone login through the dialog client, after which list and read actions run HTTP calls
 * on a single worker thread, and replies go back through the consumer as JSON chunks. busy admits
 * one task at a time, and generation is incremented by reset and cancelPending and handed to each
 * login and API task. A list or read request must carry a subject equal to the signed-in one.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;

public final class ChatBridge {
  public final PhoneLoginDialog client;
  public String subject;
  public final File cacheDir;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final ExecutorService worker = Executors.newSingleThreadExecutor();
  public volatile int generation;
  public String userToken;
  public String cookieHeader;
  public volatile HttpURLConnection connection;
  public boolean pendingOpen;
  public boolean busy;
  public final String userAgent;

  public ChatBridge(MainActivity mainActivity, PhoneLoginDialog phoneLoginDialog, String userAgent) {
    this.client = phoneLoginDialog;
    this.cacheDir = mainActivity.getCacheDir();
    this.userAgent = userAgent;
  }

  /**
   * Returns the first usable id among id, user_id, user.id and id_profile.id. A usable id is a
   * string or number whose text isn't "0" and is 1 to 160 letters, digits, underscores or dashes.
   * Example: {"id":0,"user_id":"u_42"} returns u_42, while 12.5 fails on the dot.
   */
  public static String extractUserId(JSONObject json) {
    Object[] candidates = new Object[4];
    candidates[0] = json.opt("id");
    candidates[1] = json.opt("user_id");
    candidates[2] = json.optJSONObject("user") == null ? null : json.optJSONObject("user").opt("id");
    candidates[3] = json.optJSONObject("id_profile") == null ? null : json.optJSONObject("id_profile").opt("id");
    for (int i = 0; i < 4; i++) {
      Object candidate = candidates[i];
      if (candidate instanceof String || (candidate instanceof Number)) {
        String value = String.valueOf(candidate);
        if (!"0".equals(value) && value.matches("[A-Za-z0-9_-]{1,160}")) {
          return value;
        }
      }
    }
    return null;
  }

  // Sends the reply in chunks of at most 32768 chars without splitting a surrogate pair.
  public static void sendChunked(Consumer consumer, String id, JSONObject data, String error) {
    try {
      String reply = new JSONObject().put("data", data).put("error", error).toString();
      int index = 0;
      int start = 0;
      while (start < reply.length()) {
        int end = Math.min(reply.length(), start + 32768);
        // Example: a 70000-char reply goes out as chunks 0–32767, 32768–65535 and 65536–69999 with
        // index 0, 1 and 2, and last is true only on the third. If char 32767 is a high surrogate,
        // the first chunk ends at 32766 so that the pair stays together.
        if (end < reply.length() && Character.isHighSurrogate(reply.charAt(end - 1))) {
          end--;
        }
        consumer.accept(new JSONObject().put("id", id).put("index", index).put("chunk", reply.substring(start, end)).put("last", end == reply.length()).toString());
        index++;
        start = end;
      }
    } catch (Exception unused) {
    }
  }

  public final void handleRequest(String request, Consumer consumer) {
    String requestId;
    String action;
    JSONObject json;
    try {
      // Oversized, unparseable or badly identified requests are dropped with no reply, since there
      // is no valid id to answer.
      if (request == null || request.length() > 8192) {
        return;
      }
      json = new JSONObject(request);
      requestId = json.optString("id");
      action = json.optString("action");
      if (!requestId.matches("[A-Za-z0-9-]{1,80}")) {
        return;
      }
    } catch (Exception unused) {
      return;
    }
    try {
      if ("close".equals(action)) {
        reset();
        sendChunked(consumer, requestId, null, null);
        return;
      }
      // This check comes before open, so opening while a task runs also gets the busy reply; only
      // close gets through.
      if (this.busy) {
        sendChunked(consumer, requestId, null, "\u5df2\u6709\u5b98\u7f51\u8bfb\u53d6\u4efb\u52a1\uff0c\u8bf7\u7a0d\u5019\u3002");
        return;
      }
      if ("open".equals(action)) {
        reset();
        this.busy = true;
        this.pendingOpen = true;
        this.client.start(new JSONObject().put("id", requestId).put("type", "phone-login").toString(), new NativeSessionCallback(this.generation, requestId, consumer, this));
        return;
      }
      String currentSubject;
      // Without a token or with a different subject, control falls through to the error reply
      // after this block.
      if (this.userToken != null && (currentSubject = this.subject) != null && currentSubject.equals(json.optString("subject"))) {
        String path;
        String readSessionId;
        if ("list".equals(action)) {
          path = app.api.ApiPaths.listPath(json.optString("cursor"));
          readSessionId = null;
        } else if ("read".equals(action)) {
          readSessionId = json.optString("sessionId");
          if (!readSessionId.matches("[A-Za-z0-9_-]{1,128}")) {
            // An unknown action or a malformed session id throws into the catch below, which sends
            // the second error reply.
            throw new Exception();
          }
          path = "/api/v0/chat/history_messages?chat_session_id=".concat(readSessionId);
        } else {
          throw new Exception();
        }
        this.busy = true;
        boolean progress = Boolean.TRUE.equals(json.opt("progress"));
        int currentGeneration = this.generation;
        String currentToken = this.userToken;
        String currentCookieHeader = this.cookieHeader;
        this.worker.execute(new ApiRequestTask(this, currentGeneration, false, readSessionId, path, currentToken, currentCookieHeader, progress, consumer, requestId));
        return;
      }
      sendChunked(consumer, requestId, null, "\u5b98\u7f51\u8fde\u63a5\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u540c\u4e00\u4e2a\u8d26\u53f7\u3002");
    } catch (Exception unused) {
      sendChunked(consumer, requestId, null, "\u5b98\u7f51\u8bfb\u53d6\u53c2\u6570\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u5b98\u7f51\u540e\u91cd\u8bd5\u3002");
    }
  }

  /**
   * Bumps generation, clears busy and the whole session, cancels a login still in progress and
   * disconnects any open connection.
   */
  public final void reset() {
    this.generation++;
    this.busy = false;
    this.userToken = null;
    this.cookieHeader = null;
    this.subject = null;
    if (this.pendingOpen) {
      this.pendingOpen = false;
      this.client.cancelLogin();
    }
    HttpURLConnection httpURLConnection = this.connection;
    this.connection = null;
    if (httpURLConnection != null) {
      try {
        httpURLConnection.disconnect();
      } catch (Exception unused) {
      }
    }
  }

  /** Forgets the signed-in session: token, cookie header and subject. */
  public final void closeSession() {
    this.userToken = null;
    this.cookieHeader = null;
    this.subject = null;
  }

  /**
   * Like reset, but it keeps the token and cookie while a subject is set, and it also drops every
   * callback and message queued on mainHandler.
   */
  public final void cancelPending() {
    this.generation++;
    this.busy = false;
    if (this.pendingOpen) {
      this.pendingOpen = false;
      this.client.cancelLogin();
    }
    if (this.subject == null) {
      this.userToken = null;
      this.cookieHeader = null;
    }
    HttpURLConnection httpURLConnection = this.connection;
    this.connection = null;
    if (httpURLConnection != null) {
      try {
        httpURLConnection.disconnect();
      } catch (Exception unused) {
      }
    }
    this.mainHandler.removeCallbacksAndMessages(null);
  }
}
