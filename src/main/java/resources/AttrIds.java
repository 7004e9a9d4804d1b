/*
 * Integer resource ids for attributes, one per name. alpha is a blank final set in the static
 * initializer, so it is no compile-time constant and cannot be a switch case label; the others
 * are.
 */
package resources;

public final class AttrIds {

    static {
        alpha = 2130968615;
    }

    public static final int alpha;
    public static final int font = 2130968792;
    public static final int fontProviderAuthority = 2130968795;
    public static final int fontProviderCerts = 2130968796;
    public static final int fontProviderFetchStrategy = 2130968797;
    public static final int fontProviderFetchTimeout = 2130968798;
    public static final int fontProviderPackage = 2130968799;
    public static final int fontProviderQuery = 2130968800;
    public static final int fontStyle = 2130968801;
    public static final int fontVariationSettings = 2130968802;
    public static final int fontWeight = 2130968803;
    public static final int ttcIndex = 2130969063;
}
