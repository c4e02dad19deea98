/*
 * Sends kick and rumble byte commands to Bluetooth devices over RFCOMM: one shared instance polls
 * the paired devices every five seconds, connects those whose names pass checkKey, and sorts live
 * connections into six channel lists that sendToIO writes to. Channel numbers 2 to 7 name the
 * lists rifleButt, rifleBolt, pistol1, pistol2, other and vest, while IOThreads orders the same
 * lists by handedness, and that order indexes the name lists in forcedChannels. When forced is
 * true, only devices named in those lists can trigger a reconnect or be placed by
 * insertInChannels; otherwise a new connection takes the first empty list. Assignments round-trip
 * as JSON through ListChannels, InitChannels and a Channels.json file, and stop() ends the polling
 * loop, which then resets and cancels every connection.
 */
package com.SolmeLor.ForceTubeVRInterface;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ForceTubeVRInterface {

    /**
     * Shared instance built by getInstance; the constructor is private.
     */
    private static ForceTubeVRInterface instance = null;
    // the six channels, ordered according to the handedness chosen at creation
    private List<ConnectedThread>[] IOThreads;

    /**
     * Whether placement follows forcedChannels (true) or fills the first empty list (false);
     * static, and reset to false by each construction.
     */
    protected static boolean forced = false;
    /**
     * One name list per IOThreads position, loaded in the constructor and then edited by
     * InitChannels, AddToChannel, RemoveFromChannel and ClearChannel; index n holds the device
     * names forced into IOThreads[n].
     */
    private static List<List<String>> forcedChannels;
    private Context applicationContext = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord and
     * createInsecureRfcommSocketToServiceRecord in ConnectThread.
     */
    private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * The six channel lists hold live connections; tryAddInChannel keeps device names unique
     * within one list, though the same connection can be added to several lists.
     */
    private List<ConnectedThread> rifleButt = new LinkedList<ConnectedThread>();
    private List<ConnectedThread> rifleBolt = new LinkedList<ConnectedThread>();
    private List<ConnectedThread> pistol1 = new LinkedList<ConnectedThread>();
    private List<ConnectedThread> pistol2 = new LinkedList<ConnectedThread>();
    private List<ConnectedThread> other = new LinkedList<ConnectedThread>();
    private List<ConnectedThread> vest = new LinkedList<ConnectedThread>();
    /**
     * Set by the constructor once forcedChannels is loaded; the polling loop runs tryConnection
     * only after that.
     */
    private static boolean loadedForced = false;
    /**
     * Divisors checkKey applies to the number in a device name.
     */
    private int key1 = 48991;
    private int key2 = 521;
    private int alertMessage = 89;
    /**
     * Bumped by each rumble with a nonzero duration; RumbleThread compares it after sleeping to
     * see whether a newer timed rumble began.
     */
    private final AtomicInteger rumbleCount = new AtomicInteger();
    /**
     * Four-byte commands: the third byte is 0 for kick and 1 for rumble, as KickThread and
     * RumbleThread build them; reset is resetKick followed by resetRumble in one write.
     */
    private byte[] resetKick = new byte[]{0x2a, (byte) 0xB0, 0, 0};
    private byte[] resetRumble = new byte[]{0x2a, (byte) 0xB0, 1, 0};
    private byte[] reset = new byte[]{0x2a, (byte) 0xB0, 0, 0, 0x2a, (byte) 0xB0, 1, 0};
    /**
     * Set by stop(); ends the while loop in bluetoothConnection.
     */
    private boolean stopped = false;
    /**
     * Changed by setActiveResearch; when false the polling loop keeps running but skips
     * tryConnection.
     */
    private boolean activeResearch = true;
    /**
     * Cleared by sendToIO and set back by a minuter task one second later, so reconnect scans do
     * not run right after a write.
     */
    private boolean canCheck = true;
    private Timer minuter = new Timer();
    /**
     * Bonded devices read once when the polling thread starts; stays null when there is no
     * Bluetooth adapter.
     */
    private Set<BluetoothDevice> pairedDevices = null;

    /**
     * Debug flag: every Log call in this class is guarded by it.
     */
    public Boolean d = false;
    private Random rand = new Random();

    /**
     * Builds the handedness order, loads the forced name lists and starts the polling thread; with
     * righthanded true the first list in IOThreads is pistol1, otherwise rifleButt.
     */
    private ForceTubeVRInterface(Activity activity, boolean righthanded) {
        this.applicationContext = activity.getApplicationContext();
        forced = false;
        if (righthanded)
            IOThreads = new List[]{pistol1, pistol2, rifleButt, rifleBolt, other, vest};
        else
            IOThreads = new List[]{rifleButt, rifleBolt, pistol1, pistol2, other, vest};


        // ConnectedThread.mainclass is set before the polling thread starts, so it is in place
        // before this class opens any connection.
        forcedChannels = CompanionApplicationLoader.loadForceTubeVROrder(activity);
        ConnectedThread.mainclass = this;
        loadedForced = true;

        // The polling loop sleeps five seconds per pass, so it gets its own thread instead of
        // blocking the caller.
        new Thread() {
            @Override
            public void run() {
                bluetoothConnection();
            }
        }.start();
    }

    // create an instance of the ForceTubeVRInterface from main Activity
    public static ForceTubeVRInterface getInstance(Activity activity, boolean righthanded) {
        // Only the first call builds the instance; later calls return it and ignore both
        // arguments, so handedness stays as first chosen.
        if (instance == null) {
            instance = new ForceTubeVRInterface(activity, righthanded);
            if (instance.d) Log.v("ForceTubeVR", "Create ForceTubeVRInterface." + activity + " " + righthanded);
        }
        return instance;
    }

    // open the Bluetooth settings to allow the user to pair device to the Android device.
    public void openBluetoothSettings() {
        // Starts the system Bluetooth settings screen by explicit component;
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context, not an Activity.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    /**
     * Body of the polling thread: every five seconds it runs tryConnection when the adapter is
     * enabled and activeResearch, loadedForced and canCheck all hold; with no adapter or Bluetooth
     * off it only logs. After stop() the loop exits within one sleep and every connection gets the
     * reset command and is cancelled.
     */
    private void bluetoothConnection() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) pairedDevices = mBluetoothAdapter.getBondedDevices();
        while (!stopped) {
            if (mBluetoothAdapter == null) {
                if (d) Log.e("ForceTubeVR", "BluetoothError : Device hasn't Bluetooth support.");
            } else {
                if (mBluetoothAdapter.isEnabled()) {
                    if (activeResearch && loadedForced && canCheck) tryConnection();
                } else if (d) Log.e("", "BluetoothError : Device's Bluetooth isn't enabled.");
            }

            try {
                // An interrupt only cuts this wait short; the loop goes on.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                if (d) Log.e("ForceTubeVR", "ThreadError : Thread Interrupted");
            }
        }
        if (d) Log.v("ForceTubeVR", "ForceTubeVRInterface stopped.");
        // Iterates a copy, so the loop is unaffected if ConnectedThread.all changes while
        // connections are cancelled.
        for (ConnectedThread c : new LinkedList<ConnectedThread>(ConnectedThread.all)) {
            c.write(reset);
            c.cancel();
        }
    }


    /**
     * Cancels every connection without sending reset, unlike the shutdown path in
     * bluetoothConnection; this method itself does not touch the channel lists or forced names.
     */
    public void DisconnectAll() {
        for (ConnectedThread c : new LinkedList<ConnectedThread>(ConnectedThread.all)) {
            if (d) Log.v("ForceTubeVR", "DisconnectAll> " + c.deviceName);
            c.cancel();
        }
    }

    /**
     * Returns {"Connected":[name,...]} in the order of ConnectedThread.all; with no connections
     * the array is empty.
     */
    public String ListConnectedForceTube() throws JSONException {
        JSONArray jConnected = new JSONArray();
        JSONObject jo;
        for (ConnectedThread c : ConnectedThread.all) {
            jConnected.put(c.deviceName);
        }
        jo = new JSONObject();
        jo.put("Connected", jConnected);
        if (d) Log.v("ForceTubeVR", "JSON > " + jo);
        return jo.toString();
    }

    /**
     * Builds {"channels":{"rifleButt":[{"name":...,"batteryLevel":...}],...}} with all six keys
     * present even for empty lists, the shape InitChannels requires. Keys follow channel numbers 2
     * to 7, so the output is the same for either handedness.
     */
    public String ListChannels() throws JSONException {
        JSONObject joResult = new JSONObject();
        JSONObject joChannels = new JSONObject();
        JSONArray jaiochannel;
        JSONObject iochannel;
        int i = 2;
        int firstChannel = 2;

        // IOThreads.length is six, so channel runs from 2 to 7, one case per list.
        for (int channel = firstChannel; channel < IOThreads.length + firstChannel; channel++) {
            switch (channel) {
                case 2:
                    jaiochannel = new JSONArray();
                    for (ConnectedThread c : rifleButt) {
                        iochannel = new JSONObject();
                        iochannel.put("name", c.deviceName);
                        iochannel.put("batteryLevel", c.batteryPercent);
                        jaiochannel.put(iochannel);
                    }
                    joChannels.put("rifleButt", jaiochannel);
                    break;
                case 3:
                    jaiochannel = new JSONArray();
                    for (ConnectedThread c : rifleBolt) {
                        iochannel = new JSONObject();
                        iochannel.put("name", c.deviceName);
                        iochannel.put("batteryLevel", c.batteryPercent);
                        jaiochannel.put(iochannel);
                    }
                    joChannels.put("rifleBolt", jaiochannel);
                    break;
                case 4:
                    jaiochannel = new JSONArray();
                    for (ConnectedThread c : pistol1) {
                        iochannel = new JSONObject();
                        iochannel.put("name", c.deviceName);
                        iochannel.put("batteryLevel", c.batteryPercent);
                        jaiochannel.put(iochannel);
                    }
                    joChannels.put("pistol1", jaiochannel);
                    break;
                case 5:
                    jaiochannel = new JSONArray();
                    for (ConnectedThread c : pistol2) {
                        iochannel = new JSONObject();
                        iochannel.put("name", c.deviceName);
                        iochannel.put("batteryLevel", c.batteryPercent);
                        jaiochannel.put(iochannel);
                    }
                    joChannels.put("pistol2", jaiochannel);
                    break;
                case 6:
                    jaiochannel = new JSONArray();
                    for (ConnectedThread c : other) {
                        iochannel = new JSONObject();
                        iochannel.put("name", c.deviceName);
                        iochannel.put("batteryLevel", c.batteryPercent);
                        jaiochannel.put(iochannel);
                    }
                    joChannels.put("other", jaiochannel);
                    break;
                case 7:
                    jaiochannel = new JSONArray();
                    for (ConnectedThread c : vest) {
                        iochannel = new JSONObject();
                        iochannel.put("name", c.deviceName);
                        iochannel.put("batteryLevel", c.batteryPercent);
                        jaiochannel.put(iochannel);
                    }
                    joChannels.put("vest", jaiochannel);
                    break;
            }
        }
        joResult.put("channels", joChannels);

        if (d) Log.v("ForceTubeVR", "JSON > " + joResult);
        if (d) Log.v("ForceTubeVR", "Forced <" + forced + ">");
        // Only logs the forced name lists, numbered from 2 in IOThreads order; it does not change
        // the result.
        for (List<String> fc : forcedChannels) {
            if (d) Log.v("ForceTubeVR", "Forced device Channel >>> " + i);
            for (String device : fc) {
                if (d) Log.v("ForceTubeVR", "Forced device(" + i + ") : " + device);
            }
            i++;
        }
        return joResult.toString();
    }

    /**
     * Reads <external files dir>/SolmeLor/Channels.json, the file SaveChannelJSon writes. A
     * missing or unreadable file returns false without touching the channels.
     */
    public boolean LoadChannelJSon() throws JSONException {
        File file = null;
        boolean res = false;
        try {
            File path = applicationContext.getExternalFilesDir("");
            File fdir = new File(path, "SolmeLor");
            if (d) Log.v("ForceTubeVR", "LoadChannelJSon path: " + fdir.toString());
            FileReader fr;
            file = new File(fdir, "Channels.json");
            int c;
            fr = new FileReader(file);
            String JsonChannel = "";
            // Builds the text one char at a time; FileReader decodes with the platform default
            // charset.
            while ((c = fr.read()) != -1) {
                JsonChannel += Character.toString((char) c);
            }
            fr.close();
            if (d) Log.v("ForceTubeVR", "LoadChannelJSon JSON: " + JsonChannel);
            // A JSONException from parsing reaches the caller instead of giving false.
            return InitChannels(JsonChannel);

        } catch (FileNotFoundException f) {
            f.printStackTrace();
        } catch (IOException i) {
            i.printStackTrace();
        }
        return res;
    }

    //Get External Files Directory, create Directory if not exist, create Channels.json and save result of ListChannels call in it
    public boolean SaveChannelJSon() throws JSONException {
        //check if SolmeLor folder is there otherwise create it
        File path = applicationContext.getExternalFilesDir("");
        // mkdir creates only the last directory level; if the folder is still missing, the write
        // below throws and the method returns false.
        File fdir = new File(path, "SolmeLor");
        boolean res = false;
        if (d) Log.v("ForceTubeVR", "SaveChannelJSon path: " + fdir.toString());
        if (!fdir.exists()) fdir.mkdir();

        // Reuses ListChannels so the saved file has the shape LoadChannelJSon and InitChannels
        // read back.
        String JsonChannel = ListChannels();

        try {
            File file = new File(fdir, "Channels.json");
            if (d) Log.v("ForceTubeVR", "SaveChannelJSon > " + file.toString());
            // FileWriter without append mode replaces any earlier Channels.json; res turns true
            // only after close succeeds.
            FileWriter writer = new FileWriter(file);
            writer.append(JsonChannel);
            writer.flush();
            writer.close();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Empties each name list in place, keeping the outer list and its positions.
     */
    void ClearForcedChannels() {
        for (List<String> fc : forcedChannels)
            fc.clear();
    }

    // read the channel assignment from a JSON string
    public boolean InitChannels(String ChanelsJSONList) throws JSONException {
        // Rebuilds the channel lists and forcedChannels from JSON shaped like ListChannels output.
        // Unparsable text throws before anything is cleared, but a missing "channels" or channel
        // key throws JSONException after the clearing below. Names not connected now are still
        // recorded as forced, so insertInChannels can place them once they connect.
        JSONObject jn;
        if (d) Log.v("ForceTubeVR", "***********************************************************************************************************************");
        if (d) Log.v("ForceTubeVR", "InitChannels > " + ChanelsJSONList);

        int i = 0;
        jn = new JSONObject(ChanelsJSONList);
        JSONArray channel = null;
        boolean DeviceExists = false;
        String channelname[] = {"rifleButt", "rifleBolt", "pistol1", "pistol2", "other", "vest"};
        ClearForcedChannels();

        //Clear All Channel
        int firstChannel = 2;
        // ClearChannel sets forced as a side effect; its final value is settled at the end of this
        // method.
        for (i = firstChannel; i < IOThreads.length + firstChannel; i++) ClearChannel(i);
        if (d) Log.v("ForceTubeVR", "Clear All Channel");

        JSONObject channels = (JSONObject) jn.get("channels");
        for (int c = 0; c < channelname.length; c++) {
            channel = (JSONArray) channels.get(channelname[c]);
            if (channel.length() != 0) {
                for (i = 0; i < channel.length(); i++) {
                    JSONObject device = channel.getJSONObject(i);
                    String name = device.getString("name");
                    // Maps the fixed channel number to the handedness index; for rifleButt (c = 0,
                    // channel 2) n is 2 when right-handed and 0 when left-handed.
                    int n = forcedIndex(firstChannel + c);
                    if (d) Log.v("ForceTubeVR", "for " + channelname[c] + " add " + name);
                    // battery level is also present but not used here
                    ConnectedThread connectedThread = GetConnectedDevice(name);
                    if (connectedThread != null) {
                        if (d) Log.v("ForceTubeVR", "GC for " + name + " in " + connectedThread + " - " + connectedThread.deviceName);
                        if (d) Log.v("ForceTubeVR", ">>>>>tryAddInChannel " + connectedThread.deviceName + " in " + n);
                        // A name already in that list is skipped by tryAddInChannel.
                        tryAddInChannel(connectedThread, IOThreads[n]);
                    } else {
                        if (d) Log.v("ForceTubeVR", ">>>>>>>>>GC for " + name + " not found ");
                    }
                    int j = 0;
                    // Walks forcedChannels to position n and appends the name there; if the walk
                    // reaches IOThreads.length first, the name is only logged as not found.
                    for (List<String> fc : forcedChannels) {
                        if (j == n) {
                            if (d) Log.v("ForceTubeVR", "++++++++Add " + name + " to Force");
                            fc.add(name);
                            break;
                        }
                        j++;
                        if (j < IOThreads.length) continue;
                        if (d) Log.v("ForceTubeVR", "++++++++NO Add ! " + name + " Not Found ! ");
                        break;
                    }
                    DeviceExists = true;
                }
            }
        }
        // Called for its debug logging; the returned string is dropped.
        ListChannels();
        boolean empty = true;
        // forced ends true only when some device from the JSON was connected and placed, not
        // merely listed; with none connected the names stay in forcedChannels while placement uses
        // the first empty list.
        for (i = 0; i < IOThreads.length; i++) if (!IOThreads[i].isEmpty()) empty = false;
        if (!empty && DeviceExists) {
            if (d) Log.v("ForceTubeVR", "Forced Mode");
            forced = true;
        } else {
            if (d) Log.v("ForceTubeVR", "Not Forced Mode");
            forced = false;

        }
        if (d) Log.v("ForceTubeVR", "***********************************************************************************************************************");
        // True whenever no exception was thrown.
        return true;
    }

    /**
     * Linear search of live connections by exact name; returns the first match or null.
     */
    private ConnectedThread GetConnectedDevice(String devicename) {
        ConnectedThread connectedThread = null;
        for (ConnectedThread c : ConnectedThread.all) {
            if (d) Log.v("ForceTubeVR", "GetConnectedDevice " + devicename + " -> " + c.deviceName);
            if (c.deviceName.equals(devicename)) {
                connectedThread = c;
                if (d) Log.v("ForceTubeVR", "found " + devicename + " -> " + c + " - " + connectedThread);
                break;
            }
        }
        return connectedThread;
    }

    /**
     * Works only for a device connected now, returning false otherwise. forced is set to true and
     * the name recorded before the switch; a number outside 2 to 7 returns false, as does a name
     * already in the list.
     */
    public Boolean AddToChannel(int Channel, String devicename) {
        ConnectedThread connectedThread = GetConnectedDevice(devicename);
        if (connectedThread == null) return false;
        forced = true;

        int n = forcedIndex(Channel);
        if (n >= 0) forcedChannels.get(n).add(devicename);

        switch (Channel) {
            // which list to add to based on Channel number
            case 2:
                return tryAddInChannel(connectedThread, rifleButt);
            case 3:
                return tryAddInChannel(connectedThread, rifleBolt);
            case 4:
                return tryAddInChannel(connectedThread, pistol1);
            case 5:
                return tryAddInChannel(connectedThread, pistol2);
            case 6:
                return tryAddInChannel(connectedThread, other);
            case 7:
                return tryAddInChannel(connectedThread, vest);
        }
        return false;
    }

    /**
     * Returns whether the connection was in that list; the name is dropped from the forced list
     * either way and forced is set to true even if the list ends up empty.
     */
    public Boolean RemoveFromChannel(int Channel, String devicename) {
        ConnectedThread connectedThread = GetConnectedDevice(devicename);
        if (connectedThread == null) return false;

        forced = true;
        int n = forcedIndex(Channel);
        if (n >= 0) forcedChannels.get(n).remove(devicename);

        switch (Channel) {
            case 2:
                return rifleButt.remove(connectedThread);
            case 3:
                return rifleBolt.remove(connectedThread);
            case 4:
                return pistol1.remove(connectedThread);
            case 5:
                return pistol2.remove(connectedThread);
            case 6:
                return other.remove(connectedThread);
            case 7:
                return vest.remove(connectedThread);
        }
        return false;
    }

    /**
     * Empties the channel lists but leaves forcedChannels as it is.
     */
    public void ClearAllChannel() {//just clear them all
        forced = false;
        for (int i = 0; i < IOThreads.length; i++)
            IOThreads[i].clear();
    }

    /**
     * Empties one channel and its forced name list, then sets forced to whether any channel still
     * holds a connection. A number outside 2 to 7 returns right after setting forced to true, with
     * nothing cleared.
     */
    public void ClearChannel(int Channel) {
        forced = true;
        int n = forcedIndex(Channel);
        if (n >= 0) forcedChannels.get(n).clear();

        switch (Channel) {
            case 2:
                rifleButt.clear();
                break;
            case 3:
                rifleBolt.clear();
                break;
            case 4:
                pistol1.clear();
                break;
            case 5:
                pistol2.clear();
                break;
            case 6:
                other.clear();
                break;
            case 7:
                vest.clear();
                break;
            default:
                return;
        }
        boolean empty = true;
        for (int i = 0; i < IOThreads.length; i++) if (!IOThreads[i].isEmpty()) empty = false;
        if (!empty) {
            if (d) Log.v("ForceTubeVR", "Forced Mode");
            forced = true;
        } else {
            if (d) Log.v("ForceTubeVR", "Not Forced Mode");
            forced = false;
        }
        return;
    }

    /**
     * Forced list n stands for IOThreads[n]; channel numbers 2 to 7 name the lists as sendToIO
     * does. Returns that list's index in IOThreads, or -1 for another number.
     */
    private int forcedIndex(int Channel) {
        // Example: left-handed, Channel 4 (pistol1) matches IOThreads[2] and returns 2; Channel 1
        // or 8 fails the loop condition at once and returns -1.
        List<ConnectedThread>[] byNumber = new List[]{rifleButt, rifleBolt, pistol1, pistol2, other, vest};
        for (int n = 0; Channel >= 2 && Channel - 2 < byNumber.length && n < IOThreads.length; n++)
            if (IOThreads[n] == byNumber[Channel - 2]) return n;
        return -1;
    }

    /**
     * Synchronized, so attempts on this instance run one at a time; ConnectThread's constructor
     * does the connecting, so this blocks until that attempt ends. Returns 0, or 1 to 5 by the
     * exception type caught.
     */
    public synchronized int connect(BluetoothDevice device) {
        int errorCode = 0;

        if (d) Log.d("ForceTubeVR", "[connect to: " + device.getAddress());
        try {
            // With m_bConWay1 true the work is done in the constructor, and the started thread's
            // run() has nothing to do.
            new ConnectThread(device).start();
        } catch (SecurityException securityException) {
            if (d) Log.e("ForceTubeVR", securityException.getMessage(), securityException);
            errorCode = 1;
        } catch (IllegalArgumentException iae) {
            if (d) Log.e("ForceTubeVR", iae.getMessage(), iae);
            errorCode = 2;
        } catch (NoSuchMethodException nsme) {
            if (d) Log.e("ForceTubeVR", nsme.getMessage(), nsme);
            errorCode = 3;
        } catch (IllegalAccessException iae) {
            if (d) Log.e("ForceTubeVR", iae.getMessage(), iae);
            errorCode = 4;
        } catch (InvocationTargetException ite) {
            if (d) Log.e("ForceTubeVR", ite.getMessage(), ite);
            errorCode = 5;
        }
        if (d) Log.d("ForceTubeVR", "]connectederror: " + errorCode);
        return errorCode;

    }

    /**
     * Runs on the polling thread. A paired device passing checkKey needs connecting when no
     * connection without the fail flag carries its name; in forced mode it must also appear in
     * some forced list. If at least one device needs connecting, every connection is dropped and
     * every paired device passing checkKey is connected again, forced or not.
     */
    private void tryConnection() {
        if (d) Log.v("ForceTubeVR", "------------------------------TryConnection() -------------------------------------");
        List<ConnectedThread> lc = new LinkedList<ConnectedThread>();
        List<BluetoothDevice> deviceToconnect = new LinkedList<BluetoothDevice>();

        //Check for all devices that are connected and failed----------------------
        //if they failed then skip them else put them in the list lc
        for (ConnectedThread c : ConnectedThread.all) {
            if ((c.fail == true)) {
                if (d) Log.v("ForceTubeVR", ">> failed device need to try to reconnect: " + c.deviceName);
                continue;
            }
            if (d) Log.v("ForceTubeVR", ">> device : " + c.deviceName + " IsConnected ");
            lc.add(c);
        }

        // Each paired device starts its check from "needs connecting" (d2c true).
        boolean connected = false;
        // pairedDevices is non-null here, since the polling loop calls this only when an adapter
        // exists.
        for (BluetoothDevice device : pairedDevices) {
            boolean d2c = true;
            String name = device.getName();
            if (checkKey(name)) {
                if (d) Log.v("ForceTubeVR", "Paired device : " + name);
                for (ConnectedThread c : lc) {
                    if (name.equals(c.deviceName)) {
                        if (d) Log.v("ForceTubeVR", "still connected device : " + name);
                        d2c = false;
                        break;
                    }
                }
                //--------------------check forced device  -----------------------------------------------------
                if (forced == true) {
                    if (d) Log.v("ForceTubeVR", "Forced Mode :");
                    int i = 2;
                    for (List<String> fc : forcedChannels) {
                        if (d) Log.v("ForceTubeVR", "Forced device Channel >>> " + i);
                        for (String device2 : fc) {
                            if (d) Log.v("ForceTubeVR", "Forced device(" + i + ") : " + device2);
                        }
                        i++;
                    }

                    // connected is reused as a found-in-forced-lists flag and cleared after use.
                    connected = false;
                    for (List<String> fc : forcedChannels) {
                        for (String device2 : fc) {
                            if (device2.equals(name)) {
                                connected = true;
                                break;
                            }
                        }
                        if (connected) break;

                    }
                    if (connected == false) {
                        if (d) Log.v("ForceTubeVR", "Device " + name + " isn't in the list of forced devices.");
                        continue;
                    } else if (d) Log.v("ForceTubeVR", "Device " + name + " is in the list of forced devices.");
                    connected = false;
                }
                //---------------------------------------------------------------------------------------------
                if (!d2c) {//if this device is in the list of connected one then --> continue
                    d2c = true;
                    continue;
                }
                deviceToconnect.add(device);
            }
        }

        // One missing device makes all live connections drop and reopen, not just the missing one.
        if (!deviceToconnect.isEmpty()) {//true is not empty
            //disconnect all connected devices
            if (d) Log.v("ForceTubeVR", "deviceToconnect.isEmpty() --> disconnect all !");
            DisconnectAll();
            if (d) Log.v("ForceTubeVR", "reconnect now ");
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                if (checkKey(name)) {
                    // The error code is not used here; a device that fails is found missing again
                    // on the next poll.
                    connect(device);
                }
            }
        }
    }

    // insert a connected device in the channels it is forced into,
    // or in the first empty channel when not forced

    public void insertInChannels(ConnectedThread mConnectedThread) {
        // In forced mode the device is added to each list whose forced names include it, at most
        // once per list; otherwise it takes the first empty list in IOThreads order, e.g.
        // right-handed pistol1, then pistol2, then rifleButt, and with all six occupied it is
        // placed nowhere.
        if (d) Log.v("ForceTubeVR", "Forced : " + forced);
        if (forced) {
            int channel = 0;
            for (List<String> fc : forcedChannels) {
                // Stops if forcedChannels has more lists than IOThreads.
                if (channel >= IOThreads.length) break;
                for (String device : fc) {
                    if (mConnectedThread.deviceName.equals(device)) {
                        if (d) Log.v("ForceTubeVR", mConnectedThread.deviceName + " forced in channel " + channel);
                        if (tryAddInChannel(mConnectedThread, IOThreads[channel]))
                            if (d) Log.v("ForceTubeVR", mConnectedThread.deviceName + " added in channel " + channel);
                        break;
                    }
                }
                channel++;
            }
        } else
            // not forced
            // let add to the first empty channel
            for (List<ConnectedThread> it : IOThreads) {
                if (it.isEmpty()) {
                    it.add(mConnectedThread);
                    break;
                }
            }
    }

    /**
     * Refuses a connection whose device name already appears in the list, even as a different
     * object; returns whether it was added.
     */
    private boolean tryAddInChannel(ConnectedThread c, List<ConnectedThread> lc) {

        for (ConnectedThread it : lc)
            if (it.deviceName.equals(c.deviceName))
                return false;

        lc.add(c);
        return true;
    }

    /**
     * Removes this exact object from all six lists; forcedChannels is left as it is.
     */
    public void removeFromChannels(ConnectedThread mConnectedThread) {
        // remove the device from all lists
        for (List<ConnectedThread> it : IOThreads)
            it.remove(mConnectedThread);
    }

    /**
     * Accepts names "ForceTubeVR <integer>" whose number n gives (n % key1) % key2 == 0. Example:
     * "ForceTubeVR 521" gives 521 % 48991 = 521 and 521 % 521 = 0, so it passes; "ForceTubeVR 12"
     * leaves 12 and fails. Null names, other prefixes and non-numeric suffixes return false.
     */
    private boolean checkKey(String deviceName) {
        if (deviceName != null && deviceName.startsWith("ForceTubeVR ")) {
            try {
                // 12 is the length of the prefix including its space.
                int number = Integer.parseInt(deviceName.substring(12));
                return (number % key1) % key2 == 0;
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs on a new thread so the caller never waits on Bluetooth writes.
     */
    public void sendKick(byte kick, int target) {
        Thread thread = new Thread(new KickThread(kick, target));
        thread.start();
    }

    private class KickThread implements Runnable {
        byte kick;
        int target;

        KickThread(byte k, int t) {
            this.kick = k;
            this.target = t;
        }

        public void run() {
            // The kick with the given power is followed by the same command with power 0, both in
            // one write.
            byte[] kickData = new byte[]{0x2a, (byte) 0xB0, 0x00, kick, 0x2a, (byte) 0xB0, 0x00, 0x00};
            sendToIO(kickData, target);
        }
    }

    /**
     * duration is in milliseconds; 0 leaves the rumble running until another command changes it.
     */
    public void sendRumble(byte rumble, int duration, int target) {
        Thread thread = new Thread(new RumbleThread(rumble, duration, target));
        thread.start();
    }

    class RumbleThread implements Runnable {
        byte rumble;
        int duration;
        int target;

        RumbleThread(byte r, int d, int t) {
            this.rumble = r;
            this.duration = d;
            this.target = t;
        }

        public void run() {
            byte[] rumbleData = new byte[]{0x2a, (byte) 0xB0, 0x01, rumble};
            sendToIO(rumbleData, target);
            // Example: rumble A with 500 ms takes count 1, rumble B with 300 ms starts 200 ms
            // later and takes count 2; A wakes, sees 2 and skips its reset, and B resets at 500
            // ms. A duration-0 rumble does not bump the count, so it does not hold back an earlier
            // reset.
            if (duration != 0) {
                int count = rumbleCount.incrementAndGet();

                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    if (d) Log.e("ForceTubeVR", "ThreadError : Thread Interrupted");
                }
                // only stop the rumble if no newer rumble was started meanwhile
                if (rumbleCount.get() == count)
                    sendToIO(resetRumble, target);
            }
        }
    }

    /**
     * Kick and rumble each get their own thread, so their order on the wire is not fixed; a zero
     * value skips that part.
     */
    public void sendShot(byte kick, byte rumble, int duration, int target) {
        if (kick != 0) sendKick(kick, target);
        if (rumble != 0) sendRumble(rumble, duration, target);
    }

    public void setActiveResearch(boolean enabled) {
        activeResearch = enabled;
    }

    /**
     * Returns -1 with no connections, otherwise the level of the first connection in
     * ConnectedThread.all only.
     */
    public byte getBatteryPercent() {
        if (ConnectedThread.all.size() == 0) {
            return -1;
        } else {
            return ConnectedThread.all.get(0).batteryPercent;
        }
    }

    /**
     * Target 0 writes to every connection, 1 to both rifle lists, 2 to 7 to one list each. Returns
     * 1 when nothing is connected or the target is unknown, otherwise 0 even if the chosen lists
     * are empty; each call also pauses reconnect scans.
     */
    private int sendToIO(byte[] value, int target) {
        if (ConnectedThread.all.size() == 0) return 1;
        canCheck = false;
        // Every call schedules its own task; the first one to fire sets canCheck back to true.
        minuter.schedule(new TimerTask() {
            @Override
            public void run() {
                canCheck = true;
            }
        }, 1000);

        switch (target) {
            case 0:
                for (ConnectedThread c : ConnectedThread.all)
                    c.write(value);
                break;
            case 1:
                for (ConnectedThread c : rifleButt)
                    c.write(value);
                for (ConnectedThread c : rifleBolt)
                    c.write(value);
                break;
            case 2:
                for (ConnectedThread c : rifleButt)
                    c.write(value);
                break;
            case 3:
                for (ConnectedThread c : rifleBolt)
                    c.write(value);
                break;
            case 4:
                for (ConnectedThread c : pistol1)
                    c.write(value);
                break;
            case 5:
                for (ConnectedThread c : pistol2)
                    c.write(value);
                break;
            case 6:
                for (ConnectedThread c : other)
                    c.write(value);
                break;
            case 7:
                for (ConnectedThread c : vest)
                    c.write(value);
                break;
            default:
                return 1;
        }
        return 0;
    }

    /**
     * Only raises the flag; the polling thread sees it after its current sleep of up to five
     * seconds, then resets and cancels the connections.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Maps a time in seconds to kick power: 30 ms or less gives 0, 130 ms or more or a negative
     * time gives 255 (byte 0xFF), and in between power rises by 2.56 per ms. Example: 0.1 s is 100
     * ms, (100 - 30) * 2.56 = 179.2, truncated to 179 (byte 0xB3).
     */
    public byte tempoToKickPower(float time) {
        float millis = time * 1000;
        if (millis >= 130 || time < 0) {
            return (byte) 255;
        } else if (millis <= 30) {
            return 0;
        }
        return (byte) ((millis - 30) * 2.56F);
    }


    /**
     * Opens an RFCOMM socket to one device and hands it to ConnectedThread.addThread. m_bConWay1
     * chooses between connecting inside the constructor (true, its initial value) and creating an
     * insecure socket that run() connects after a 300 ms pause (false).
     */
    class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private boolean m_bConWay1 = true;

        public ConnectThread(BluetoothDevice device) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            BluetoothSocket tmp = null;
            mmDevice = device;
            // Get a BluetoothSocket to connect with the given BluetoothDevice
            String deviceName = device.getName();

            if (d) Log.i("ForceTubeVR", "calling device.createRfcommSocket  ...");
            if (m_bConWay1) {
                try {

                    // Discovery is cancelled before connecting; connect() blocks this thread until
                    // it succeeds or throws.
                    mBluetoothAdapter.cancelDiscovery();
                    tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
                    tmp.connect();
                    ConnectedThread.addThread(tmp, deviceName);
                } catch (IOException e) {
                    if (d) Log.e("BluetoothError", "Socket's create() method failed", e);
                    // fall back to the hidden createRfcommSocket(int) on channel 1
                    try {
                        // If the UUID-based connect throws, its socket is closed and a second one
                        // is built through the reflective createRfcommSocket(int) on channel 1,
                        // with a 500 ms pause before connecting. A failure there is only logged,
                        // and that socket is closed too.
                        tmp.close();
                        Method m = tmp.getRemoteDevice().getClass().getMethod("createRfcommSocket", int.class);
                        Object[] params = {1};
                        tmp = (BluetoothSocket) m.invoke(tmp.getRemoteDevice(), params);
                        Thread.sleep(500);
                        tmp.connect();
                        ConnectedThread.addThread(tmp, deviceName);
                    } catch (Exception e1) {
                        if (d) Log.e("BT", "Fallback failed. Canceling.", e1);
                        try {
                            tmp.close();
                        } catch (Exception e2) {
                            if (d) Log.e("ForceTubeVR", "close() of fallback socket failed", e2);
                        }
                    }
                }
            } else {
                try {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                    if (d) Log.i("ForceTubeVR", "setting socket to result of createRfcommSocket");
                } catch (Exception e) {
                    if (d) Log.e("ForceTubeVR", e.getMessage(), e);
                }

            }
            mmSocket = tmp;
        }

        /**
         * Does work only when m_bConWay1 is false; then it connects mmSocket and passes it to
         * ConnectedThread.addThread.
         */
        public void run() {
            if (!m_bConWay1) {
                if (d) Log.i("ForceTubeVR", "BEGIN mConnectThread");
                setName("ConnectThread");
                // Cancel discovery because it will slow down the connection
                if (d) Log.v("ForceTubeVR", "cancelDiscovery ...");
                mBluetoothAdapter.cancelDiscovery();
                if (d) Log.v("ForceTubeVR", "cancelDiscovery ... done");
                // Make a connection to the BluetoothSocket
                try {
                    Thread.sleep(300);
                    if (d) Log.v("ForceTubeVR", "connect ...");
                    mmSocket.connect();

                    if (d) Log.v("ForceTubeVR", "done " + mmSocket.toString());
                } catch (Exception e) {
                    if (d) Log.e("ForceTubeVR", "*****" + e.getMessage(), e);
                    try {
                        if (d) Log.e("ForceTubeVR", "*****mmSocket.close(); " + mmSocket.toString());
                        mmSocket.close();
                    } catch (IOException e2) {
                        if (d) Log.e("ForceTubeVR", "unable to close() socket during connection failure", e2);
                    }
                    if (d) Log.e("ForceTubeVR", "return");
                }

                String dn = mmDevice.getName();
                if (d) Log.v("ForceTubeVR", "add to thread " + dn);
                ConnectedThread.addThread(mmSocket, dn);
                if (d) Log.v("ForceTubeVR", dn + " connected.");

            }
        }

        // Closes the client socket and causes the thread to finish
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                if (d) Log.e("ForceTubeVR", "close() of connect socket failed", e);
            }
        }
    }
}
