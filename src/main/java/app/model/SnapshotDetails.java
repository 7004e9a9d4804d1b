package app.model;

/** The details a Snapshot carries. */
public class SnapshotDetails {
}
