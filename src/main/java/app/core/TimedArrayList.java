package app.core;

import java.util.ArrayList;

/**
 * Holds an ArrayList and a long timestamp; the list is stored as given.
 */
public final class TimedArrayList {
  public final ArrayList items;
  public final long timestamp;

  public TimedArrayList(ArrayList arrayList, long timestamp) {
    this.items = arrayList;
    this.timestamp = timestamp;
  }
}
