/*
 * Stand-in for New Relic's Trace type (New Relic's agent is not served from a registry here). The
 * app only declares fields of this type; it carries no data.
 */
package com.newrelic.agent.android.tracing;

public class Trace {
}
