package app.core;

import java.util.List;

/**
 * Holds cached addresses and the time they expire; the list is stored as given.
 */
public final class TimedList {
  public final List items;
  public final long expiresAt;

  public TimedList(List list, long expiresAt) {
    this.items = list;
    this.expiresAt = expiresAt;
  }
}
