/*
 * Runs a background Android service that fetches a list of target beacons for an app key, scans
 * Bluetooth LE advertisements for them, reports each detection to the client through a
 * ResultReceiver, and uploads detection logs and beacon battery levels to a server. onStartCommand
 * stores the server address, key and timing extras, posts the list request and starts the periodic
 * log timer. The list handler then builds target_beacon_list and starts the repeating scan cycle
 * in ScanCheckTask. The scan callback turns each advertisement into a "major-minor" key and
 * records matches in the parallel logged_* lists that LogUpdateTask drains. Battery levels come
 * from scan-record bytes, from a GATT read, or from a separate BeaconScanner pass. Much of the
 * shared state sits in static fields used by the main-thread handlers, the scan callback, Timer
 * threads and short-lived upload threads.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import app.beacon.BeaconCallback;
import app.beacon.BeaconDecryptor;
import app.beacon.BeaconDevice;
import app.beacon.BeaconScanner;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;

/**
 * Started service whose results reach the caller only through the ResultReceiver passed in the
 * start intent, using numeric codes: 201–205 for errors, 300 for a detection and 301–303 for scan
 * state changes.
 */
public class BeaconContentService extends Service {

    private static final String TAG = "BeaconContentService";

// Service Data
    static ApiRequester apiRequester;

    /**
     * Version and release strings sent with the beacon-list request and with every detection log
     * entry.
     */
    private String sdk_version = "V2.5";
    private String sdk_release_time = "201609221200";

    /**
     * Filled from Build.SERIAL in onCreate and sent as device_id in each detection log.
     */
    private String device_id = "";
    /**
     * Optional account from the start intent; a null value is replaced by an empty string before
     * it goes into log requests.
     */
    public String device_account = "";

    /**
     * Last parsed beacon-list response; its result field must be "1" for the list to be used.
     */
    Beacon_list beaconList;

// BLE Scanner Data
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Receiver taken from the start intent; every handler, timer task and upload thread reports
     * through it, so it must be set before scanning begins.
     */
    static ResultReceiver resultReceiver;

    /**
     * Scanner for the separate battery-reporting pass; created when the list arrives and replaced
     * by LincStartTask on each pass.
     */
    private BeaconScanner mLincBeaconManager;
    private BluetoothAdapter LincBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    static String currentManufacturer = "";
    static double batteryPower = 0;
    static String powerString = "";

    static String BeaconName;
    static String macAddress;
    /**
     * String copies of the most recent advertisement's RSSI and TX power, read back when the
     * decrypt success callback reports a detection.
     */
    static String bRssi = "";
    static String tx_power = "";
    String selectedBeacon;

    /**
     * Lowercase hex slices of the current scan record, filled by getScanRecordPart and matched in
     * getManufacturerAndPower.
     */
    String uuidHex = "";
    String nameHex = "";
    String majorHex = "";
    String idHex = "";

// Target Beacon Data
    private String UUID_for_decode = "";
    static String api_server;
    static String app_key = "";
    static String server_ip = "";
    /**
     * Original uuid strings from the server, in list order, compared with the "major-minor" keys
     * built from scans; index i here matches appBeacons index i, which is how a detection finds
     * the beacon JSON to send.
     */
    static ArrayList<String> target_beacon_list = new ArrayList<String>();
    /**
     * Keys whose battery level the server accepted; cleared when a new list arrives and used to
     * skip further battery uploads for that beacon.
     */
    static ArrayList<String> updated_beacons = new ArrayList<String>();
    /**
     * Server beacons, rewritten in place by the list handler and serialized to JSON for each
     * detection message.
     */
    List<AppBeacon> appBeacons = new ArrayList<>();

// Beacon Detect Logging Data
    static ArrayList<String> logged_beacons = new ArrayList<String>();
    /**
     * Parallel to logged_beacons: entry i holds the last detection time and distance of key i, so
     * all three lists must be added to, set and cleared together.
     */
    static ArrayList<Date> logged_time = new ArrayList<Date>();
    static ArrayList<Double> logged_distance = new ArrayList<Double>();
    DateFormat df;

// ONYX Status Check Variables
    static boolean onyxUpdated = false;
    /**
     * Entries are removed when the battery characteristic read completes, so an address still in
     * the map means a connection is pending and no second connect is started.
     */
    static ConcurrentHashMap<String, String[]> onyx_connections = new ConcurrentHashMap<String, String[]>(); // address -> major, minor of an open connection

// L.INC Status Check Variables
    static boolean lincUpdated = false;

// Scan Variables
    ArrayList beacon_list = new ArrayList();
    static boolean updating = false;

    /**
     * Scan window in milliseconds from the start intent, raised to at least 5000; ScanCheckTask
     * derives every delay from it.
     */
    int scanTimeInterval = 0;
    byte[] beaconScanRecord;
    boolean use_interval = true;
    /**
     * Index of the last detected key in target_beacon_list, used to pick the matching appBeacons
     * entry.
     */
    static int current_index = 0;
    /**
     * Identity of the beacon whose battery is being read; the GATT path copies major and minor
     * into onyx_connections because these fields change with later advertisements.
     */
    static String targetMacA;
    static String targetMajor;
    static String targetMinor;
    /**
     * One Timer per role; each is cancelled and replaced rather than reused, since a cancelled
     * Timer accepts no new tasks.
     */
    private static Timer scanCheckTimer;
    private static Timer lincStartTimer;
    private static Timer lincStopTimer;
    private static Timer innerCheckTimer;

// Timer Task Variables
    private static Timer detectLogTimer;
    /**
     * Used as both the first delay and the period of LogUpdateTask; defaults to 180000.
     */
    static int logUpdateTimer = 0;                                  // in millisecond
    /**
     * Keys waiting for a battery reading from the BeaconScanner pass; ScanCheckTask starts that
     * pass while some of them are missing from updated_beacons.
     */
    static ArrayList<String> unupdated_linc_list = new ArrayList<String>();

// API Request Variables
    private Handler appKeyBeaconListHandler = new Handler() {
        // Runs on the main looper with the beacon-list response: what 0 means the request failed
        // and is reported as 203, and what 1 carries the body under "responseBody".
        public void handleMessage(Message msg) {

            boolean gotData = false;
            String responseBody;

            if (msg.what == 0) {
                Log.e(TAG, "Http error");
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "get beacon list http request error.");
                resultReceiver.send(203, bundle);
            }

            if (msg.what == 1) {
                responseBody = msg.getData().getString("responseBody");

                // Any parse failure, including a missing result_content, leaves gotData false, and
                // the response is dropped without a message to the client.
                try {
                    Gson gson = new Gson();
                    beaconList = gson.fromJson(responseBody, Beacon_list.class);
                    appBeacons = beaconList.getResult_content().getListBeacons();
                    gotData = true;
                } catch (Exception e) {
                    gotData = false;
                }

                if (gotData) {
                    if (beaconList.getResult().equals("1")) {

                        // Rebuilds the target list so that index i of target_beacon_list and of
                        // appBeacons refer to the same beacon.
                        target_beacon_list.clear();
                        for (int i = 0; i < appBeacons.size(); i++) {

                            String uuid = appBeacons.get(i).getUuid();
                            // The original uuid is stored before it is rewritten below, so scans
                            // match against the server's key while clients receive the rewritten
                            // one.
                            target_beacon_list.add(uuid);
                            // Worked example: major 100 and beacon ID "42" become major 789, minor
                            // 42 and uuid "789-42".
                            Integer newMajor = appBeacons.get(i).getMajor() + 689;

                            appBeacons.get(i).setMajor(newMajor);
                            Integer newMinor = Integer.valueOf(appBeacons.get(i).getBeaconID());
                            appBeacons.get(i).setMinor(newMinor);
                            String newUuid = newMajor + "-" + appBeacons.get(i).getBeaconID();
                            appBeacons.get(i).setUuid(newUuid);
                            Log.e(TAG, newUuid);
                        }

                        // Detections and battery state tied to an earlier list are dropped, so
                        // they are neither logged nor skipped against the new one.
                        updated_beacons.clear();
                        logged_beacons.clear();
                        logged_time.clear();
                        logged_distance.clear();

                        // With intervals, ScanCheckTask alternates scan and pause windows; without
                        // them, scanning stays on until onDestroy.
                        if (use_interval) {

                            // Cancels any previous cycle so a second list response does not start
                            // a parallel scan loop.
                            if (scanCheckTimer != null) {
                                scanCheckTimer.cancel();
                            }
                            scanCheckTimer = new Timer();
                            scanCheckTimer.schedule(new ScanCheckTask(), 0);
                            Log.e(TAG, "scan Timer start: " + scanTimeInterval / 1000 + " seconds");

                        } else {
                            if (bluetoothAdapter != null) {
                                bluetoothAdapter.startLeScan(GetScanRecordCallback);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("Msg", "Scanning Beacon without interval.");
                            resultReceiver.send(303, bundle);
                        }

                        mLincBeaconManager = new BeaconScanner(bluetoothAdapter);
                    } else {
                        Log.e(TAG, "Error:" + beaconList.getError_msg());
                    }
                }
            }
        }
    };

    /**
     * Handles each detection-log post: what 0 is reported as 204, and a body of "1" counts as
     * accepted; any other body is only logged.
     */
    private Handler logUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {

            String responseBody;

            if (msg.what == 0) {
                Log.e(TAG, "Http error");
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "beacon detect log update http request error.");
                resultReceiver.send(204, bundle);
            }

            if (msg.what == 1) {
                responseBody = msg.getData().getString("responseBody");

                if (responseBody.equals("1")) {
                    Log.e(TAG, "detect log updated:" + responseBody);

                } else {
                    Log.e(TAG, "detect log updated failed:" + responseBody);
                }
            }
        }
    };

    /**
     * Drains the logged_* lists on the log timer's thread, posting one log request per detected
     * key with its last time and distance.
     */
    private class LogUpdateTask extends TimerTask {
        @Override
        public void run() {

            String detect_time;

            // The size is taken once, so entries the scan callback appends during the loop are
            // kept for the next run.
            int beaconsNum = logged_beacons.size();

            if (beaconsNum == 0) {
                Log.e(TAG, "No beacon detected, skip logging.");

            } else {

                for (int i = 0; i < beaconsNum; i++) {
                    String b = logged_beacons.get(i);
                    Date t = logged_time.get(i);
                    detect_time = df.format(t);
                    Double distance = logged_distance.get(i);

                    logUpdate(b, detect_time, distance);
                }

                // Removing only the first beaconsNum items keeps that later tail; clearing the
                // whole list would lose it.
                logged_beacons.subList(0, beaconsNum).clear();
                logged_time.subList(0, beaconsNum).clear();
                logged_distance.subList(0, beaconsNum).clear();
            }
        }
    }

// BLE Scan Listener
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback GetScanRecordCallback = new BluetoothAdapter.LeScanCallback() {
        // Parses each advertisement by fixed offsets: bytes 9–24 hold the UUID, 25–26 the major,
        // 27–28 the minor and 29 the TX power, with the high byte first.
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

            String majorString = "";
            String minorString = "";

            // Records shorter than 30 bytes cannot hold byte 29, so they are ignored.
            if (scanRecord == null || scanRecord.length < 30) {
                return;
            }

            // Example: bytes 0x01 0x2C give 1*256+44 = 300.
            int rawMajor = ((scanRecord[25] & 0xFF) * 256) + (scanRecord[26] & 0xFF);
            int rawMinor = ((scanRecord[27] & 0xFF) * 256) + (scanRecord[28] & 0xFF);

            majorString = String.valueOf(rawMajor);
            minorString = String.valueOf(rawMinor);

            String szUUIDKey = "";
            szUUIDKey = majorString + "-" + minorString;

            // getName can return null; the name check below tests for that first.
            BeaconName = bluetoothDevice.getName();
            macAddress = bluetoothDevice.getAddress();

            byte txPower = scanRecord[29];

            bRssi = String.valueOf(rssi);
            tx_power = String.valueOf(txPower);
            Double BeaconDistance = getDistance(rssi, txPower);

            byte[] uuid_byte = new byte[16];
            System.arraycopy(scanRecord, 9, uuid_byte, 0, 16);

            // Upper-case hex of the 16 UUID bytes; the dashed lowercase form splits it 8-4-4-4-12
            // for the comparison and for the decryptor.
            String hexString = bytesToHex(uuid_byte);

            String dashedUuid = hexString.substring(0, 8).toLowerCase() + "-" + hexString.substring(8, 12).toLowerCase() + "-" + hexString.substring(12, 16).toLowerCase() + "-" + hexString.substring(16, 20).toLowerCase() + "-" + hexString.substring(20, 32).toLowerCase();


            // For the two names checked, major and minor are XOR-masked with a key chosen by where
            // the UUID hex sits in ApiRequester.secretRounds, or in secretRounds2 when it is
            // absent from the first.
            if (BeaconName != null && (BeaconName.equals("WBeacon") || BeaconName.equals("HERE_Beacon"))) {

                int index = ApiRequester.secretRounds.indexOf(hexString);

                if (index == -1) {
                    index = ApiRequester.secretRounds2.indexOf(hexString);
                }

                // The index is repeated in both bytes: index 3 gives 3*256+3 = 771, so each byte
                // of major and minor is XORed with 3.
                int encryptKey = index * 256 + index;
                int decrypt_minor = rawMinor ^ encryptKey;
                int decrypt_major = (rawMajor ^ encryptKey);
                majorString = String.valueOf(decrypt_major);
                minorString = String.valueOf(decrypt_minor);
                szUUIDKey = majorString + "-" + minorString;
            }

            // Beacons with this fixed UUID are handled apart: their key may need BeaconDecryptor,
            // and they are excluded from scan-record battery parsing further down.
            int cmp = dashedUuid.compareTo("f4a6628e-647b-4794-8f12-3d24686081a8");

            if (cmp == 0) {
                // When the raw key is not a target, BeaconDecryptor maps it asynchronously; a
                // decoded key that is a target is logged, queued for a battery pass and reported
                // as 300, mirroring the direct path below.
                if (!target_beacon_list.contains(szUUIDKey)) {
                    BeaconDecryptor decrypter = new BeaconDecryptor(BeaconContentService.this);
                    decrypter.decrypt(dashedUuid, rawMajor, rawMinor, new BeaconDecryptor.DecryptListener() {
                        @Override
                        public void onSuccess(int major, int minor) {
                            String uuid = major + "-" + minor;
                            if (target_beacon_list.contains(uuid)) {
                                if (!logged_beacons.contains(uuid)) {
                                    logged_beacons.add(uuid);
                                    logged_time.add(new Date());
                                    logged_distance.add(BeaconDistance);

                                } else {
                                    int idx = logged_beacons.indexOf(uuid);
                                    logged_time.set(idx, new Date());
                                    logged_distance.set(idx, BeaconDistance);
                                }

                                // Queued for the BeaconScanner pass only once, and only until its
                                // battery has been accepted.
                                if (!updated_beacons.contains(uuid) && !unupdated_linc_list.contains(uuid)) {
                                    unupdated_linc_list.add(uuid);
                                }

                                // Sending beacon detect msg
                                current_index = target_beacon_list.indexOf(uuid);
                                // appBeacons shares indexes with target_beacon_list, so
                                // current_index selects the same beacon's rewritten record.
                                Gson gson = new Gson();
                                String beaconJson = gson.toJson(appBeacons.get(current_index));

                                Bundle bun = new Bundle();
                                bun.putString("beaconJson", beaconJson);
                                bun.putInt("rssi", Integer.valueOf(bRssi));
                                bun.putInt("tx_power", Integer.valueOf(tx_power));
                                bun.putDouble("distance", BeaconDistance);
                                resultReceiver.send(300, bun);
                            }
                        }
                    });
                } else {
                    // A raw key that already matches is only queued here; the shared block below
                    // does the logging and reporting.
                    if (!updated_beacons.contains(szUUIDKey) && !unupdated_linc_list.contains(szUUIDKey)) {
                        unupdated_linc_list.add(szUUIDKey);
                    }
                }
            }

            // Logs the key with its latest time and distance, keeping one entry per key in the
            // parallel lists, then sends the beacon's JSON, RSSI, TX power and distance as code
            // 300.
            if (target_beacon_list.contains(szUUIDKey)) {

                if (!logged_beacons.contains(szUUIDKey)) {
                    logged_beacons.add(szUUIDKey);
                    logged_time.add(new Date());
                    logged_distance.add(BeaconDistance);

                } else {
                    int idx = logged_beacons.indexOf(szUUIDKey);
                    logged_time.set(idx, new Date());
                    logged_distance.set(idx, BeaconDistance);
                }

                // Sending beacon detect msg
                current_index = target_beacon_list.indexOf(szUUIDKey);
                Gson gson = new Gson();
                String beaconJson = gson.toJson(appBeacons.get(current_index));

                Bundle bun = new Bundle();
                bun.putString("beaconJson", beaconJson);
                bun.putInt("rssi", rssi);
                bun.putInt("tx_power", txPower);
                bun.putDouble("distance", BeaconDistance);

                resultReceiver.send(300, bun);

                // Battery is read from the scan record or over GATT only for keys not yet accepted
                // and not carrying the fixed UUID; fixed-UUID keys go through the BeaconScanner
                // pass instead.
                if (!updated_beacons.contains(szUUIDKey) && cmp != 0) {
                    targetMajor = majorString;
                    targetMinor = minorString;
                    lincUpdated = false;
                    targetMacA = bluetoothDevice.getAddress();

                    // getScanRecordPart must run first because getManufacturerAndPower matches on
                    // the hex slices it fills.
                    beaconScanRecord = scanRecord;
                    getScanRecordPart(scanRecord);
                    getManufacturerAndPower(BeaconContentService.this, scanRecord, BeaconName, bluetoothDevice);
                }
            }

        }
    };

// Manual Function
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two upper-case digits, high nibble first: 0xAB gives "AB", and the result
     * is twice the input length.
     */
    private static String bytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns negative bytes into 0–255 before the nibbles are taken.
            int v = bytes[j] & 0xFF;

            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Example: txPower -59 and rssi -79 give 10^((-59+79)/20) = 10^1 = 10, while equal values give
     * 1.
     */
    private double getDistance(int rssi, int txPower) {
                /*
                * RSSI = TxPower - 10 * n * lg(d)
                * n = 2 (in free space)
                *
                * d = 10 ^ ((TxPower - RSSI) / (10 * n))
                */
        return Math.pow(10d, (txPower - rssi) / 20.0);
    }

    /**
     * Sets currentManufacturer and batteryPower from the scan record and device name, then posts
     * the level with updateBatteryInfo for targetMajor and targetMinor; for the name that uses
     * GATT, the level is posted later by mGattCallback instead.
     */
    private void getManufacturerAndPower(Context context, byte[] scanRecord, String deviceName, BluetoothDevice device) {

        // Reset so a record with no recognised layout reports 0 rather than the previous beacon's
        // value.
        batteryPower = 0; //INIT battery power
        currentManufacturer = "";

        try {
            // A null name makes this String switch throw; the catch logs it and the byte-pattern
            // checks below still run. Short records read past their end are handled the same way.
            switch (deviceName) {
                case "OnyxBeacon":
                    currentManufacturer = "潤鉅 OnyxBeacon";
                    // Only one pending connection is kept per address; the target's major and
                    // minor are stored with it because the static GATT callback runs after these
                    // fields have moved on.
                    if (!onyx_connections.containsKey(device.getAddress())) {
                        onyx_connections.put(device.getAddress(), new String[]{targetMajor, targetMinor});
                        onyxUpdated = false;
                        // autoConnect is true, so the system connects when the device becomes
                        // available; results arrive in mGattCallback.
                        device.connectGatt(context, true, mGattCallback);
                    }
                    break;
                case "+Beacon":
                    batteryPower = scanRecord[32] & 0xFF;
                    currentManufacturer = "+Beacon";
                    break;
                case "WBeacon": // 詠燦
                    batteryPower = scanRecord[43] & 0xFF;
                    currentManufacturer = "詠燦 WBeacon";
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        // These checks run after the switch and overwrite its result when a byte pattern matches;
        // later matches win over earlier ones.
        if (uuidHex.equals("00112233445566778899aabbccddeeff")) {
            // 太和光
            batteryPower = (int) ((scanRecord[28] & 0xFF) / 10.0 / 3.1 * 100);
            currentManufacturer = "太和光";
        }

        // Length checks guard the reads at index 47 and 35; the other patterns read index 28,
        // which the 30-byte minimum in onLeScan covers.
        if (nameHex.equals("0c09484552455f426561636f6e") && scanRecord.length > 47) {
            // 歐德堡
            batteryPower = scanRecord[47] & 0xFF;
            currentManufacturer = "歐德堡";
        }

        if (majorHex.equals("ffff00")) {
            // RUE
            batteryPower = scanRecord[28] & 0xFF;
            currentManufacturer = "rue";
        }

        if (idHex.equals("7154") && scanRecord.length > 35) {
            // 依德
            batteryPower = scanRecord[35] & 0xFF;
            currentManufacturer = "依德";

            updateBatteryInfo(targetMajor, targetMinor, String.valueOf(batteryPower));
        }

        // Every named device except the GATT one posts here, including a level of 0 when nothing
        // matched.
        if (deviceName != null && !deviceName.equals("OnyxBeacon")) {
            updateBatteryInfo(targetMajor, targetMinor, String.valueOf(batteryPower));
        }
    }

    /**
     * Fills lowercase two-digit hex strings from fixed index ranges: uuidHex from 9–24, majorHex
     * from 25–27, nameHex from 30–42 and idHex from 32–33. Loops stop at the record length, so
     * short records give shorter strings that cannot match their patterns.
     */
    private void getScanRecordPart(byte[] scanRecord) {
        uuidHex = "";
        nameHex = "";
        majorHex = "";
        idHex = "";

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 8 && i < 25) {
                // %02x on a byte prints its two's-complement bits, so -1 gives "ff" rather than a
                // minus sign.
                uuidHex += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 29 && i < 43) {
                nameHex += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 31 && i < 34) {
                idHex += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 24 && i < 28) {
                majorHex += String.format("%02x", scanRecord[i]);
            }
        }
    }

    /**
     * Service and characteristic read by the GATT battery path; the characteristic is compared by
     * its UUID string.
     */
    static final UUID ONYX_BEACON_SERVICE = UUID.fromString("2aaceb00-c5a5-44fd-0000-3fd42d703a4f");
    static final UUID BATTERY_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0400-3fd42d703a4f");

    // ONYX Beacon Power Service
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Discovery is requested on any state change; the read chain continues only when
        // onServicesDiscovered reports success.
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // 链接状态发生了变化（一般状态就是连接和断开）
            bluetoothGatt.discoverServices(); //连接状态变化时，调用此方法搜索服务
        }

        // Removes the address first, so a later advertisement can open a new connection whatever
        // the read status.
        @Override
        // 成功调用readCharacteristic()后回调
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String[] onyxTarget = onyx_connections.remove(gatt.getDevice().getAddress());
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (characteristic.getUuid().toString().equals(BATTERY_CHARACTERISTIC.toString())) {
                    if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) != null) {
                        int mV = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                        // Clamped to 273–409 and scaled to 0–100: for example, 341 gives
                        // (68*100)/136 = 50.
                        if (mV > 409) {
                            mV = 409;
                        }
                        if (mV < 273) {
                            mV = 273;
                        }

                        batteryPower = (int) Math.ceil(((mV - 273) * 100) / 136.0);

                        // onyxUpdated lets only one reading be posted until
                        // getManufacturerAndPower opens the next connection and resets it.
                        if (!onyxUpdated) {
                            onyxUpdated = true;
                            updateBatteryInfo(onyxTarget[0], onyxTarget[1], String.valueOf(batteryPower));
                        }
                    }
                }

            }
            // Closed in every case so the connection is released.
            gatt.close();
        }

        // Enables notifications, then reads the battery characteristic; the value comes back
        // through onCharacteristicRead.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(ONYX_BEACON_SERVICE);
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BATTERY_CHARACTERISTIC);

                //启用battery数据特征值变化通知
                gatt.setCharacteristicNotification(characteristic, true);

                //在读取battery特征值后触发onCharacteristicRead()
                gatt.readCharacteristic(characteristic);
            }
        }
    };

    /**
     * Receives beacons found by the BeaconScanner pass and posts each reported battery level on
     * its own thread, skipping keys already accepted.
     */
    private BeaconCallback mLincBeaconCallback = new BeaconCallback() {
        @Override
        public void onDiscoveryBeacon(final BeaconDevice beacon) {
            super.onDiscoveryBeacon(beacon);

            final String key = beacon.getMajor() + "-" + beacon.getMinor();
            final int lincMajor = beacon.getMajor();
            final int lincMinor = beacon.getMinor();
            final int battery = beacon.getBatteryLevel();

            if (!updated_beacons.contains(key)) {
                // The network call runs off the main thread, which Android requires for HTTP.
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                String url = "http://" + server_ip + "/wifi/beacon_update_power?major=" + lincMajor + "&minor=" + lincMinor + "&battery=" + battery;
                                try {

                                    HttpRequest r = HttpRequest.get(url);

                                    String msg = "";

                                    // HttpRequest.ok() is true only for status 200; on success the
                                    // key is marked so this beacon is not posted again, and
                                    // ScanCheckTask counts it as updated.
                                    if (r.ok()) {
                                        String k = lincMajor + "-" + lincMinor;
                                        updated_beacons.add(k);
                                        msg = "power update success: " + r.body();
                                    } else {
                                        msg = "power update error: " + r.body();

                                        Bundle bundle = new Bundle();
                                        bundle.putString("Msg", "update beacon power http request error:\n" + r.body());
                                        resultReceiver.send(205, bundle);
                                    }

                                    Log.e(TAG, msg);

                                } catch (HttpRequest.HttpRequestException ex) {
                                    Log.e(TAG, "http exception: " + ex);
                                }
                            }
                        }
                ).start();
            }
        }
    };

    /**
     * Ends a scan window: stops the LE scan, reports 302 and cancels innerCheckTimer, the one-shot
     * timer this task runs on.
     */
    private class StopScanTask extends TimerTask {
        @Override
        public void run() {
            Log.e(TAG, "stopping");

            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(GetScanRecordCallback);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Msg", "Stop Scanning Beacon.");
            resultReceiver.send(302, bundle);

            if (innerCheckTimer != null) {
                innerCheckTimer.cancel();
            }
        }
    }

    /**
     * Ends the BeaconScanner pass and cancels its own one-shot timer so the timer thread ends.
     */
    private class LincStopTask extends TimerTask {
        @Override
        public void run() {
            if (mLincBeaconManager != null) {
                mLincBeaconManager.stopScanLinBeacon();
            }
            lincStopTimer.cancel();
        }
    }

    /**
     * Starts a fresh BeaconScanner on the manager's adapter for the battery pass, one second after
     * the LE scan window closes.
     */
    private class LincStartTask extends TimerTask {
        @Override
        public void run() {
            LincBluetoothAdapter = mBluetoothManager.getAdapter();
            mLincBeaconManager = new BeaconScanner(LincBluetoothAdapter);
            mLincBeaconManager.startScanLinBeacon(BeaconContentService.this, mLincBeaconCallback);
            lincStartTimer.cancel();
        }
    }

    /**
     * One step of the scan cycle: starts LE scanning, reports 301, schedules the stop and the next
     * step, and may insert a BeaconScanner pass in between.
     */
    private class ScanCheckTask extends TimerTask {

        @Override
        public void run() {
            Log.e(TAG, "starting");
            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(GetScanRecordCallback);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Msg", "Scanning Beacon.");
            resultReceiver.send(301, bundle);

            // uuid_exist stays true unless both lists are non-empty and some queued key is missing
            // from updated_beacons; only then is the battery pass scheduled.
            boolean uuid_exist = true;

            if (!unupdated_linc_list.isEmpty() && !updated_beacons.isEmpty()) {
                for (String uuid : unupdated_linc_list) {
                    if (!updated_beacons.contains(uuid)) {
                        uuid_exist = false;
                        break;
                    }
                }
            }

            if (uuid_exist || unupdated_linc_list.isEmpty()) {
                Log.e(TAG, "scheduled to stop");

                // Example with scanTimeInterval 5000: scan from 0 to 5000 ms, pause, then the next
                // step at 10000 ms.
                innerCheckTimer = new Timer();
                innerCheckTimer.schedule(new StopScanTask(), scanTimeInterval);
                // The current timer is cancelled and replaced because a cancelled Timer cannot
                // take new tasks.
                scanCheckTimer.cancel();
                scanCheckTimer = new Timer();
                scanCheckTimer.schedule(new ScanCheckTask(), scanTimeInterval * 2);

            } else {

                Random r = new Random();
                int Low = 5;
                int High = 8;
                // nextInt(3) + 5 gives 5, 6 or 7 seconds.
                int delay_wait = r.nextInt(High - Low) + Low;
                // Example with 5000 and 6: LE scan from 0 to 5000 ms, BeaconScanner from 6000 to
                // 11000 ms, and the next step at 5000+11000+1000 = 17000 ms.
                int delay_time = scanTimeInterval + delay_wait * 1000;

                Log.e(TAG, "linc scan for: " + delay_wait);

                innerCheckTimer = new Timer();
                innerCheckTimer.schedule(new StopScanTask(), scanTimeInterval);

                lincStartTimer = new Timer();
                lincStartTimer.schedule(new LincStartTask(), scanTimeInterval + 1000);

                lincStopTimer = new Timer();
                lincStopTimer.schedule(new LincStopTask(), delay_time);

                scanCheckTimer.cancel();
                scanCheckTimer = new Timer();
                scanCheckTimer.schedule(new ScanCheckTask(), scanTimeInterval + delay_time + 1000);
            }
        }
    }
    /**
     * Posts one detection entry asynchronously; keys and values are parallel arrays, so their
     * order must match, and the reply goes to logUpdateHandler.
     */
    private void logUpdate(String uuid, String detect_time, Double distance) {

        String url = api_server + "beacons/beacon_detect_log";

        String[] keys = {"appkey", "beacon_uuid", "device", "detect_time", "distance", "device_id", "device_account", "sdk_version", "sdk_release_time"};
        String[] values = {app_key, uuid, "android", detect_time, String.valueOf(distance), device_id, device_account, sdk_version, sdk_release_time};

        String json = apiRequester.toJsonArgs(keys, values);
        apiRequester.postJsonAsync(url, json, logUpdateHandler);

    }

    /**
     * Posts a battery level for a major and minor as query parameters on a new thread. On status
     * 200 the key "major-minor" joins updated_beacons, which stops further scan-record posts for
     * it and counts it as done in ScanCheckTask; otherwise code 205 is sent with the body.
     */
    public static void updateBatteryInfo(final String major, final String minor, final String power) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        String url = "http://" + server_ip + "/wifi/beacon_update_power?major=" + major + "&minor=" + minor + "&battery=" + power + "&key=" + app_key;

                        try {

                            HttpRequest r = HttpRequest.get(url);

                            String msg = "";

                            if (r.ok()) {
                                String uuid = major + "-" + minor;
                                updated_beacons.add(uuid);

                                msg = "power update success: " + r.body();
                            } else {
                                msg = "power update error: " + r.body();

                                Bundle bundle = new Bundle();
                                bundle.putString("Msg", "update beacon power http request error:\n" + r.body());
                                resultReceiver.send(205, bundle);
                            }
                            Log.e(TAG, msg);

                        } catch (HttpRequest.HttpRequestException ex) {
                            Log.e(TAG, "http exception: " + ex);
                        }
                    }
                }
        ).start();
    }

    /**
     * Copies ApiRequester.priKey2 into UUID_for_decode when the service instance is created.
     */
    public BeaconContentService() {
        UUID_for_decode = ApiRequester.priKey2;
    }

    /**
     * Binding is not supported; clients start the service and get results through the
     * ResultReceiver.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Creates the shared ApiRequester, reads the device serial and sets the timestamp format used
     * for detect_time.
     */
    public void onCreate() {
        super.onCreate();

        apiRequester = new ApiRequester(getApplicationContext());

        device_id = Build.SERIAL;

        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Stops both scanners and cancels every timer so no queued task restarts scanning after the
     * service is gone.
     */
    public void onDestroy() {
        super.onDestroy();

        if (mLincBeaconManager != null) {
            mLincBeaconManager.stopScanLinBeacon();
        }

        if (detectLogTimer != null) {
            detectLogTimer.cancel();
        }

        if (scanCheckTimer != null) {
            scanCheckTimer.cancel();
        }

        if (innerCheckTimer != null) {
            innerCheckTimer.cancel();
        }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(GetScanRecordCallback);
        }

        if (lincStartTimer != null) {
            lincStartTimer.cancel();
        }

        if (lincStopTimer != null) {
            lincStopTimer.cancel();
        }
    }

    /**
     * Reads the receiver first because the Bluetooth error paths report through it; those paths
     * return without stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {

            resultReceiver = intent.getParcelableExtra("receiver");

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 取得 bluetooth adapter
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE); // 取得藍芽管理員

            if (bluetoothAdapter == null) {

                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Device does not support Bluetooth.");
                resultReceiver.send(201, bundle);

                return Service.START_STICKY;

            } else if (!bluetoothAdapter.isEnabled()) {

                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Bluetooth is not enable.");
                resultReceiver.send(202, bundle);

                return Service.START_STICKY;

            } else {

                // Missing extras, or an empty server_ip or app_key below, fall through to stopSelf
                // at the end.
                if (!intent.hasExtra("server_ip") || !intent.hasExtra("app_key") || !intent.hasExtra("receiver")) {
                    Log.e(TAG, "requested data not received, please check your intent extra.");
                } else {

                    server_ip = intent.getStringExtra("server_ip");
                    app_key = intent.getStringExtra("app_key");
                    // Defaults are a log every 180000 ms and scan windows of 5000 ms; a requested
                    // interval of 2000 is raised to 5000.
                    logUpdateTimer = intent.getIntExtra("detect_timer", 180000);
                    scanTimeInterval = intent.getIntExtra("scan_interval", 5000);
                    use_interval = intent.getBooleanExtra("use_interval", true);
                    device_account = intent.getStringExtra("device_account");

                    if (device_account == null) {
                        device_account = "";
                    }

                    if (scanTimeInterval < 5000) {
                        scanTimeInterval = 5000;
                    }

                    if (server_ip.isEmpty() || app_key.isEmpty()) {
                        Log.e(TAG, "data contain empty string, please check your intent extra.");
                    } else {

                        // The beacon list is requested asynchronously; scanning begins only when
                        // appKeyBeaconListHandler accepts the response.
                        api_server = "http://" + server_ip + "/api/rest/";
                        String url = api_server + "beacons/get_beacons_withkey";
                        String[] keys = {"key", "sdk_version", "sdk_release_time"};
                        String[] values = {app_key, sdk_version, sdk_release_time};

                        String json = apiRequester.toJsonArgs(keys, values);
                        apiRequester.postJsonAsync(url, json, appKeyBeaconListHandler);

                        // A repeated start replaces the log timer rather than adding a second one;
                        // the first run comes after one full period.
                        if (detectLogTimer != null) {
                            detectLogTimer.cancel();
                        }
                        detectLogTimer = new Timer();
                        detectLogTimer.scheduleAtFixedRate(new LogUpdateTask(), logUpdateTimer, logUpdateTimer);

                        Log.e(TAG, "Timer start: " + logUpdateTimer / 1000 + " seconds");

                        return Service.START_STICKY;
                    }
                }
            }
        }
        // Reached for a null intent, which a sticky restart can deliver, or for bad extras.
        stopSelf();

        return Service.START_STICKY;
    }
}
