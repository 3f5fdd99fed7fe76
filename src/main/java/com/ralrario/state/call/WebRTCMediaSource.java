/*
 * Turns a JSON object tagged by its "__tpe" key into one of three media-source subclasses, each
 * holding a single identifier string. fromJson is the only entry point: it switches on the tag and
 * reads appId for FireBase and APNSource, or connectionId for DesktopApplication.
 */
package com.ralrario.state.call;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRTCMediaSource {

    /**
     * A missing key surfaces as a JSONException from getString and is passed on to the caller,
     * while a tag that matches no case gives null, so callers must handle both outcomes. For
     * example, {"__tpe":"APNSource","appId":"a1"} yields an APNSource with appId a1, but
     * "apnsource" yields null because the switch is case-sensitive.
     */
    public static WebRTCMediaSource fromJson(JSONObject o) throws JSONException {
        String tpe = o.getString("__tpe");
        if (tpe != null) {
            switch (tpe) {
                case "FireBase": {
                    String appId = o.getString("appId");
                    if (appId != null) {
                        return new FireBase(appId);
                    } else {
                        return null;
                    }
                }
                case "APNSource": {
                    String appId = o.getString("appId");
                    if (appId != null) {
                        return new APNSource(appId);
                    } else {
                        return null;
                    }
                }
                case "DesktopApplication" : {
                    String connectionId = o.getString("connectionId");
                    if (connectionId != null) {
                        return new DesktopApplication(connectionId);
                    } else {
                        return null;
                    }
                }
                default: {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public static class FireBase extends WebRTCMediaSource {
        String appId;
        public FireBase(String appId) {
            this.appId = appId;
        }
    }

    public static class APNSource extends WebRTCMediaSource {
        String appId;
        public APNSource(String appId) {
           this.appId = appId;
        }
    }

    public static class DesktopApplication extends WebRTCMediaSource {
        String connectionId;
        public DesktopApplication(String connectionId) {
           this.connectionId = connectionId;
        }
    }

}
