package app.core;

public final class ChatTask {
  public final int count;
  public final String subtitle;
  public final IconOption avatar;
  public final String sessionId;
  public final String title;

  public ChatTask(int count, String sessionId, String title, String subtitle, IconOption avatar) {
    // count is at least 1 and an unsafe session id becomes "". The texts go through clampText
    // with caps of 80 and 140 and a fallback each.
    this.count = Math.max(1, count);
    this.sessionId = !PendingRequest.isSafeSessionId(sessionId) ? "" : sessionId;
    this.title = ThemeUtils.clampText(80, title, "正在生成回复");
    this.subtitle = ThemeUtils.clampText(140, subtitle, "正在生成回复…");
    this.avatar = avatar;
  }
}
