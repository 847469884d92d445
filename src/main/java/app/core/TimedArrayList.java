package app.core;

import java.util.ArrayList;

/**
 * Holds a DoH answer's addresses and their smallest TTL in seconds; the list is stored as given.
 */
public final class TimedArrayList {
  public final ArrayList items;
  public final long ttlSeconds;

  public TimedArrayList(ArrayList arrayList, long ttlSeconds) {
    this.items = arrayList;
    this.ttlSeconds = ttlSeconds;
  }
}
