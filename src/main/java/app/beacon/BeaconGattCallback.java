/*
 * Drives a GATT session with one beacon. A connection attempt either starts service discovery or,
 * on failure, restarts the Bluetooth adapter and reconnects through AdapterRestartTask and
 * ReconnectTask, up to five retries. After discovery, reads run as a chain: each
 * onCharacteristicRead branch stores one decoded value into connection.attributes and issues the
 * next read, until the managed attributes are delivered and the key exchange begins. The locked
 * flag on the shared BeaconDevice can stop the chain at any step. onCharacteristicWrite turns
 * successful writes into listener callbacks and usually calls clearLockCode afterwards.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

/**
 * Its only state is the BeaconDevice, whose fields (gatt, attributes, key, nonce, locked,
 * retryCount, listeners) every handler reads and mutates.
 */
class BeaconGattCallback extends BluetoothGattCallback {
    final BeaconDevice connection;

    BeaconGattCallback(BeaconDevice connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any outcome other than a successful status with STATE_CONNECTED counts as failure,
        // including a disconnect reported with GATT_SUCCESS.
        boolean isFail = true;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (this.connection.callback != null) {
                    // onConnectionSuccess fires before service discovery starts, so no attributes
                    // have been read yet at this point.
                    this.connection.callback.onConnectionSuccess();
                }

                // The discovery result arrives in onServicesDiscovered, which starts the read
                // chain.
                gatt.discoverServices();
                isFail = false;
            }
        }

        if (isFail) {
            // retryCount counts retries already made: values 0 to 4 retry, so the sixth failed
            // attempt, seen with retryCount 5, gives up.
            if (this.connection.retryCount < 5) {
                Log.d("+++", "retry");
                if (this.connection.gatt != null) {
                    // The old BluetoothGatt is closed before ReconnectTask creates a new one and
                    // overwrites connection.gatt.
                    this.connection.gatt.close();
                }

                // restart the adapter, then reconnect once it is back on
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The restart is only scheduled when the adapter is currently on; if it is already
                // off, the retry count still advances but no reconnect is queued.
                if (adapter.isEnabled()) {
                    adapter.disable();
                    Timer timer = new Timer();
                    Timer t = new Timer();
                    // Timeline: disable now, AdapterRestartTask enables the adapter after 1500 ms,
                    // then ReconnectTask connects 3000 ms later on t, about 4.5 s in total.
                    timer.schedule(new AdapterRestartTask(this, adapter, t), 1500);
                }
                this.connection.retryCount++;
            } else {
                Log.d("+++", "Max retry count!!");
                this.connection.disconnect();
                if (this.connection.callback != null) {
                    this.connection.callback.onConnectionFailure();
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.connection.locked) {
            // Clearing locked lets each step of the new read chain continue until something sets
            // it back to true.
            this.connection.locked = false;
        }
        // A fresh map per discovery, so values from an earlier session are not mixed in; the read
        // handlers fill it step by step.
        this.connection.attributes = new HashMap<>();
        // First link of the read chain; the result comes back in onCharacteristicRead under the
        // aid branch.
        this.connection.readCharacteristic("ABCBE138-A00C-6B8E-7D44-4B63A80170C3");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        // A read with a non-success status or no value is only logged and ends the chain, because
        // the next read is issued only from a successful branch.
        if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
            String accessKeyUuid = "F94E54B3-E2EF-49F0-9EAB-31C478AECA04";
            String secureConfigUuid = "DC126B47-5F7B-4233-86B0-790316BD54D9";

            //check read value
            String keyUuid = "85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED";
            String aidUuid = "ABCBE138-A00C-6B8E-7D44-4B63A80170C3";
            String majorUuid = "26B8A2DC-544D-008E-C343-5D8FAC910C6E";
            String minorUuid = "0ACEA172-2A76-69A7-4E49-302ED371F6A8";
            String measuredPowerUuid = "E205929F-E016-ECBC-024B-62F0658FDACD";
            String advIntervalUuid = "EB1A067C-1F2C-4F9A-99E2-17D003C07E34";
            String managementAdvIntervalUuid = "3806A4B1-9BB0-4137-8F2B-31AC46744967";
            String privacyControlUuid = "3756D74E-0FAE-4AE0-9531-41281A653DBD";
            // Each branch matches the characteristic by UUID, stores its decoded value, then
            // requests the next read unless locked; the order is aid, major, minor, measured
            // power, adv interval, management adv interval, optional privacy control, secure
            // config, key, access key.
            if (characteristic.getUuid().compareTo(UUID.fromString(keyUuid)) == 0) {
                // A key read stores the raw bytes and asks for the access-key characteristic
                // straight away, without checking locked.
                this.connection.key = value;
                this.connection.readCharacteristic(accessKeyUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(accessKeyUuid)) == 0 && this.connection.nonce != null && this.connection.key != null) {
                // With both a nonce and a key present, the read value is combined with them by
                // computeKey and the result written back to the same characteristic; its
                // completion is handled in onCharacteristicWrite.
                byte[] accessKey = this.connection.computeKey(value, this.connection.key, this.connection.nonce);
                this.connection.writeCharacteristic(accessKeyUuid, accessKey);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(aidUuid)) == 0) {
                // Needs at least 16 bytes, printed in received order as hex pairs; %02X on a Byte
                // prints a negative value as its unsigned two digits, e.g. (byte) -85 as AB.
                UUID u = UUID.fromString(String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                        value[0],
                        value[1],
                        value[2],
                        value[3],
                        value[4],
                        value[5],
                        value[6],
                        value[7],
                        value[8],
                        value[9],
                        value[10],
                        value[11],
                        value[12],
                        value[13],
                        value[14],
                        value[15]
                ));
                // Stored through UUID.toString(), so the saved string is lowercase.
                this.connection.attributes.put(BeaconDevice.BeaconAttribute.BEACON_UUID, u.toString());
                // Every step stores its value before checking locked, so a lock set mid-chain
                // keeps what was already read and only stops further reads.
                if (this.connection.locked) {
                    return;
                }
                this.connection.readCharacteristic(majorUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(majorUuid)) == 0) {
                // Little-endian 16-bit: value[0] = 0x34 and value[1] = 0x12 give 0x1234 = 4660;
                // masking keeps the result within 0 to 65535.
                int major = (((value[1] & 0xFF) << 8) | (value[0] & 0xFF));
                this.connection.attributes.put(BeaconDevice.BeaconAttribute.BEACON_MAJOR, String.format("%d", major));
                if (this.connection.locked) {
                    return;
                }
                this.connection.readCharacteristic(minorUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(minorUuid)) == 0) {
                int minor = (((value[1] & 0xFF) << 8) | (value[0] & 0xFF));
                this.connection.attributes.put(BeaconDevice.BeaconAttribute.BEACON_MINOR, String.format("%d", minor));
                if (this.connection.locked) {
                    return;
                }
                this.connection.readCharacteristic(measuredPowerUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(measuredPowerUuid)) == 0) {
                // Kept as a signed byte, so a raw 0xC5 is stored as "-59".
                byte measuredPower = value[0];
                this.connection.attributes.put(BeaconDevice.BeaconAttribute.BEACON_MEASURED_POWER, String.format("%d", measuredPower));
                if (this.connection.locked) {
                    return;
                }
                this.connection.readCharacteristic(advIntervalUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(advIntervalUuid)) == 0) {
                // Masked to unsigned, so the stored range is 0 to 255.
                int advInterval = value[0] & 0xFF;
                this.connection.attributes.put(BeaconDevice.BeaconAttribute.BEACON_ADV_INTERVAL, String.format("%d", advInterval));
                if (this.connection.locked) {
                    return;
                }
                this.connection.readCharacteristic(managementAdvIntervalUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(managementAdvIntervalUuid)) == 0) {
                int mgmtAdvInterval = value[0] & 0xFF;
                // Values below 5 are raised to 5, so a raw 2 is stored as "5".
                if (mgmtAdvInterval < 5) {
                    mgmtAdvInterval = 5;
                }
                if (mgmtAdvInterval > 255) {
                    mgmtAdvInterval = 255;
                }
                this.connection.attributes.put(BeaconDevice.BeaconAttribute.BEACON_MGMT_ADV_INTERVAL, String.format("%d", mgmtAdvInterval));
                if (this.connection.locked) {
                    return;
                }
                // Whether the device exposes this service decides if privacy control is read
                // before secure config.
                BluetoothGattService service = gatt.getService(UUID.fromString("6F05B178-9AE2-48CA-95B5-34C5FAF531B3"));
                if (service != null) {
                    this.connection.readCharacteristic(privacyControlUuid);
                } else {
                    this.connection.readCharacteristic(secureConfigUuid);
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString(privacyControlUuid)) == 0) {
                byte privacyControl = value[0];
                this.connection.attributes.put(BeaconDevice.BeaconAttribute.BEACON_PRIVACY_CONTROL, String.format("%d", privacyControl));
                if (this.connection.locked) {
                    return;
                }
                this.connection.readCharacteristic(secureConfigUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(secureConfigUuid)) == 0) {
                // Needs at least two bytes in the value.
                byte secureSwitch = value[0];
                byte lockState = value[1];

                // Packs both bytes into one number with the lock state in the high byte: switch 1
                // and lock 1 give 257, switch 1 and lock 0 give 1; the bytes are sign-extended
                // before combining.
                this.connection.attributes.put(BeaconDevice.BeaconAttribute.BEACON_LOCK_STATE, String.format("%d", secureSwitch | (lockState << 8)));

                if (this.connection.locked) {
                    return;
                }

                if (this.connection.callback != null) {
                    // Attributes are delivered once secure config is read and before the key read
                    // starts; the map passed is the connection's own field.
                    this.connection.callback.onGetManagedAttributes(this.connection.attributes);
                }
                // Continues into the key exchange through the keyUuid branch at the top of the
                // chain.
                this.connection.readCharacteristic(keyUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(keyUuid)) == 0) {
                //read key
                this.connection.key = value;
                if (this.connection.locked) {
                    return;
                }
                this.connection.readCharacteristic(accessKeyUuid);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(accessKeyUuid)) == 0) {
                if (this.connection.locked) {
                    return;
                }

                if (this.connection.nonce != null && this.connection.key != null) {
                    byte[] accessKey = this.connection.computeKey(value, this.connection.key, this.connection.nonce);
                    this.connection.writeCharacteristic(accessKeyUuid, accessKey);
                    this.connection.locked = true;
                }
            } else {
                // An unmatched characteristic ends the chain, since no further read is issued.
                System.out.println(String.format("No action for ch: %s ", characteristic.getUuid().toString()));
            }
        } else {
            Log.d("+++", "Read Characteristic Fail");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // This is the value just written, so the branches below test what was sent.
        byte[] value = characteristic.getValue();
        Log.d("+++", "onCharacteristicWrite status:" + status);
        // Each successful write is matched by UUID; the attribute writes report
        // onSetManagedAttribute and then call clearLockCode.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String accessKeyUuid = "F94E54B3-E2EF-49F0-9EAB-31C478AECA04";
            String secureConfigUuid = "DC126B47-5F7B-4233-86B0-790316BD54D9";

            // After this write succeeds, {1, 0} is written to secure config; that write's
            // completion comes back here and, since value[0] is 1, reports
            // onEnableSecureConfiguration.
            if (characteristic.getUuid().compareTo(UUID.fromString("31AFF97A-EA93-4FF7-AEE2-9808F695EB09")) == 0) {
                if (this.connection.callback != null) {
                    this.connection.callback.onSetManagedAttribute();
                }
                this.connection.writeCharacteristic(secureConfigUuid, new byte[]{1, 0});
            } else if (characteristic.getUuid().compareTo(UUID.fromString(accessKeyUuid)) == 0) {
                Log.d("+++", "onCharacteristicWrite: access key");
                // A successful access-key write is reported as the beacon being unlocked, followed
                // by clearLockCode.
                if (this.connection.secureConfigListener != null) {
                    this.connection.secureConfigListener.onUnLockBeacon();
                }

                this.connection.clearLockCode();
            } else if (characteristic.getUuid().compareTo(UUID.fromString(secureConfigUuid)) == 0) {
                if (this.connection.secureConfigListener != null) {
                    // Only 1 and 0 trigger a listener call, while any other first byte still
                    // clears the lock code; without a listener nothing is cleared.
                    if (value[0] == 1) {
                        this.connection.secureConfigListener.onEnableSecureConfiguration();
                    } else if (value[0] == 0) {
                        this.connection.secureConfigListener.onDisableSecureConfiguration();
                    }
                    this.connection.clearLockCode();
                }
            } else if (characteristic.getUuid().compareTo(UUID.fromString("3756D74E-0FAE-4AE0-9531-41281A653DBD")) == 0) {
                BluetoothGattService service = gatt.getService(UUID.fromString("6F05B178-9AE2-48CA-95B5-34C5FAF531B3"));
                // A beacon without this service leaves privacy control as it is, and no listener
                // is called.
                if (service == null) {
                    //skip and not change privacy control
                    return;
                }
                // Requires privacyListener to be set; a first byte of 1 reports enable and 0
                // reports disable.
                if (value[0] == 1) {
                    this.connection.privacyListener.onEnablePrivacyControl();
                } else if (value[0] == 0) {
                    this.connection.privacyListener.onDisablePrivacyControl();
                }
                this.connection.clearLockCode();
            } else if (characteristic.getUuid().compareTo(UUID.fromString("ABCBE138-A00C-6B8E-7D44-4B63A80170C3")) == 0) {
                if (this.connection.callback != null) {
                    this.connection.callback.onSetManagedAttribute();
                }
                this.connection.clearLockCode();
            } else if (characteristic.getUuid().compareTo(UUID.fromString("26B8A2DC-544D-008E-C343-5D8FAC910C6E")) == 0) {
                if (this.connection.callback != null) {
                    this.connection.callback.onSetManagedAttribute();
                }
                this.connection.clearLockCode();
            } else if (characteristic.getUuid().compareTo(UUID.fromString("0ACEA172-2A76-69A7-4E49-302ED371F6A8")) == 0) {
                if (this.connection.callback != null) {
                    this.connection.callback.onSetManagedAttribute();
                }
                this.connection.clearLockCode();
            } else if (characteristic.getUuid().compareTo(UUID.fromString("E205929F-E016-ECBC-024B-62F0658FDACD")) == 0) {
                if (this.connection.callback != null) {
                    this.connection.callback.onSetManagedAttribute();
                }
                this.connection.clearLockCode();
            } else if (characteristic.getUuid().compareTo(UUID.fromString("EB1A067C-1F2C-4F9A-99E2-17D003C07E34")) == 0) {
                if (this.connection.callback != null) {
                    this.connection.callback.onSetManagedAttribute();
                }
                this.connection.clearLockCode();
            } else if (characteristic.getUuid().compareTo(UUID.fromString("3806A4B1-9BB0-4137-8F2B-31AC46744967")) == 0) {
                if (this.connection.callback != null) {
                    this.connection.callback.onSetManagedAttribute();
                }
                this.connection.clearLockCode();
            }

        }else {
            // Among failed writes only this characteristic is logged; other failures produce no
            // callback.
            if(characteristic.getUuid().compareTo(UUID.fromString("957B3A81-7B13-4063-9C7A-962B19B950A9")) == 0){
                Log.e(this.connection.tag, "finalizing configuration is fail");
            }

        }
    }
}
