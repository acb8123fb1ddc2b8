/*
 * Holds four static, non-final int constants, drawableIdA through drawableIdD.
 */
package com.evdavo.mobile;

public abstract class DrawableRes
{
	public static int drawableIdA = 0x7f08010e;

	public static int drawableIdB = 0x7f0801dd;

	public static int drawableIdC = 0x7f0801de;

	public static int drawableIdD = 0x7f0801f3;
}
