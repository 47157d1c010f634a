/*
 * Immutable point record: coordinates plus an integer classification code.
 */
package com.caltatia;

public record LAZPoint(double x, double y, double z, int classification) {}
