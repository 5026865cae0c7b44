/*
 * Represents one beacon: the identity values it advertises, a GATT connection to it, and writes of
 * configuration values to characteristics looked up by fixed UUID strings. connect() opens the
 * connection with a BeaconGattCallback built on this object. gatt, callback, nonce, key, locked,
 * attributes and retryCount are package-visible, so other code in the package can read and change
 * them. Every read or write helper goes through gatt, so connect() must run and services must be
 * available before any set, enable or disable method is called. Parceling keeps only the address,
 * uuid, major, minor, batteryLevel and the BluetoothDevice.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BeaconDevice implements Parcelable {

    /**
     * Required by Parcelable to rebuild instances from a Parcel.
     */
    public static final Creator<BeaconDevice> CREATOR = new BeaconCreator();
    String tag = "LincBeaconDevice";
    SecureConfigListener secureConfigListener;
    PrivacyControlListener privacyListener;
    BluetoothDevice device;


    BluetoothGattCallback gattCallback;

    private String address = "";
    private String name = "";
    BluetoothGatt gatt = null;
    Context context = null;
    /**
     * Reset to 0 on each new connection in connect().
     */
    int retryCount = 0;

    private String uuid = "";
    private int major = 0;
    private int minor = 0;
    private int batteryLevel = 0;
    boolean locked = false;
    HashMap<BeaconAttribute, String> attributes = null;

    BeaconCallback callback = null;

    /**
     * 16 bytes, the size computeKey requires for a nonce; enableSecureConfig writes this array as
     * it stands.
     */
    byte[] nonce = new byte[16];


    byte[] key = null;

    /**
     * Stops connect() from opening a second connection; disconnect() clears it.
     */
    private boolean connected = false;

    protected BeaconDevice(BluetoothDevice device, int major, int minor) {
        this.device = device;
        this.address = device.getAddress();
        this.major = major;
        this.minor = minor;
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them; name and all connection state
     * start at their defaults.
     */
    BeaconDevice(Parcel in) {
        this.address = in.readString();
        this.uuid = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.batteryLevel = in.readInt();
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    private byte[] xor(byte[] buf1, byte[] buf2) {
        // Returns null when lengths differ; computeKey checks all lengths first, so its calls
        // always match.
        if (buf1.length != buf2.length) {
            return null;
        }
        byte[] bResult = new byte[buf1.length];
        for (int i = 0; i < bResult.length; i++) {
            bResult[i] = (byte)(buf1[i] ^ buf2[i]);
        }
        return bResult;
    }

    /**
     * Returns MD5(nonce XOR uuid || nonce XOR lockCode || lockCode), a 16-byte digest, or null
     * when any input is not 16 bytes or the digest cannot be created.
     */
    final byte[] computeKey(byte[] nonce, byte[] uuid, byte[] lockCode) {
        if (nonce.length != 16) {
            Log.d(tag, "Length of nonce is invalid");
            return null;
        }
        if (lockCode.length != 16) {
            Log.d(tag, "Length of lockCode is invalid");
            return null;
        }
        if (uuid.length != 16) {
            Log.d(tag, "UUID is invalid");
            return null;
        }

        byte[] nonceXORuuid = xor(nonce, uuid);
        byte[] nonceXORlockCode = xor(nonce, lockCode);
        try {
            MessageDigest crypt = MessageDigest.getInstance("MD5");
            crypt.update(nonceXORuuid, 0, nonceXORuuid.length);
            crypt.update(nonceXORlockCode, 0, nonceXORlockCode.length);
            crypt.update(lockCode, 0, lockCode.length);
            return crypt.digest();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(String sUid) {
        // Needs a connected gatt whose services have been discovered; before discovery the list is
        // empty and null is returned.
        List<BluetoothGattService> services = gatt.getServices();
        // Loops through available GATT Services
        for (BluetoothGattService gattService : services) {

            // The first service that has the characteristic wins, so if several services share
            // this UUID only the first is used.
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(sUid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    final void readCharacteristic(String sUid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(sUid);
        gatt.readCharacteristic(characteristic);
    }

    void writeCharacteristic(String sUid, byte[] barr) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(sUid);
        // The characteristic must exist on the device; when findCharacteristic returns null, this
        // line throws a NullPointerException.
        characteristic.setValue(barr);
        // The write is asynchronous, and its outcome arrives later in the GATT callback.
        gatt.writeCharacteristic(characteristic);
    }

    final void clearLockCode() {
        byte[] barr = new byte[16];
        writeCharacteristic("957B3A81-7B13-4063-9C7A-962B19B950A9", barr);
    }

    protected void setName(String name) {
        this.name = name;
    }
    protected void setAddress(String address) {
        this.address = address;
    }
    protected void storeUuid(String uuid) {
        this.uuid = uuid;
    }
    protected void storeMajor(int major) {
        this.major = major;
    }
    protected void storeMinor(int minor) {
        this.minor = minor;
    }
    protected void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    protected String getName() {
        return this.name;
    }


    private BluetoothGattCallback createGattCallback() {
        return new BeaconGattCallback(this);
    }

    public void connect(Context context, BeaconCallback callback) {
        this.context = context;
        this.callback = callback;
        // Context and callback are replaced even when already connected, so a repeat call swaps
        // the listener without reconnecting.
        if (connected) return;
        connected = true;
        gattCallback = createGattCallback();
        // With autoConnect false, a direct connection attempt starts now instead of waiting for
        // the device to appear.
        gatt = device.connectGatt(context, false, gattCallback);
        retryCount = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void disablePrivacy(PrivacyControlListener privacyListener) {
        this.privacyListener = privacyListener;
        // Writes 0 to the same characteristic that enablePrivacy writes 1 to; the listener is
        // stored where the GATT callback can reach it.
        byte[] barr = {0};
        writeCharacteristic("3756D74E-0FAE-4AE0-9531-41281A653DBD", barr);
    }

    public void disableSecureConfig(SecureConfigListener secureConfigListener) {
        this.secureConfigListener = secureConfigListener;
        // Two bytes go to a different characteristic from the one enableSecureConfig writes the
        // nonce to.
        byte[] barr = {0, 0};
        writeCharacteristic("DC126B47-5F7B-4233-86B0-790316BD54D9", barr);
    }

    public void disconnect() {
        // Cleared before close so a later connect() opens a fresh connection; gatt keeps the
        // closed object until then.
        connected = false;
        if (gatt != null) {
            gatt.close();
        }
    }


    public void enablePrivacy(PrivacyControlListener privacyListener) {
        this.privacyListener = privacyListener;
        byte[] barr = {1};
        writeCharacteristic("3756D74E-0FAE-4AE0-9531-41281A653DBD", barr);
    }

    public void enableSecureConfig(SecureConfigListener secureConfigListener) {
        this.secureConfigListener = secureConfigListener;
        writeCharacteristic("31AFF97A-EA93-4FF7-AEE2-9808F695EB09", this.nonce);
    }

    public String getAddress() {
        return address;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAdvInterval(long advInterval) {
        // Only the low 8 bits are sent, so 300 becomes 44.
        byte[] barr = {(byte)(advInterval & 0xFF)};
        writeCharacteristic("EB1A067C-1F2C-4F9A-99E2-17D003C07E34", barr);
    }

    public void setMajor(int major) {
        // Little-endian, low byte first: 0x1234 is sent as {0x34, 0x12}; bits above 16 are
        // dropped.
        byte[] barr = {(byte)(major & 0xFF), (byte)((major >> 8) & 0xFF)};
        writeCharacteristic("26B8A2DC-544D-008E-C343-5D8FAC910C6E", barr);
    }

    public void setMeasuredPower(int measuredPower) {
        // Low 8 bits only, so a negative power such as -59 is sent as its two's-complement byte
        // 0xC5.
        byte[] barr = {(byte)(measuredPower & 0xFF)};
        writeCharacteristic("E205929F-E016-ECBC-024B-62F0658FDACD", barr);
    }

    public void setMgmtAdvInterval(long mgmtAdvInterval) {
        // Low 8 bits only, as in setAdvInterval.
        byte[] barr = {(byte)(mgmtAdvInterval & 0xFF)};
        writeCharacteristic("3806A4B1-9BB0-4137-8F2B-31AC46744967", barr);
    }

    public void setMinor(int minor) {
        // Same byte order as setMajor.
        byte[] barr = {(byte)(minor & 0xFF), (byte)((minor >> 8) & 0xFF)};
        writeCharacteristic("0ACEA172-2A76-69A7-4E49-302ED371F6A8", barr);
    }

    public void setUUID(UUID uuid) {
        // Big-endian: the most significant 8 bytes fill indexes 0 to 7 and the least significant
        // fill 8 to 15, matching the byte order of the UUID's text form.
        byte[] barr = new byte[16];
        long mLong = uuid.getMostSignificantBits();
        long lLong = uuid.getLeastSignificantBits();
        barr[0] = (byte)((mLong >> 56) & 0xFF);
        barr[1] = (byte)((mLong >> 48) & 0xFF);
        barr[2] = (byte)((mLong >> 40) & 0xFF);
        barr[3] = (byte)((mLong >> 32) & 0xFF);
        barr[4] = (byte)((mLong >> 24) & 0xFF);
        barr[5] = (byte)((mLong >> 16) & 0xFF);
        barr[6] = (byte)((mLong >>  8) & 0xFF);
        barr[7] = (byte)((mLong >>  0) & 0xFF);
        barr[8] = (byte)((lLong >> 56) & 0xFF);
        barr[9] = (byte)((lLong >> 48) & 0xFF);
        barr[10] = (byte)((lLong >> 40) & 0xFF);
        barr[11] = (byte)((lLong >> 32) & 0xFF);
        barr[12] = (byte)((lLong >> 24) & 0xFF);
        barr[13] = (byte)((lLong >> 16) & 0xFF);
        barr[14] = (byte)((lLong >>  8) & 0xFF);
        barr[15] = (byte)((lLong >>  0) & 0xFF);
        writeCharacteristic("ABCBE138-A00C-6B8E-7D44-4B63A80170C3", barr);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the BeaconDevice(Parcel) constructor field for field.
        out.writeString(this.address);
        out.writeString(this.uuid);
        out.writeInt(this.major);
        out.writeInt(this.minor);
        out.writeInt(this.batteryLevel);
        out.writeParcelable(this.device, flags);
    }

    /**
     * Keys of the map passed to BeaconCallback.onGetManagedAttributes.
     */
    public enum BeaconAttribute {
        BEACON_UUID, BEACON_MAJOR, BEACON_MINOR, BEACON_MEASURED_POWER, BEACON_ADV_INTERVAL,
        BEACON_MGMT_ADV_INTERVAL, BEACON_LOCK_STATE, BEACON_PRIVACY_CONTROL
    }

    public interface SecureConfigListener {
        void onDisableSecureConfiguration();
        void onUnLockBeacon();
        void onEnableSecureConfiguration();
    }
    public interface PrivacyControlListener {
        void onDisablePrivacyControl();
        void onEnablePrivacyControl();
    }
}
