package com.newrelic.agent.android.tracing;

/*
 * Stand-in for New Relic's Trace type (New Relic's agent is not served from a registry here). The
 * app only declares fields of this type; it carries no data.
 */
public class Trace {
}
