/** The details a Snapshot carries. */
package app.model;

public class SnapshotDetails {
}
