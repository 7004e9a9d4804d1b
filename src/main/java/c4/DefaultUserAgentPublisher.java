package c4;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
  private final String componentUserAgent;

  private final GlobalLibraryVersionRegistrar registrar;

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(DefaultUserAgentPublisherFactory.getInstance())
        .build();
  }

  DefaultUserAgentPublisher(Set<LibraryVersion> pairs, GlobalLibraryVersionRegistrar source) {
    this.componentUserAgent = toUserAgent(pairs);
    this.registrar = source;
  }

  /**
   * Joins each pair as "name/version", separated by single spaces, in the set's iteration order. For
   * example, two pairs give "x/1 y/2". An empty set gives "".
   */
  private static String toUserAgent(Set<LibraryVersion> pairs) {
    StringBuilder b = new StringBuilder();
    Iterator<LibraryVersion> iterator = pairs.iterator();
    while (iterator.hasNext()) {
      LibraryVersion pair = iterator.next();
      b.append(pair.getLibraryName());
      b.append('/');
      b.append(pair.getVersion());
      if (iterator.hasNext()) {
        b.append(' ');
      }
    }
    return b.toString();
  }

  @Override
  public String getUserAgent() {
    // The source's pairs are appended only when there are some, so the result never ends in a
    // space.
    if (registrar.getRegisteredVersions().isEmpty()) {
      return componentUserAgent;
    }
    return componentUserAgent + " " + toUserAgent(registrar.getRegisteredVersions());
  }
}
