package app.core;

import java.util.List;

/**
 * Holds a list and a long timestamp; the list is stored as given.
 */
public final class TimedList {
  public final List items;
  public final long timestamp;

  public TimedList(List list, long timestamp) {
    this.items = list;
    this.timestamp = timestamp;
  }
}
