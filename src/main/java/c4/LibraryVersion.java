package c4;

/** One library and its version, as written into the user-agent string. */
abstract class LibraryVersion {
  /** The library's name. */
  abstract String getLibraryName();

  /** The library's version. */
  abstract String getVersion();
}
