/*
 * Parses a JSON array string into a list of CameraParameters, one entry per array element, and
 * keeps the raw string it was given. Each deserialize call starts a new list. If the whole string
 * fails to parse, the list stays empty. If one element fails a read, only that element is dropped
 * and the loop goes on. Values missing from an element fall back to defaults: the app's video fps
 * for the preview range, and -1 for the two indexes.
 */
package renlario.client.protocol.responsecontainers;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import renlario.client.application.AppSettings;
import renlario.client.camera.CameraParameters;
import renlario.client.protocol.json.JsonArray;
import renlario.client.protocol.json.JsonException;
import renlario.client.protocol.json.JsonObject;
import renlario.client.protocol.json.JsonTokener;

public class CameraConfigResponse {
    private List<CameraParameters> cameraConfigs = new ArrayList<CameraParameters>();
    /**
     * Starts empty and is overwritten by every deserialize call, even when parsing then fails.
     */
    private String rawJson = "";

    public String getRawJson() {
        // Also covers a null stored by deserialize(null), so callers always get a non-null string.
        if(TextUtils.isEmpty(rawJson)){
            return "";
        }
        return rawJson;
    }

    public List<CameraParameters> getCameraConfigs() {
        // Returns the list field itself. A later deserialize swaps in a new list rather than
        // clearing this one.
        return cameraConfigs;
    }

    public void deserialize(final String jsonCameraConfigurationsArray) {
        // A fresh list comes first, so an empty input or a parse failure leaves no results from an
        // earlier call.
        cameraConfigs = new ArrayList<CameraParameters>();
        rawJson = jsonCameraConfigurationsArray;

        if(TextUtils.isEmpty(jsonCameraConfigurationsArray)){
            return;
        }

        JsonArray array;
        try {
            // A parse failure of the whole string is logged and returns with the list still empty.
            array = new JsonArray(new JsonTokener(jsonCameraConfigurationsArray));
        }
        catch (JsonException e) {
            Log.e("a", "deserialize(final String jsonCameraConfigurationsArray) ", e);
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                JsonObject cameraJson = array.getJsonObject(i);
                CameraParameters p = new CameraParameters();

                // If one of these required reads throws JsonException, the catch at the end of the
                // loop drops this element.
                p.zoomEnabled = cameraJson.getBoolean("isfront");
                p.mirrored = cameraJson.optBoolean("awblock", false);
                p.colorEffect = cameraJson.get("fixedfpsmode").toString();
                Object val = cameraJson.opt("preferredfps");
                // Only an array of exactly two entries fills the range; for example [15,30] gives
                // previewSize {15,30}. A missing key, a non-array or [30] puts the app fps in both
                // slots.
                JsonArray previewSize = val instanceof JsonArray ? (JsonArray) val : null;
                if (previewSize != null && previewSize.length() == 2) {
                    p.previewSize[0] = previewSize.getInt(0);
                    p.previewSize[1] = previewSize.getInt(1);
                } else {
                    Log.d("a", "deserialize() no fps range data");
                    p.previewSize[0] = AppSettings.getInstance().getVideoFps();
                    p.previewSize[1] = AppSettings.getInstance().getVideoFps();
                }
                p.focusIndex = -1;
                // The broad catch keeps -1 when "edge" is absent or not readable as an int; "iso"
                // below works the same way.
                try {
                    p.focusIndex = cameraJson.getInt("edge");
                } catch (Exception ex) {
                    // keeps the default of -1
                }
                p.exposureIndex = -1;
                try {
                    p.exposureIndex = cameraJson.getInt("iso");
                } catch (Exception ex) {
                    // keeps the default of -1
                }

                JsonArray filterJsonArray = null;
                val = cameraJson.opt("disable");
                // A value that is not an array is ignored; otherwise each entry's string form is
                // added in array order.
                filterJsonArray = val instanceof JsonArray ? (JsonArray) val : null;
                if (filterJsonArray != null) {
                    for (int z = 0; z < filterJsonArray.length(); z++) {
                        Object filterObj = filterJsonArray.get(z);
                        String filterName = filterObj.toString();
                        p.supportedEffects.add(filterName);
                    }
                }

                JsonObject nsSizes = null;
                val = cameraJson.opt("nonstandard");
                // Each key/value pair of this object becomes a string Pair, in the order keys()
                // enumerates them.
                nsSizes = val instanceof JsonObject ? (JsonObject) val : null;
                if (nsSizes != null) {
                    Enumeration iterator = nsSizes.keys();
                    while (iterator.hasMoreElements()) {
                        Object keyObj = iterator.nextElement();
                        String key = keyObj.toString();
                        String value = nsSizes.get(key).toString();
                        Pair<String, String> sizes = new Pair<String, String>(key, value);
                        p.sizePairs.add(sizes);
                    }
                }
                // Reached only after every read above succeeded.
                cameraConfigs.add(p);
            } catch (JsonException e) {
                Log.e("a", "deserialize(final String jsonCameraConfigurationsArray) ", e);
            }
        }
    }
}
