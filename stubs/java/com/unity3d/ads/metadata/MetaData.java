/*
 * Stand-in for the Unity Ads SDK's metadata (see UnityAds in this folder): commit keeps the values
 * set, as text, in the app's SharedPreferences file "unityads-metadata".
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

    private final Context m_context;
    private final Map<String, Object> m_values = new HashMap<String, Object>();

    public MetaData(Context context) {
        m_context = context;
    }

    public void set(String key, Object value) {
        m_values.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = m_context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : m_values.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.commit();
    }
}
