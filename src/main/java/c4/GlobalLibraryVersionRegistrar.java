package c4;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The process-wide registry of library versions that DefaultUserAgentPublisher adds to the user-agent string. */
class GlobalLibraryVersionRegistrar {
  private static volatile GlobalLibraryVersionRegistrar instance;

  private final Set<LibraryVersion> versions = new HashSet<>();

  GlobalLibraryVersionRegistrar() {}

  /** The one registry, created on first use. */
  static GlobalLibraryVersionRegistrar getInstance() {
    GlobalLibraryVersionRegistrar result = instance;
    if (result == null) {
      synchronized (GlobalLibraryVersionRegistrar.class) {
        result = instance;
        if (result == null) {
          instance = result = new GlobalLibraryVersionRegistrar();
        }
      }
    }
    return result;
  }

  /** A snapshot of the registered versions; later changes to the registry do not show in it. */
  Set<LibraryVersion> getRegisteredVersions() {
    synchronized (versions) {
      return Collections.unmodifiableSet(new HashSet<>(versions));
    }
  }
}
