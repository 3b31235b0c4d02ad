/*
 * Switches device features on, off or to the opposite state (Wi-Fi, hotspot, Bluetooth, mobile
 * data, torch), and places phone calls to contacts looked up by name prefix. execute is the entry
 * point: it stores the requested state and checks the runtime permission the feature needs. It
 * then either calls the matching apply method or reports back through ToggleCallbacks with a
 * message, a permission request or an error code. The apply methods read the state field, so when
 * called on their own they act on whatever execute or dialNumber last stored there. The legacy
 * camera, its parameters and the torch flag are static and shared by all instances, and
 * releaseTorchIfIdle frees the camera.
 */
package g.app.gl.home;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class QuickToggles
{
    /**
     * Activity used to get system services and strings, to check permissions and to start call and
     * settings screens.
     */
    private Activity context;
    private ToggleCallbacks callbacks;
    /**
     * The last request passed to execute: on, off, toggle, or for calls a contact name. dialNumber
     * overwrites it with the encoded number it dials, and the apply methods switch on it.
     */
    String state;


    /**
     * onMessage carries user-facing text. onErrorCode carries one of the codes 100 to 500 sent by
     * the on...Denied methods. onPermissionRequired carries a permission name, or for the hotspot
     * a message string.
     */
    interface ToggleCallbacks
    {
        void onMessage(String message);

        void onErrorCode(int code);

        void onPermissionRequired(String permission);
    }

    /**
     * Static, so the legacy Camera opened for the torch and its parameters outlive any single
     * instance; releaseCamera clears the camera.
     */
    static Camera camera;
    static Parameters cameraParams;
    /**
     * Target torch state as set by applyTorchState. The legacy path of setTorch also sets it after
     * switching.
     */
    static boolean torchOn = false;

    QuickToggles(Activity activity, ToggleCallbacks listener)
    {
        context = activity;
        callbacks = listener;
    }

    /**
     * Result of the last queryContacts call, which callByName reads right after making it.
     */
    private List<ContactEntry> contacts;

    /**
     * Dials only when the match is clear: a single contact, or, among several, the first whose
     * name equals the query ignoring case and outer spaces. Example: "an" matching Anna and Andy
     * dials nobody and reports 2 matches, while "anna" matching Anna and Annabel dials Anna.
     */
    private void callByName(String query)
    {
        // Lower-cased and trimmed so that the exact-name comparison below ignores case and
        // surrounding spaces.
        query = query.toLowerCase().trim();
        queryContacts(query);
        if(contacts.size() > 0)
        {
            boolean unique = false;
            if(contacts.size() == 1)
            {
                unique = true;
                dialNumber(contacts.get(0).number);
            }
            else
            {
                for(ContactEntry entry : contacts)
                {
                    if(entry.name.toLowerCase().trim().equals(query))
                    {
                        unique = true;
                        dialNumber(entry.number);
                        break;
                    }
                }
            }
            if(!unique)
                callbacks.onMessage(String.format(context.getString(R.string.there_r_number_mathing_contacts), String.valueOf(contacts.size()), query));
        }
        else
            callbacks.onMessage(context.getString(R.string.there_r_no_cntacts_start_with) + query);
    }

    /**
     * Switches mobile data through reflection: it reads the ConnectivityManager's declared
     * mService field and calls setMobileDataEnabled on that object. Every exception is swallowed,
     * so if the field or method is absent nothing changes and nothing is reported. setDataState
     * uses this only below Lollipop.
     */
    private void setMobileData(boolean enabled)
    {
        ConnectivityManager dataManager;
        dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method dataMtd;
        try
        {
            Field service = Class.forName(dataManager.getClass().getName()).getDeclaredField("mService");
            service.setAccessible(true);
            Object iConnectivityManager = service.get(dataManager);
            dataMtd = Class.forName(iConnectivityManager.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", boolean.class);
            dataMtd.setAccessible(true);
            dataMtd.invoke(iConnectivityManager, enabled);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Places the call with ACTION_CALL when CALL_PHONE is granted. Otherwise it asks for the
     * permission if a rationale should be shown, or reports error code 200. A blank number, or a
     * failure to start the call, produces the cant_call_no message.
     */
    private void dialNumber(String numberToDial)
    {
        numberToDial = numberToDial.trim();
        if(numberToDial.isEmpty())
        {
            callbacks.onMessage(context.getString(R.string.cant_call_no));
            return;
        }
        if(numberToDial.contains("*"))
            numberToDial = numberToDial.replace("*", Uri.encode("*"));
        // A raw '#' in the tel: URI would start a fragment and cut off the rest of the number, so
        // both '*' and '#' go through Uri.encode.
        if(numberToDial.contains("#"))
            numberToDial = numberToDial.replace("#", Uri.encode("#"));
        // The dialed number replaces the request in state.
        state = numberToDial;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + numberToDial));
        if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                context.startActivity(intent);
            }
            catch(Exception ignored)
            {
                callbacks.onMessage(context.getString(R.string.cant_call_no));
            }
        }
        else
        {
            if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(context, "android.permission.CALL_PHONE"))
                callbacks.onPermissionRequired("android.permission.CALL_PHONE");
            else onCallDenied();
        }
    }

    /**
     * Turning Wi-Fi on first switches a running hotspot off through toggleHotspot. Turning it off
     * calls setWifiEnabled(false) whatever the current state. The status message is sent before
     * any change, and is sent even when Wi-Fi is already on.
     */
    private void setWifi(boolean enable)
    {
        WifiManager wifiManager;
        if(enable)
        {
            callbacks.onMessage(context.getString(R.string.wifi_is_on));
            if(isWifiEnabled())
                return;
            else
            {
                if(isHotspotEnabled())
                    toggleHotspot();
                wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
            }
        }
        else
        {
            callbacks.onMessage(context.getString(R.string.wifi_is_off));
            wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Fills contacts with phone rows from visible groups whose display name starts with the query,
     * sorted by name. A contact with several numbers yields one entry per number.
     */
    private void queryContacts(String query)
    {
        contacts = new ArrayList<>();
        Cursor cursor;
        cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, "display_name LIKE ? AND " + ContactsContract.Data.IN_VISIBLE_GROUP + "=1",
                new String[]{query + "%"}, ContactsContract.Data.DISPLAY_NAME + " ASC ");
        // A null cursor leaves contacts empty, so callByName also reports no matching contacts
        // after this message.
        if(cursor == null)
        {
            this.callbacks.onMessage(context.getString(R.string.cant_disp_contact_make_sure));
            return;
        }
        contacts = new ArrayList<>();
        while(cursor.moveToNext())
        {
            ContactEntry entry = new ContactEntry();
            entry.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            entry.number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            entry.source = "g.gl.contactsearch";
            contacts.add(entry);
        }
        cursor.close();
        try
        {
            if(contacts != null)
            {
                if(contacts.size() > 1)
                {
                    int size = contacts.size();
                    List<Integer> duplicates = new ArrayList<>();
                    // Only rows that repeat both the name and the number of the row just before
                    // them are marked. The indices are gathered first so that the list is not
                    // changed while it is being compared.
                    for(int index = 1; index < size; index++)
                    {
                        ContactEntry previous = contacts.get(index - 1),
                                current = contacts.get(index);
                        if(current.number.equals(previous.number) && current.name.equals(previous.name))
                        {
                            duplicates.add(index);
                        }
                    }
                    // Each removal shifts later items one place left, so each stored index is
                    // reduced by the number already removed. Example: duplicates [2, 3] remove
                    // index 2, then index 3 - 1 = 2 again.
                    int adjustment = 0;
                    for(int indexToRemove : duplicates)
                    {
                        contacts.remove(indexToRemove - adjustment);
                        adjustment++;
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * When enabling, Wi-Fi is switched off before the hotspot is started. The message for the
     * requested state is sent even when nothing changes.
     */
    private void setHotspot(boolean enable)
    {
        if(enable)
        {
            callbacks.onMessage(context.getString(R.string.ht_is_on));
            if(isHotspotEnabled())
                return;
            else
            {
                if(isWifiEnabled())
                {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(false);
                }
            }
        }
        else
        {
            callbacks.onMessage(context.getString(R.string.ht_is_off));
            if(!isHotspotEnabled())
                return;
        }
        // toggleHotspot flips the current state, so the early returns above make sure it is
        // called only when a change is needed.
        toggleHotspot();
    }

    /**
     * Below Lollipop, this switches mobile data by reflection and reports the new state; enabling
     * does nothing if data already reads as on. From Lollipop on the flag is not used: the method
     * only opens the data usage settings screen, and a failure to start it is ignored.
     */
    private void setDataState(boolean enable)
    {
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                if(enable)
                {
                    if(isMobileDataEnabled())
                        return;
                    setMobileData(true);
                    callbacks.onMessage(context.getString(R.string.data_is_on));
                }
                else
                {
                    setMobileData(false);
                    callbacks.onMessage(context.getString(R.string.data_is_off));
                }
            }
            else
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                    context.startActivity(intent);
                }
                catch(Exception ignored)
                {
                }
            }
        }
    }


    /**
     * Used from Android M on. A success sends the matching torch message, and a
     * CameraAccessException or any runtime error sends the sorry message.
     */
    private void setTorchCamera2(boolean enable)
    {
        {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try
            {
                String[] cameraList = cameraManager.getCameraIdList();
                // Uses the first camera ID; with no camera, or none with a flash, the catch below
                // tells the user.
                cameraManager.setTorchMode(cameraList[0], enable);
                if(enable)
                {
                    callbacks.onMessage(context.getString(R.string.torch_is_on));
                }
                else
                {
                    callbacks.onMessage(context.getString(R.string.torch_is_off));
                }
            }
            catch(CameraAccessException | RuntimeException ignored)
            {
                callbacks.onMessage(context.getString(R.string.sorry));
            }
        }
    }

    /**
     * Below M this uses the legacy Camera API. Switching on opens the camera, sets
     * FLASH_MODE_TORCH and starts a preview. Switching off sets FLASH_MODE_OFF, stops the preview
     * and releases the camera. Both branches first check isTorchOn so that a repeated request does
     * nothing, and exceptions are ignored.
     */
    private void setTorch(boolean enable)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setTorchCamera2(enable);
        else
        {
            try
            {
                if(enable)
                {
                    if(isTorchOn())
                        return;
                    try
                    {
                        camera = Camera.open();
                        cameraParams = camera.getParameters();
                    }
                    catch(Exception ignored)
                    {
                    }
                    cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParams);
                    camera.startPreview();
                    callbacks.onMessage(context.getString(R.string.torch_is_on));
                    torchOn = true;
                }
                else
                {
                    if(!isTorchOn())
                        return;
                    cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParams);
                    camera.stopPreview();
                    camera.release();
                    callbacks.onMessage(context.getString(R.string.torch_is_off));
                    torchOn = false;
                }
            }
            catch(Exception ignored)
            {
            }
        }
    }

    /**
     * Error codes sent when a permission is refused and no rationale is to be shown: 100 contacts,
     * 200 calls, 300 camera, 400 Bluetooth, 500 Wi-Fi.
     */
    private void onContactsDenied()
    {
        callbacks.onErrorCode(100);
    }

    private void onCallDenied()
    {
        callbacks.onErrorCode(200);
    }

    private void onCameraDenied()
    {
        callbacks.onErrorCode(300);
    }

    private void onBluetoothDenied()
    {
        callbacks.onErrorCode(400);
    }

    private void onWifiDenied()
    {
        callbacks.onErrorCode(500);
    }

    private boolean isWifiEnabled()
    {
        WifiManager wifiManager;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Reads the mobile data state by calling getMobileDataEnabled through reflection. Any failure
     * counts as off, so a toggle request then tries to enable data.
     */
    private boolean isMobileDataEnabled()
    {
        ConnectivityManager dataManager;
        dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method dataMtd;
        try
        {
            dataMtd = Class.forName(dataManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
            dataMtd.setAccessible(true);
            return (Boolean) dataMtd.invoke(dataManager);
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /**
     * Releases the legacy camera and clears both the static camera and the torch flag. The caller
     * must make sure camera is not null.
     */
    private void releaseCamera()
    {
        camera.release();
        torchOn = false;
        camera = null;
    }

    private boolean isScreenOn()
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn;
        // isInteractive is used from KITKAT_WATCH on, and isScreenOn below that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            screenOn = powerManager.isInteractive();
        }
        else
        {
            screenOn = powerManager.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Asks the open legacy camera for its flash mode; with no camera, or on any error, the torch
     * counts as off. It also refreshes the shared cameraParams.
     */
    private boolean isTorchOn()
    {
        try
        {
            cameraParams = camera.getParameters();
            return !cameraParams.getFlashMode().equals(Parameters.FLASH_MODE_OFF);
        }
        catch(Exception ex)
        {
            return false;
        }

    }

    /**
     * Calls WifiManager's declared isWifiApEnabled through reflection; any Throwable, a missing
     * method included, gives false.
     */
    private boolean isHotspotEnabled()
    {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try
        {
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(manager);
        }
        catch(Throwable ignored)
        {
        }
        return false;
    }

    /**
     * Flips the hotspot state. Wi-Fi is switched off first, then setWifiApEnabled is invoked
     * through reflection with a null configuration and the opposite of the current hotspot state.
     * It returns true if the invocation threw nothing, but the callers in this class ignore the
     * result.
     */
    private boolean toggleHotspot()
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try
        {
            if(isWifiEnabled())
                wifiManager.setWifiEnabled(false);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, null, !isHotspotEnabled());
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    private boolean isBluetoothEnabled()
    {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    private void enableBluetooth()
    {
        callbacks.onMessage(context.getString(R.string.bt_is_on));
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if(bt == null)
        {
            callbacks.onMessage(context.getString(R.string.bt_is_not_supported));
            return;
        }
        if(!bt.isEnabled())
            bt.enable();
    }

    private void disableBluetooth()
    {
        callbacks.onMessage(context.getString(R.string.bt_is_off));
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if(bt == null)
        {
            callbacks.onMessage(context.getString(R.string.bt_is_not_supported));
            return;
        }
        if(bt.isEnabled())
            bt.disable();
    }

    /**
     * Keeps the shared legacy camera only while the activity is not finishing, the screen is off
     * and the flash mode reads as on; in every other case it calls releaseCamera. Example: with
     * the torch on and the screen on, the camera is released and torchOn is cleared.
     */
    void releaseTorchIfIdle()
    {
        if(camera == null)
            return;
        if(context.isFinishing())
            releaseCamera();
        else if(isScreenOn() || !isTorchOn())
            releaseCamera();
    }

    //Calls the methods to toggle some features on the device.
    /*
    1. state should be on (for ON state), off (for OFF state), toggle to toggle the state
    2. device should be one of torch, wifi, bluetooth, data, hotspot,
        Note: "call" calls a phone number with name provided in "state" argument
    */
    void execute(String device, String state)
    {
        // Stored first so that the apply methods and callByName see it. Wi-Fi, Bluetooth, torch
        // and calls need a runtime permission; if it is missing, the host gets
        // onPermissionRequired when a rationale should be shown and an error code otherwise. An
        // unknown device gets the sorry message, and an unknown state value changes nothing.
        this.state = state;
        switch(device)
        {
            case "wifi":
                if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED)
                {
                    if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(context, "android.permission.CHANGE_WIFI_STATE"))
                        callbacks.onPermissionRequired("android.permission.CHANGE_WIFI_STATE");
                    else onWifiDenied();
                }
                else
                    applyWifiState();
                break;
            case "hotspot":
                // From Oreo the hotspot is never switched directly, and the tethering settings
                // screen opens instead. From M up to Oreo, writing system settings must be allowed
                // first; if it is not, a message string rather than a permission name goes to
                // onPermissionRequired.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    openTetherSettings();
                else
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        try
                        {
                            if(!Settings.System.canWrite(context))
                            {
                                callbacks.onPermissionRequired(context.getString(R.string.modify_system_sett_toast));
                                return;
                            }
                            applyHotspotState();
                        }
                        catch(Exception ex)
                        {
                            callbacks.onMessage(context.getString(R.string.cant_modify_ht_try_manual));
                        }
                    }
                    else
                        applyHotspotState();
                }
                break;
            case "bluetooth":
                if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED)
                {
                    if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(context, "android.permission.BLUETOOTH_ADMIN"))
                        callbacks.onPermissionRequired("android.permission.BLUETOOTH_ADMIN");
                    else onBluetoothDenied();
                }
                else
                {
                    applyBluetoothState();
                }
                break;
            case "data":
                // Mobile data has no permission check here. For toggle, the current state is read
                // through reflection.
                switch(state)
                {
                    case "on":
                        setDataState(true);
                        break;
                    case "off":
                        setDataState(false);
                        break;
                    case "toggle":
                        setDataState(!isMobileDataEnabled());
                }
                break;
            case "torch":
                if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
                {
                    if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(context, "android.permission.CAMERA"))
                        callbacks.onPermissionRequired("android.permission.CAMERA");
                    else onCameraDenied();
                }
                else
                {
                    applyTorchState();
                }
                break;
            case "call":
                if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED)
                {
                    if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(context, "android.permission.READ_CONTACTS"))
                        callbacks.onPermissionRequired("android.permission.READ_CONTACTS");
                    else onContactsDenied();
                }
                else
                    callByName(state);
                break;
            default:
                callbacks.onMessage(context.getString(R.string.sorry));
        }
    }

    /**
     * Opens the Hotspot/Tethering Settings panel
     */

    void openTetherSettings()
    {
        // Acts only from M on, and does nothing below that. FLAG_ACTIVITY_NEW_TASK starts the
        // settings screen as its own task.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Intent tetherSettings = new Intent(Intent.ACTION_MAIN, null);
            tetherSettings.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
            tetherSettings.setComponent(cn);
            tetherSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(tetherSettings);
        }
    }

    /**
     * Applies the requested state to Wifi
     */
    void applyWifiState()
    {
        // A state other than on, off or toggle leaves Wi-Fi unchanged.
        switch(state)
        {
            case "on":
                setWifi(true);
                break;
            case "off":
                setWifi(false);
                break;
            case "toggle":
                setWifi(!isWifiEnabled());
        }
    }

    /**
     * Applies the requested state to the Flash
     */
    void applyTorchState()
    {
        // The target comes from the static torchOn flag, not from the hardware, so toggle flips
        // whatever the last request set; on the M and later path this flag is the only record of
        // the torch. An unrecognised state returns before the torch is touched.
        switch(state)
        {
            case "on":
                torchOn = true;
                break;
            case "off":
                torchOn = false;
                break;
            case "toggle":
                torchOn = !torchOn;
                break;
            default:
                return;
        }
        setTorch(torchOn);
    }

    /**
     * Applies the requested state to bluetooth
     */
    void applyBluetoothState()
    {
        switch(state)
        {
            case "on":
                enableBluetooth();
                break;
            case "off":
                disableBluetooth();
                break;
            case "toggle":
                // For toggle, the adapter's current state decides the direction.
                if(isBluetoothEnabled())
                    disableBluetooth();
                else enableBluetooth();
        }
    }

    /**
     * Applies the requested state to the hotspot
     */
    void applyHotspotState()
    {
        switch(state)
        {
            case "on":
                setHotspot(true);
                break;
            case "off":
                setHotspot(false);
                break;
            case "toggle":
                setHotspot(!isHotspotEnabled());
        }
    }
}
