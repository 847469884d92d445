package app.core;

public final class ShareSummary {
  public final int limit;
  public final String longText;
  public final IconOption option;
  public final String shortText;
  public final String title;

  public ShareSummary(int limit, String title, String shortText, String longText, IconOption iconOption) {
    // limit is at least 1 and an invalid title becomes "". The texts go through limitText with
    // caps of 80 and 140 and a fallback each.
    this.limit = Math.max(1, limit);
    this.title = !PendingRequest.isValid(title) ? "" : title;
    this.shortText = ThemeUtils.limitText(80, shortText, "正在生成回复");
    this.longText = ThemeUtils.limitText(140, longText, "正在生成回复…");
    this.option = iconOption;
  }
}
