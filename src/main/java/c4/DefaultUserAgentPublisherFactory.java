/*
 * Supplies the component system with one stateless factory that builds a DefaultUserAgentPublisher
 * from the container's set of LibraryVersion instances and the process-wide registrar.
 */
package c4;

final class DefaultUserAgentPublisherFactory implements com.google.firebase.components.ComponentFactory<UserAgentPublisher> {
  /**
   * One shared instance; it holds no state, so every call can use it.
   */
  private static final DefaultUserAgentPublisherFactory INSTANCE = new DefaultUserAgentPublisherFactory();

  private DefaultUserAgentPublisherFactory() {}

  public static com.google.firebase.components.ComponentFactory<UserAgentPublisher> getInstance() {
    return INSTANCE;
  }

  @Override
  public UserAgentPublisher create(com.google.firebase.components.ComponentContainer container) {
    // setOf works here because component() declares LibraryVersion as a set dependency.
    return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }
}
