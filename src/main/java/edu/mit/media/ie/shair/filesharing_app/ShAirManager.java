/*
 * Holds one process-wide ShAirAndroid core, which is built by instantiate() in one of three modes
 * and fetched later with getInstance(). User settings (creator ID, name and flags) live in fields.
 * They are written to and read from a private SharedPreferences file only when savePreferences()
 * or restorePreferences() is called. The other methods forward to the core: controllers, event
 * listeners, network start and stop, and the AP flag. The constructor fills the fields with
 * defaults, which stay until restorePreferences() runs.
 */
package edu.mit.media.ie.shair.filesharing_app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import edu.mit.media.ie.shair.android.ShAirAndroid;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.netstorage.VirtualNetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.FileStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ShAirManager {
    private static final String TAG = "ShAirManager";
    /**
     * Set only by instantiate(). It is left null when creating the core fails, so a later
     * instantiate() call tries again.
     */
    private static ShAirManager mInstance = null;
    private static final String SHAIR_NETWORK_PREFIX = "shair_";
    private static final String SHARED_PREF_ID = "shair_filesharing_app";

    private static final String IS_CREATOR_NAME_SET = "isCreatorNameSet";
    private static final boolean IS_CREATOR_NAME_SET_DEFAULT = false;
    private static final String CREATOR_NAME = "creatorName";
    private static final String CREATOR_NAME_DEFAULT = "Unknown";
    private static final String IS_AP_AVAILABILITY_SET = "isAPavailabilitySet";
    private static final boolean IS_AP_AVAILABILITY_SET_DEFAULT = false;
    private static final String CREATOR_ID = "creatorId";
    private static final String CREATOR_ID_DEFAULT = "";
    private static final String IS_NETWORK_MARKED_ON = "isNetworkMarkedOn";
    private static final boolean IS_NETWORK_MARKED_ON_DEFAULT = true;

    private ShAirAndroid shair;
    private String creatorId;
    private boolean isCreatorNameSet;
    private String creatorName;
    private boolean isAPavailabilitySet;
    private boolean isNetworkMarkedOn;

    /**
     * Mode values for instantiate(). Any other value leaves the core null, so instantiate()
     * returns null.
     */
    public static final int MODE_VIRTUAL_NETWORK_VIRTUAL_STORAGE = 1;
    public static final int MODE_VIRTUAL_NETWORK_FILE_STORAGE = 2;
    public static final int MODE_REAL_NETWORK_FILE_STORAGE_WITH_FLASHAIR = 3;

    /**
     * Instantiate ShAir core
     * @param mode working mode
     * @return valid instance if successful, null otherwise
     */
    public static ShAirManager instantiate(final Context context, final int mode) {
        Log.i(TAG, "instantiate()");
        // A repeated call returns the existing instance and ignores the context and mode it was
        // given.
        if (mInstance != null) {
            Log.d(TAG, "already instantiated");
        }
        else {
            mInstance = new ShAirManager(context, mode);
            // The constructor does not throw when it fails. It leaves shair null, which is caught
            // here so that the caller receives null.
            if (mInstance.shair == null) {
                Log.e(TAG, "failed to instantiate");
                mInstance = null;
            }
        }
        return mInstance;
    }

    /**
     * Get instance if existed. Returns null otherwise.
     */
    public static ShAirManager getInstance() {
        Log.i(TAG, "getInstance()");
        if (mInstance == null) {
            Log.d(TAG, "not instantiated yet");
        }
        return mInstance;
    }

    private ShAirManager(final Context context, final int mode) {
        // instantiate with default values
        creatorId = generateCreatorId(context);
        isCreatorNameSet = IS_CREATOR_NAME_SET_DEFAULT;
        creatorName = CREATOR_NAME_DEFAULT;
        isAPavailabilitySet = IS_AP_AVAILABILITY_SET_DEFAULT;
        isNetworkMarkedOn = IS_NETWORK_MARKED_ON_DEFAULT;

        // instantiate ShAir core
        final File extDir = context.getExternalFilesDir(null);
        // Returning here leaves shair null in every mode, including mode 1, which never uses the
        // directory.
        if (extDir == null) {
            Log.e(TAG, "failed to getExternalFilesDir()");
            return;
        }
        String directory = extDir.getAbsolutePath();
        switch (mode) {
        case MODE_VIRTUAL_NETWORK_VIRTUAL_STORAGE:
            // Mode 1 uses only virtual drivers for network, storage and network storage, with a
            // fresh Peer.
            shair = ShAirAndroid.create(context, new VirtualNetworkDriver(new Peer()), new VirtualStorageDriver(), new VirtualNetworkStorageDriver());
            break;
        case MODE_VIRTUAL_NETWORK_FILE_STORAGE:
            try {
                shair = ShAirAndroid.create(context, new VirtualNetworkDriver(new Peer()), new FileStorageDriver(directory), new VirtualNetworkStorageDriver());
            } catch (IOException e) {
                Log.e(TAG, "failed to create ShAir Core: " + e.toString());
                e.printStackTrace();
            }
            break;
        case MODE_REAL_NETWORK_FILE_STORAGE_WITH_FLASHAIR:
            try {
                // Mode 3 uses the SSID-base overload, which also saves the shair_ prefix into the
                // network config and adds the FlashAir driver; the local peer is then logged.
                shair = ShAirAndroid.create(context, SHAIR_NETWORK_PREFIX, directory);
                Log.i(TAG, shair.getController(MiddlewareController.class).getLocalPeer().toString());
            } catch (IOException e) {
                // On failure shair stays null, and instantiate() turns that into a null result.
                Log.e(TAG, "failed to create ShAir Core: " + e.toString());
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    public void savePreferences(final Context context) {
        // The same private preferences file name is read back by restorePreferences().
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(CREATOR_ID, creatorId);
        editor.putString(CREATOR_NAME, creatorName);
        editor.putBoolean(IS_CREATOR_NAME_SET, isCreatorNameSet);
        editor.putBoolean(IS_AP_AVAILABILITY_SET, isAPavailabilitySet);
        editor.putBoolean(IS_NETWORK_MARKED_ON, isNetworkMarkedOn);
        // commit() writes to storage synchronously on the calling thread.
        editor.commit();
    }

    public void restorePreferences(final Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        // The stored ID replaces the generated one. If nothing was ever saved, the generated ID
        // stays.
        creatorId = sharedPref.getString(CREATOR_ID, creatorId);
        // The name and the flags fall back to the class defaults, not to the current fields. For
        // example, after setCreatorName("Ann"), a restore with nothing saved sets the name back to
        // "Unknown" and isCreatorNameSet back to false.
        creatorName = sharedPref.getString(CREATOR_NAME, CREATOR_NAME_DEFAULT);
        isCreatorNameSet = sharedPref.getBoolean(IS_CREATOR_NAME_SET, IS_CREATOR_NAME_SET_DEFAULT);
        isAPavailabilitySet = sharedPref.getBoolean(IS_AP_AVAILABILITY_SET, IS_AP_AVAILABILITY_SET_DEFAULT);
        isNetworkMarkedOn = sharedPref.getBoolean(IS_NETWORK_MARKED_ON, IS_NETWORK_MARKED_ON_DEFAULT);
    }

    public void addEventListener(final Object listener) {
        // The forwarding methods dereference shair directly; instantiate() never hands out an
        // instance whose core is null.
        shair.addEventListener(listener);
    }

    public void removeEventListener(final Object listener) {
        shair.removeEventListener(listener);
    }

    public MiddlewareController getMiddlewareController() {
        // The core finds each controller by its class.
        return shair.getController(MiddlewareController.class);
    }

    public ContentController getContentController() {
        return shair.getController(ContentController.class);
    }

    public NetworkController getNetworkController() {
        return shair.getController(NetworkController.class);
    }

    public SocialController getSocialController() {
        return shair.getController(SocialController.class);
    }

    public void enableAP() {
        // The core saves this AP flag in the network config. That is separate from
        // isAPavailabilitySet, which lives only in this object and its preferences.
        shair.enableAP();
    }

    public void disableAP() {
        shair.disableAP();
    }

    public boolean isEnabledAP() {
        return shair.isEnabledAP();
    }

    public void startNetwork() {
        // Starts the network driver and the network storage driver, skipping any that are already
        // running.
        shair.start();
    }

    public void stopNetwork() {
        shair.stop();
    }

    public boolean isNetworkStarted() {
        return shair.isStarted();
    }

    public String getCreatorId() {
        Log.i(TAG, "getCreatorId()");
        return creatorId;
    }

    public void setCreatorName(final String creatorName) {
        Log.i(TAG, "setCreatorName()");
        // An empty name is ignored, so the earlier name and flag stay. A null name throws
        // NullPointerException from isEmpty().
        if (!creatorName.isEmpty()) {
            this.creatorName = creatorName;
            isCreatorNameSet = true;
        }
    }

    public String getCreatorName() {
        Log.i(TAG, "getCreatorName()");
        return creatorName;
    }

    public boolean isCreatorNameSet() {
        Log.i(TAG, "isCreatorNameSet()");
        return isCreatorNameSet;
    }

    public void setAPavailability() {
        // Only ever set to true here; only restorePreferences() can bring back false.
        isAPavailabilitySet = true;
    }

    public boolean isAPavailabilitySet() {
        return isAPavailabilitySet;
    }

    public void markNetworkOnOff(final boolean on) {
        // Only records the choice; the network is not started or stopped here.
        isNetworkMarkedOn = on;
    }

    public boolean isNetworkMarkedOn() {
        return isNetworkMarkedOn;
    }

    private static String generateCreatorId(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Concatenating with "" turns a null result into the text null, so the hashCode() calls
        // below never get a null reference.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = ""
                + Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        Log.d(TAG, tmDevice + " @ " + tmSerial + " @ " + androidId);

        // Packs the Android ID hash into the high 64 bits and the device and SIM hashes into the
        // low 64. The SIM hash is masked to 32 bits so that a negative value does not sign-extend
        // over the device hash.
        UUID deviceUuid = new UUID(androidId.hashCode(),
            ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        // With a device hash of 1 and a SIM hash of -1, the low half is 0x00000001FFFFFFFF.
        // toString() gives the usual 36-character hex-and-dash form.
        return deviceUuid.toString();
    }
}
