package tour;

/** Callbacks of one tour target: before it is drawn, and once its card is on screen. */
public interface TargetListener {
    void onPrepare();

    void onShown();
}
