// Stand-in for the OpenVPN engine's preferences access (minified name kept).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

public class q_2 {
	public static SharedPreferences a(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}
}
