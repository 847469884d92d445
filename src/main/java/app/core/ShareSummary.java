package app.core;

public final class ShareSummary {
  public final int limit;
  public final String longText;
  public final IconOption option;
  public final String sessionId;
  public final String title;

  public ShareSummary(int limit, String sessionId, String title, String longText, IconOption iconOption) {
    // limit is at least 1 and an unsafe session id becomes "". The texts go through clampText
    // with caps of 80 and 140 and a fallback each.
    this.limit = Math.max(1, limit);
    this.sessionId = !PendingRequest.isSafeSessionId(sessionId) ? "" : sessionId;
    this.title = ThemeUtils.clampText(80, title, "正在生成回复");
    this.longText = ThemeUtils.clampText(140, longText, "正在生成回复…");
    this.option = iconOption;
  }
}
