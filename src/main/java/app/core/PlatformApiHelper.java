/*
 * Static one-line wrappers around notification, person and window platform calls, so that callers
 * reach these APIs through one class.
 */
package app.core;

import android.app.Notification;
import android.app.Person;
import android.view.WindowManager;

public abstract class PlatformApiHelper {
  public static Notification.MessagingStyle createMessagingStyle(Person person) {
    return new Notification.MessagingStyle(person);
  }

  public static Person.Builder newPersonBuilder() {
    return new Person.Builder();
  }

  /**
   * Sets a fixed display name for the local user.
   */
  public static Person.Builder setSelfName(Person.Builder builder) {
    return builder.setName("我");
  }

  public static void setReplySemanticAction(Notification.Action.Builder builder) {
    builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY);
  }

  /**
   * Mode 1 is short-edges, which lets the window extend into a display cutout on the short edges.
   */
  public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams) {
    layoutParams.layoutInDisplayCutoutMode = 1;
  }
}
