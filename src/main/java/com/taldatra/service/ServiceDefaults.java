/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.taldatra.service;

public final class ServiceDefaults {
}
