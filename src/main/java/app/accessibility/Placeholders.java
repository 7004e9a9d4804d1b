/*
 * Groups seven final nested classes that all extend SharedBundleHolder, which keeps one private
 * static Bundle created once, when that class is initialized.
 */
package app.accessibility;

import android.os.Bundle;

public interface Placeholders {

    abstract class SharedBundleHolder {
        private static final Bundle EMPTY_BUNDLE = new Bundle();
    }

    final class BundleUserOne extends SharedBundleHolder {}

    final class BundleUserTwo extends SharedBundleHolder {}

    final class BundleUserThree extends SharedBundleHolder {}

    final class BundleUserFour extends SharedBundleHolder {}

    final class BundleUserFive extends SharedBundleHolder {}

    final class BundleUserSix extends SharedBundleHolder {}

    final class BundleUserSeven extends SharedBundleHolder {}
}
