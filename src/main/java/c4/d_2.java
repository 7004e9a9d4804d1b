package c4;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The process-wide registry of library versions that c_2 adds to the user-agent string. */
class d_2 {
  private static volatile d_2 instance;

  private final Set<f_2> versions = new HashSet<>();

  d_2() {}

  /** The one registry, created on first use. */
  static d_2 a() {
    d_2 result = instance;
    if (result == null) {
      synchronized (d_2.class) {
        result = instance;
        if (result == null) {
          instance = result = new d_2();
        }
      }
    }
    return result;
  }

  /** A snapshot of the registered versions; later changes to the registry do not show in it. */
  Set<f_2> b() {
    synchronized (versions) {
      return Collections.unmodifiableSet(new HashSet<>(versions));
    }
  }
}
