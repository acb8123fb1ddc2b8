/*
 * Holds static, non-final int constants named viewIdA through viewIdZ, then viewIdUpperA through
 * viewIdUpperW, declared in strictly ascending value order. None of them is final, so an
 * assignment elsewhere can change a value at runtime, and every use reads the current value rather
 * than a compile-time constant.
 */
package com.evdavo.mobile;

public abstract class ViewIds
{
	/**
	 * All the values share the same upper 16 bits and differ only in their low 16 bits.
	 */
	public static int viewIdA = 0x7f0a004e;

	public static int viewIdB = 0x7f0a0051;

	public static int viewIdC = 0x7f0a0052;

	public static int viewIdD = 0x7f0a0058;

	public static int viewIdE = 0x7f0a0059;

	public static int viewIdF = 0x7f0a005a;

	public static int viewIdG = 0x7f0a005b;

	public static int viewIdH = 0x7f0a005c;

	public static int viewIdI = 0x7f0a005d;

	public static int viewIdJ = 0x7f0a0077;

	public static int viewIdK = 0x7f0a0091;

	public static int viewIdL = 0x7f0a0092;

	public static int viewIdM = 0x7f0a0093;

	/**
	 * viewIdN through viewIdV hold consecutive values, and the sequence then skips one value
	 * before viewIdW.
	 */
	public static int viewIdN = 0x7f0a00d2;

	public static int viewIdO = 0x7f0a00d3;

	public static int viewIdP = 0x7f0a00d4;

	public static int viewIdQ = 0x7f0a00d5;

	public static int viewIdR = 0x7f0a00d6;

	public static int viewIdS = 0x7f0a00d7;

	public static int viewIdT = 0x7f0a00d8;

	public static int viewIdU = 0x7f0a00d9;

	public static int viewIdV = 0x7f0a00da;

	public static int viewIdW = 0x7f0a00dc;

	public static int viewIdX = 0x7f0a00dd;

	public static int viewIdY = 0x7f0a00de;

	public static int viewIdZ = 0x7f0a00df;

	/**
	 * Naming continues past viewIdZ with the Upper prefix, and viewIdUpperA is exactly one above
	 * viewIdZ.
	 */
	public static int viewIdUpperA = 0x7f0a00e0;

	public static int viewIdUpperB = 0x7f0a00ef;

	public static int viewIdUpperC = 0x7f0a0100;

	public static int viewIdUpperD = 0x7f0a0140;

	public static int viewIdUpperE = 0x7f0a014c;

	public static int viewIdUpperF = 0x7f0a014d;

	public static int viewIdUpperG = 0x7f0a014e;

	public static int viewIdUpperH = 0x7f0a014f;

	public static int viewIdUpperI = 0x7f0a0151;

	public static int viewIdUpperJ = 0x7f0a0152;

	public static int viewIdUpperK = 0x7f0a0155;

	public static int viewIdUpperL = 0x7f0a0158;

	public static int viewIdUpperM = 0x7f0a015a;

	public static int viewIdUpperN = 0x7f0a0172;

	public static int viewIdUpperO = 0x7f0a0173;

	public static int viewIdUpperP = 0x7f0a01a6;

	public static int viewIdUpperQ = 0x7f0a01a7;

	public static int viewIdUpperR = 0x7f0a01b1;

	public static int viewIdUpperS = 0x7f0a01b2;

	public static int viewIdUpperT = 0x7f0a01bf;

	public static int viewIdUpperU = 0x7f0a01c0;

	public static int viewIdUpperV = 0x7f0a01c1;

	public static int viewIdUpperW = 0x7f0a01c2;
}
