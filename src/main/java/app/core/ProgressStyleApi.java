/*
 * Static wrappers around Notification.ProgressStyle and the builder's short critical text, keeping
 * those platform calls in one class. The two style setters only switch their option on, by passing
 * true.
 */
package app.core;

import android.app.Notification;

public abstract class ProgressStyleApi {
  public static Notification.ProgressStyle.Segment newSegment(int length) {
    return new Notification.ProgressStyle.Segment(length);
  }

  public static Notification.ProgressStyle newProgressStyle() {
    return new Notification.ProgressStyle();
  }

  public static void setShortCriticalText(Notification.Builder builder, String text) {
    builder.setShortCriticalText(text);
  }

  public static void setStyledByProgress(Notification.ProgressStyle progressStyle) {
    progressStyle.setStyledByProgress(true);
  }

  public static void setProgressIndeterminate(Notification.ProgressStyle progressStyle) {
    progressStyle.setProgressIndeterminate(true);
  }
}
