package c4;

final class b_2 implements com.google.firebase.components.ComponentFactory<h_2> {
  /**
   * One shared instance; it holds no state, so every call can use it.
   */
  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.ComponentFactory<h_2> b() {
    return a;
  }

  @Override
  public h_2 create(com.google.firebase.components.ComponentContainer container) {
    return new c_2(container.setOf(f_2.class), d_2.a());
  }
}
