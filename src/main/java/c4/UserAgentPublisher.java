package c4;

/** Publishes the user-agent string that names the libraries in use and their versions. */
public interface UserAgentPublisher {
  /** The user-agent string, for example "x/1 y/2". */
  String getUserAgent();
}
