/*
 * Describes one file to download and its notification settings, and converts itself to JSON text
 * and back so it can be passed around as a string. The constructor reads the same keys that
 * toString writes. Both notification intents go through their intent-URI form in each direction.
 * Only downloadSize can change after construction.
 */
package com.galdatro.network.downloadmanager;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

/**
 * One file to download. It travels as the JSON text that toString gives and that the constructor
 * reads; the notification intents travel as intent URIs. An empty targetFileName means the name
 * comes from the server.
 */
public class DownloadItem {
    private final int id;
    private final String url;
    private final String targetFileName;
    private final String targetDirPath;
    /**
     * This is the only field that is not final, so setDownloadSize can replace it after the item
     * is built.
     */
    private int downloadSize;
    private final boolean hasNotification;
    private final String title;
    private final String urlImage;
    private final Intent downloadingNotificationIntent;
    private final Intent completeNotificationIntent;

    public DownloadItem(String json) throws JSONException, URISyntaxException {
        JSONObject jsonObject = new JSONObject(json);
        // id, url and targetDirPath are required, because getInt and getString throw JSONException
        // when the key is missing; the other keys use opt*, so a missing key gives empty text, 0
        // or false.
        id = jsonObject.getInt("id");
        url = jsonObject.getString("url");
        targetFileName = jsonObject.optString("targetFileName");
        targetDirPath = jsonObject.getString("targetDirPath");
        downloadSize = jsonObject.optInt("downloadSize");
        hasNotification = jsonObject.optBoolean("hasNotification");
        title = jsonObject.optString("title");
        urlImage = jsonObject.optString("urlImage");
        // A missing key yields empty text, which parseIntent turns into null; a malformed URI
        // throws URISyntaxException out of the constructor, so no half-built item is returned.
        downloadingNotificationIntent = parseIntent(jsonObject.optString("downloadingNotificationIntent"));
        completeNotificationIntent = parseIntent(jsonObject.optString("completeNotificationIntent"));
    }

    private static Intent parseIntent(String uri) throws URISyntaxException {
        return uri.isEmpty() ? null : Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public String getTargetDirPath() {
        return targetDirPath;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    public boolean isHasNotification() {
        return hasNotification;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public Intent getDownloadingNotificationIntent() {
        return downloadingNotificationIntent;
    }

    public Intent getCompleteNotificationIntent() {
        return completeNotificationIntent;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("id", id)
                    .put("url", url)
                    .put("targetFileName", targetFileName)
                    .put("targetDirPath", targetDirPath)
                    .put("downloadSize", downloadSize)
                    .put("hasNotification", hasNotification)
                    .put("title", title)
                    .put("urlImage", urlImage);
            // A null intent is left out rather than written, so reading the text back gives empty
            // text and then null again, and the round trip keeps the same value.
            if (downloadingNotificationIntent != null) {
                jsonObject.put("downloadingNotificationIntent", downloadingNotificationIntent.toUri(Intent.URI_INTENT_SCHEME));
            }
            if (completeNotificationIntent != null) {
                jsonObject.put("completeNotificationIntent", completeNotificationIntent.toUri(Intent.URI_INTENT_SCHEME));
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            // The keys are literals and the values are ints, booleans and text, so JSONException
            // is not expected here; it is wrapped unchecked because toString cannot declare it.
            throw new IllegalStateException(e);
        }
    }
}
