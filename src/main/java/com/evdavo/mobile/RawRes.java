/*
 * Holds two static, non-final int constants, rawIdA and rawIdB.
 */
package com.evdavo.mobile;

public abstract class RawRes
{
	public static int rawIdA = 0x7f0d001c;

	public static int rawIdB = 0x7f0d001e;
}
