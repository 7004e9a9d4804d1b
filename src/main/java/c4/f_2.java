package c4;

/** One library and its version, as written into the user-agent string. */
abstract class f_2 {
  /** The library's name. */
  abstract String b();

  /** The library's version. */
  abstract String c();
}
