package com.evdavo.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Starts MainActivity under Robolectric and calls its plugins the way the web layer's bridge
 * does, catching every answer that would go back to JS.
 */
class AppHarness {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final Bridge bridge;
	private final MessageHandler handler;
	private final Map<String, List<JSObject>> answers = new ConcurrentHashMap<>();
	private int nextCallbackId;

	AppHarness() {
		// A WebView package with a version is registered before setup, so the bridge finds one
		// when MainActivity starts.
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		bridge = activity.getBridge();
		// Every answer is recorded under its callback id before it goes on to the real handler. A
		// listener call can answer many times, so each id keeps a list.
		handler = new MessageHandler(bridge, bridge.getWebView(), null) {
			@Override
			public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
				JSObject answer = new JSObject();
				// success is true exactly when there is no error result. data is the error's
				// payload on failure, and an empty object when there is no result at all.
				answer.put("success", error == null);
				PluginResult result = error == null ? success : error;
				try {
					answer.put("data", result == null ? new JSObject() : new JSObject(result.toString()));
				} catch (JSONException e) {
					throw new AssertionError(e);
				}
				// Answers arrive on the bridge's thread while the test thread reads them, hence
				// the concurrent map and copy-on-write lists.
				answers.computeIfAbsent(call.getCallbackId(), k -> new CopyOnWriteArrayList<>()).add(answer);
				super.sendResponseMessage(call, success, error);
			}
		};
	}

	/** Calls a plugin method as the JS bridge does and returns the call's callback id. */
	String call(String pluginId, String method, JSObject data) {
		// Ids run cb1, cb2, … and are unique within one harness. The counter is not synchronized,
		// so calls are made from the test thread.
		String callbackId = "cb" + (++nextCallbackId);
		bridge.callPluginMethod(pluginId, method, new PluginCall(handler, pluginId, callbackId, method, data));
		return callbackId;
	}

	/**
	 * Returns whatever has been heard so far, after one idle, and does not wait. An unknown id
	 * gives an empty list.
	 */
	List<JSObject> answers(String callbackId) {
		idle();
		return answers.getOrDefault(callbackId, List.of());
	}

	/** Waits for the call's first answer: {success, data}. */
	JSObject answer(String callbackId) {
		// Only the first answer. Later answers to the same id are read through answers().
		return await(() -> answers.containsKey(callbackId) ? answers.get(callbackId).get(0) : null);
	}

	Intent startedActivity() {
		// The start is peeked first, so nothing is consumed while no activity has been started yet
		// and await keeps polling.
		return await(() -> shadowOf(activity).peekNextStartedActivityForResult() == null ? null
				: shadowOf(activity).getNextStartedActivityForResult().intent);
	}

	/** Hands a finished activity's answer back to MainActivity, as the system does. */
	void deliverResult(Intent started, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(started, resultCode, data);
		idle();
	}

	/** The bridge runs plugin methods on its own thread: this waits while the main looper idles. */
	static <T> T await(Supplier<T> value) {
		// Polls for up to 10 s, idling the main looper and sleeping 5 ms each round. null means
		// "not yet", so a supplier cannot return null as its value.
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end) {
			idle();
			T result = value.get();
			if (result != null) return result;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
		// fail throws, so this return is never reached.
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
