/*
 * Holds a mutable point as a pair of double coordinates.
 */
package com.beldevik.common;

public class MyPoint {
	public double x;
	public double y;
}
