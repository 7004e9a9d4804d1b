package c4;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class c_2 implements h_2 {
  private final String a;

  private final d_2 b;

  public static Component<h_2> b() {
    return Component.builder(h_2.class)
        .add(Dependency.setOf(f_2.class))
        .factory(b_2.b())
        .build();
  }

  c_2(Set<f_2> pairs, d_2 source) {
    this.a = d(pairs);
    this.b = source;
  }

  /**
   * Joins each pair as "b/c", separated by single spaces, in the set's iteration order. For
   * example, two pairs give "x/1 y/2". An empty set gives "".
   */
  private static String d(Set<f_2> pairs) {
    StringBuilder b = new StringBuilder();
    Iterator<f_2> iterator = pairs.iterator();
    while (iterator.hasNext()) {
      f_2 pair = iterator.next();
      b.append(pair.b());
      b.append('/');
      b.append(pair.c());
      if (iterator.hasNext()) {
        b.append(' ');
      }
    }
    return b.toString();
  }

  @Override
  public String a() {
    // The source's pairs are appended only when there are some, so the result never ends in a
    // space.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + " " + d(b.b());
  }
}
