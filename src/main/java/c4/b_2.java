package c4;

final class b_2 implements x2.g_2 {
  /**
   * One shared instance; it holds no state, so every call can use it.
   */
  private static final b_2 a = new b_2();

  private b_2() {}

  public static x2.g_2 b() {
    return a;
  }

  @Override
  public Object a(x2.e_2 container) {
    return new c_2(container.b(f_2.class), d_2.a());
  }
}
