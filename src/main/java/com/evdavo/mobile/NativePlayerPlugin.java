/*
 * Exposes NativePlayer to JS through two methods, each of which copies call options into Intent
 * extras and opens a native player activity. play opens PlayerActivity with playback and metadata
 * extras, and playLive opens LivePlayerActivity with channel, EPG and API extras. Both reject when
 * url is missing or empty, and otherwise hand the call to Capacitor's activity-result flow.
 * handlePlayResult later resolves that same call with completed, currentPosition and duration,
 * converting milliseconds back to seconds.
 */
package com.evdavo.mobile;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /**
     * Every option except url is read with a default, so every extra put below is non-null text or
     * a value.
     */
    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title", "");
        Boolean isLive = call.getBoolean("isLive", false);
        // startPosition arrives in seconds and is converted to a whole number of milliseconds
        // further down.
        Double startPosition = call.getDouble("startPosition", 0.0);
        
        // Metadata params
        String channelName = call.getString("channelName", "");
        String channelLogo = call.getString("channelLogo", "");
        String epgTitle = call.getString("epgTitle", "");
        String epgTime = call.getString("epgTime", "");
        String poster = call.getString("poster", "");
        String synopsis = call.getString("synopsis", "");
        String genre = call.getString("genre", "");
        String rating = call.getString("rating", "");
        String episodeTitle = call.getString("episodeTitle", "");
        String episodeSynopsis = call.getString("episodeSynopsis", "");
        String primaryColor = call.getString("primaryColor", "");
        // contentType falls back to "movie" when absent, while the other metadata strings fall
        // back to empty.
        String contentType = call.getString("contentType", "movie");

        // The url check runs only after every option has been read, and a reject here returns
        // before any activity is started.
        if (url == null || url.isEmpty()) {
            call.reject("URL is required");
            return;
        }

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("isLive", isLive);
        // longValue truncates before the value is scaled, so a startPosition of 12.7 becomes 12
        // and then 12000 ms; the fraction is lost.
        intent.putExtra("startPosition", startPosition.longValue() * 1000L); // to ms

        // Pass metadata
        intent.putExtra("channelName", channelName);
        intent.putExtra("channelLogo", channelLogo);
        intent.putExtra("epgTitle", epgTitle);
        intent.putExtra("epgTime", epgTime);
        intent.putExtra("poster", poster);
        intent.putExtra("synopsis", synopsis);
        intent.putExtra("genre", genre);
        intent.putExtra("rating", rating);
        intent.putExtra("episodeTitle", episodeTitle);
        intent.putExtra("episodeSynopsis", episodeSynopsis);
        intent.putExtra("primaryColor", primaryColor);
        intent.putExtra("contentType", contentType);

        // The call is resolved in handlePlayResult when the player returns
        startActivityForResult(call, intent, "handlePlayResult");
    }

    /**
     * This is the live variant. It has no isLive or startPosition, and instead adds epgData, the
     * server and API credential strings, streamId, and a badge label that defaults to "Live".
     */
    @PluginMethod
    public void playLive(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title", "");
        String channelName = call.getString("channelName", "");
        String channelLogo = call.getString("channelLogo", "");
        String epgTitle = call.getString("epgTitle", "");
        String epgTime = call.getString("epgTime", "");
        String epgData = call.getString("epgData", "");
        String primaryColor = call.getString("primaryColor", "");
        String serverUrl = call.getString("serverUrl", "");
        String apiUsername = call.getString("apiUsername", "");
        String apiPassword = call.getString("apiPassword", "");
        String streamId = call.getString("streamId", "");
        String liveBadgeLabel = call.getString("liveBadgeLabel", "Live");

        if (url == null || url.isEmpty()) {
            call.reject("URL is required");
            return;
        }

        Intent intent = new Intent(getContext(), LivePlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("channelName", channelName);
        intent.putExtra("channelLogo", channelLogo);
        intent.putExtra("epgTitle", epgTitle);
        intent.putExtra("epgTime", epgTime);
        intent.putExtra("epgData", epgData);
        intent.putExtra("primaryColor", primaryColor);
        intent.putExtra("serverUrl", serverUrl);
        intent.putExtra("apiUsername", apiUsername);
        intent.putExtra("apiPassword", apiPassword);
        intent.putExtra("streamId", streamId);
        intent.putExtra("liveBadgeLabel", liveBadgeLabel);

        // It shares handlePlayResult with play, so both methods resolve with the same result
        // shape.
        startActivityForResult(call, intent, "handlePlayResult");
    }

    /**
     * Returns without resolving when no call is handed back. Otherwise it always resolves and
     * never rejects.
     */
    @ActivityCallback
    private void handlePlayResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject ret = new JSObject();
        // Extras are read only for RESULT_OK with a data Intent. A cancel, any other code, or
        // missing data resolves with completed false and zeros.
        if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            ret.put("completed", data.getBooleanExtra("completed", false));
            // Integer division turns milliseconds back into seconds, so 95500 ms is reported as
            // 95.
            ret.put("currentPosition", data.getLongExtra("currentPosition", 0) / 1000L);
            ret.put("duration", data.getLongExtra("duration", 0) / 1000L);
        } else {
            ret.put("completed", false);
            ret.put("currentPosition", 0);
            ret.put("duration", 0);
        }
        call.resolve(ret);
    }
}
