/*
 * Supplies the Cast framework's configuration. Every cast session targets the default media
 * receiver application, and no extra session providers are added. Neither method reads its context
 * argument.
 */
package com.evdavo.mobile;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

	@Override
	public CastOptions getCastOptions(Context context) {
		// Receiver application id used for casting sessions
		return new CastOptions.Builder().setReceiverApplicationId(
				CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID).build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		// Returns null rather than a list, so no session providers are added beyond the
		// framework's own.
		return null;
	}
}
