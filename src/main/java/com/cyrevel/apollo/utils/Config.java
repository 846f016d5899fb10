/*
 * Keeps app-wide settings in static fields that start with built-in defaults and can be overridden
 * from config.ini, a JSON object file in the app's external Documents directory. init must be
 * called first: it resolves the file path, runs loadConfig to replace each field whose key is
 * present and readable, and then makes sure the Gaea server list is not empty. Each key is read on
 * its own, so one bad value only logs a warning and leaves that field at its default while the
 * other keys still load. Before init the getters return the defaults and the server-name list is
 * empty.
 */
package com.cyrevel.apollo.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Config {
    private final static String TAG = Config.class.getSimpleName();

    /*
     * Config File name, the file should be put in Documents dir
     */
    private static final String CONFIG_FILE_NAME = "config.ini";

    /**
     * Absolute path of config.ini. It stays empty when the Documents directory is unavailable, and
     * loadConfig is then never called.
     */
    private static String sRootPath = "";

    /*
     * config key in config.ini
     */
    private static final String KEY_BT_NAME_EMOJI = "key-emoji-bt-name";
    private static final String KEY_BT_NAME_GAEA = "key-gaea-bt-name";
    private static final String KEY_BT_UUID_4_EMOJI_AND_GAEA = "key-emoji-and-gaea-bt-uuid";
    private static final String KEY_BT_PAIR_KEY_4_EMOJI_AND_GAEA = "key-bt-pair-key-emoji-and-gaea";
    private static final String KEY_PRINTER_ETHERNET_IP = "key-gpethernet-ip";
    private static final String KEY_GAEA_SERVER_NAME = "key-gaea-server-name";
    private static final String KEY_ARTEMIS_SERVER_NAME = "key-artemis-server-name";
    private static final String KEY_ARTEMIS_CLIENT_NAME = "key-artemis-client-name";
    private static final String KEY_ODIN_CLIENT_NAME = "key-odin-client-name";
    private static final String KEY_ALL_GAEA_SERVER_NAME = "all-gaea-server-name";

    /*
     * default values
     */
    private static String sEmojiBtName = "Emoji";
    /**
     * Each value below stays in effect until loadConfig finds its key and reads it without a
     * JSONException.
     */
    private static String sGaeaBtName = "Gaea";
    private static String sBTBridgeUUID = "19a9b455-99e2-4ec5-b8c2-329ea0441358";
    private static String sBTBridgePairKey = "30112";
    private static String sGPEthernetIP = "192.168.3.200";
    private static String sGaeaServerName = "Cooky_01";
    private static String sArtemisServerName = "ArtemisServer";
    private static String sArtemisClientName = "Artemis";
    private static String sOdinClientName = "Odin";
    /**
     * Empty until init runs, which falls back to a single entry holding sGaeaServerName.
     */
    private static List<String> sAllGaeaServerNames = new ArrayList<>();

    /**
     * init config when apollo app is create
     *
     * @param context
     */
    public static void init(Context context) {
        File extFile = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // getExternalFilesDir returns null when shared storage is not available, so every setting
        // keeps its default.
        if (extFile == null) {
            LogUtils.w(TAG, "can not find DOCUMENTS Dir, config init by default");
        } else {
            File configFile = new File(extFile, CONFIG_FILE_NAME);
            sRootPath = configFile.getAbsolutePath();
            loadConfig();
        }
        // Runs after loadConfig so the fallback uses the Gaea server name read from the file, if
        // any. It also covers a file whose server-name array is empty: [] leaves the list empty,
        // and this adds the single current name.
        if (sAllGaeaServerNames.isEmpty()) {
            sAllGaeaServerNames.add(sGaeaServerName);
        }
    }

    private static void loadConfig() {
        JSONObject jObj = null;
        try {
            // A malformed file is logged and leaves jObj null, so the early return below keeps
            // every default.
            jObj = new JSONObject(Utils.readFromFile(sRootPath));
        } catch (JSONException e) {
            LogUtils.w(TAG, "read config file " + sRootPath, e);
        }
        if (jObj == null) return;

        //read bt name of emoji
        if (jObj.has(KEY_BT_NAME_EMOJI)) {
            // The has() check means an absent key is skipped silently; only a value that is
            // present but unreadable is logged.
            try {
                sEmojiBtName = jObj.getString(KEY_BT_NAME_EMOJI);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read emoji bt name", e);
            }
        }

        //read bt name of gaea
        if (jObj.has(KEY_BT_NAME_GAEA)) {
            try {
                sGaeaBtName = jObj.getString(KEY_BT_NAME_GAEA);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read emoji bt name", e);
            }
        }

        //read bt bridge uuid
        if (jObj.has(KEY_BT_UUID_4_EMOJI_AND_GAEA)) {
            try {
                sBTBridgeUUID = jObj.getString(KEY_BT_UUID_4_EMOJI_AND_GAEA);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read bt uuid", e);
            }
        }

        //read bt bridge pair key
        if (jObj.has(KEY_BT_PAIR_KEY_4_EMOJI_AND_GAEA)) {
            try {
                sBTBridgePairKey = jObj.getString(KEY_BT_PAIR_KEY_4_EMOJI_AND_GAEA);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read gaea bt name", e);
            }

        }

        //read GPEthernet Server IP address
        if (jObj.has(KEY_PRINTER_ETHERNET_IP)) {
            try {
                sGPEthernetIP = jObj.getString(KEY_PRINTER_ETHERNET_IP);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read GPEthernet IP address", e);
            }
        }

        //read Artemis Server Name
        if (jObj.has(KEY_ARTEMIS_SERVER_NAME)) {
            try {
                sArtemisServerName = jObj.getString(KEY_ARTEMIS_SERVER_NAME);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read artemis server name", e);
            }
        }

        //read Artemis Client Name
        if (jObj.has(KEY_ARTEMIS_CLIENT_NAME)) {
            try {
                sArtemisClientName = jObj.getString(KEY_ARTEMIS_CLIENT_NAME);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read artemis client name", e);
            }
        }

        //read Gaea Server Name
        if (jObj.has(KEY_GAEA_SERVER_NAME)) {
            try {
                sGaeaServerName = jObj.getString(KEY_GAEA_SERVER_NAME);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read gaea server name", e);
            }
        }

        //read Odin Client Name
        if (jObj.has(KEY_ODIN_CLIENT_NAME)) {
            try {
                sOdinClientName = jObj.getString(KEY_ODIN_CLIENT_NAME);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read odin client name", e);
            }
        }

        //read GPEthernet Server IP address
        if (jObj.has(KEY_PRINTER_ETHERNET_IP)) {
            try {
                sGPEthernetIP = jObj.getString(KEY_PRINTER_ETHERNET_IP);
            } catch (JSONException e) {
                LogUtils.w(TAG, "read GPEthernet IP address", e);
            }
        }

        //read all gaea Server Names
        if (jObj.has(KEY_ALL_GAEA_SERVER_NAME)) {
            // getJSONArray throws when the value is not an array, which leaves the previous list
            // untouched.
            try {
                JSONArray jsonArray = jObj.getJSONArray(KEY_ALL_GAEA_SERVER_NAME);
                if (jsonArray != null) {
                    // The list is replaced outright, not merged, so the key-gaea-server-name value
                    // is included only if it also appears in the array. If an element fails to
                    // read, the names before it stay in the new list.
                    sAllGaeaServerNames = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String serverName = jsonArray.getString(i);
                        if (serverName != null) {
                            sAllGaeaServerNames.add(serverName);
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.w(TAG, "read all gaea server name", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * @return emoji's bt name
     */
    public static String getEmojiBtName() {
        return sEmojiBtName;
    }

    /**
     * @return gaea's bt name
     */
    public static String getGaeaBtName() {
        return sGaeaBtName;
    }

    /**
     * @return bt bridge uuid
     */
    public static String getBTBridgeUUID() {
        return sBTBridgeUUID;
    }

    /**
     * @return bt bridge pair key
     */
    public static String getBTBridgePairKey() {
        return sBTBridgePairKey;
    }

    /**
     * @return GPEthernet IP by String
     */
    public static String getGPEthernetIP() {
        return sGPEthernetIP;
    }

    /**
     * @return artemis server name
     */
    public static String getArtemisServerName() {
        return sArtemisServerName;
    }

    /**
     * @return artemis client name
     */
    public static String getArtemisClientName() {
        return sArtemisClientName;
    }

    /**
     * @return odin client name
     */
    public static String getOdinClientName() {
        return sOdinClientName;
    }

    /**
     * @return gaea server name
     */
    public static String getGaeaServerName() {
        return sGaeaServerName;
    }

    /**
     * @return all gaea server name
     */
    public static List<String> getAllGaeaServerNames() {
        // Returns the shared static list itself, so changes made by one caller are seen by every
        // later caller.
        return sAllGaeaServerNames;
    }
}
