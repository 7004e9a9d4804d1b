/*
 * Callback that receives two strings together through onPair.
 */
package app.storage;

public interface StringPairListener {

    void onPair(String stringA, String stringB);
}
