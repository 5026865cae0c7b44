/*
 * Turns LE advertisements into BeaconDevice entries in the scanner's shared devices list. A record
 * passes only if it starts with a fixed five-byte prefix; its length-prefixed structures are then
 * walked until one matches a specific type and two-byte marker, whose frame kind selects how
 * battery, major, minor, UUID or an encrypted address are extracted. Partial data from several
 * frames of one device accumulates in a single entry, matched by address or, for the 0x80 and 0x81
 * frames, by name. Entries with major, minor and battery all non-zero are passed to the scanner's
 * listener and removed.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Iterator;

class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {
    final BeaconScanner scanner;

    BeaconScanCallback(BeaconScanner beaconScanner) {
        this.scanner = beaconScanner;
    }

    /**
     * Linear search by address string; returns the first match or null.
     */
    private BeaconDevice findByAddress(String address) {
        for (BeaconDevice p : this.scanner.devices) {
            if (p.getAddress().compareTo(address) == 0) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Records shorter than five bytes or with any other prefix are ignored entirely.
        if (scanRecord.length >= 5 && scanRecord[0] == 2 && scanRecord[1] == 1 && scanRecord[2] == 5
                && scanRecord[3] == 0x11 && scanRecord[4] == 0x07) {
            // The whole record is logged as space-separated hex before parsing.
            StringBuilder stringBuilder = new StringBuilder(scanRecord.length);

            for (byte byteChar : scanRecord) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }

            Log.d("+++ scanRecord", stringBuilder.toString());

            // Walks length-prefixed structures: each pass reads the length, type and next two
            // bytes, advancing x by 3, and the step at the end of the body plus the loop's x++
            // lands on the next length byte; from x = 0 with len 2 the next start is 3, then with
            // len 17 it is 21. The bound keeps x + 3 inside the array.
            for (int x = 0; x < scanRecord.length - 3; x++) {
                int len = scanRecord[x] & 0xFF;
                x++;
                int type = scanRecord[x] & 0xFF;
                x++;
                int lo = scanRecord[x] & 0xFF;
                x++;
                int hi = scanRecord[x] & 0xFF;
                // Only a structure of type 0xFF whose first two data bytes are 0x71, 0x54 is
                // decoded; all others are stepped over.
                if (type == 0xFF && lo == 0x71 && hi == 0x54) {
                    // x - 2 is the type byte's index, so x - 2 + len is one past the structure's
                    // last byte; a truncated or too-short structure stops all parsing of this
                    // record.
                    if (len < 5 || x - 2 + len > scanRecord.length) {
                        break;
                    }
                    // data takes the len - 1 bytes after the type byte, so data[0] and data[1] are
                    // the matched pair, data[2] the subtype and data[3] the frame kind;
                    // data.length equals len and its last slot stays zero.
                    byte[] data = new byte[len];
                    System.arraycopy(scanRecord, x - 1, data, 0, len - 1);

                    if ((data[2] & 0xFF) == 0x90) {
                        if ((data[3] & 0xFF) == 0x00) {
                            // Battery is unsigned, 0 to 255, and 0 is treated everywhere below as
                            // not yet known.
                            int battery = data[4] & 0xFF;
                            // A structure with len under 28 carries battery only; a longer one
                            // also has major, minor and a UUID.
                            if (data.length < 28) {
                                BeaconDevice p = findByAddress(device.getAddress());
                                if (p != null) {
                                    if (p.getBatteryLevel() == 0) {
                                        p.setBatteryLevel(battery);
                                    }
                                } else {
                                    BeaconDevice m = new BeaconDevice(device, 0, 0);
                                    m.setBatteryLevel(battery);
                                    this.scanner.devices.add(m);
                                }
                            } else {
                                // Big-endian here, unlike frame 0x01: data[5] = 0x00 and data[6] =
                                // 0x64 give major 100.
                                int major = (((data[5] & 0xFF) << 8) | (data[6] & 0xFF));
                                int minor = (((data[7] & 0xFF) << 8) | (data[8] & 0xFF));
                                // Bytes data[9] to data[24] are formatted in received order as an
                                // uppercase UUID string.
                                String uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                                        data[9],
                                        data[10],
                                        data[11],
                                        data[12],
                                        data[13],
                                        data[14],
                                        data[15],
                                        data[16],
                                        data[17],
                                        data[18],
                                        data[19],
                                        data[20],
                                        data[21],
                                        data[22],
                                        data[23],
                                        data[24]
                                );

                                BeaconDevice p = findByAddress(device.getAddress());
                                if (p != null) {
                                    // Existing values win: major, minor and UUID are filled only
                                    // while both major and minor are still 0, and battery only
                                    // while it is 0.
                                    if (p.getMajor() == 0 && p.getMinor() == 0) {
                                        p.storeMajor(major);
                                        p.storeMinor(minor);
                                        p.storeUuid(uuid);
                                    }
                                    if (p.getBatteryLevel() == 0) {
                                        p.setBatteryLevel(battery);
                                    }
                                } else {
                                    BeaconDevice m = new BeaconDevice(device, major, minor);
                                    m.setBatteryLevel(battery);
                                    m.storeUuid(uuid);
                                    this.scanner.devices.add(m);
                                }
                            }

                        } else if ((data[3] & 0xFF) == 0x80) {
                            // Frame 0x80 entries are keyed by name, set to the advertiser's
                            // address, so they pair with the 0x81 frame of the same advertiser,
                            // whose decrypted address goes into the address field.
                            int battery = data[4] & 0xFF;
                            boolean isAdded = false;
                            for (BeaconDevice p : this.scanner.devices) {
                                if (p.getName().compareTo(device.getAddress()) == 0) {
                                    if (p.getBatteryLevel() == 0) {
                                        p.setBatteryLevel(battery);
                                    }
                                    isAdded = true;
                                    break;
                                }
                            }

                            if (!isAdded) {
                                BeaconDevice m = new BeaconDevice(device, 0, 0);
                                m.setName(device.getAddress());
                                m.setBatteryLevel(battery);
                                this.scanner.devices.add(m);
                            }
                        } else if ((data[3] & 0xFF) == 0x01) {
                            // This frame is decoded only when len is 14 to 27.
                            if (data.length >= 28 || data.length < 14) {
                                return;
                            }
                            // Little-endian here: data[10] = 0x64 and data[11] = 0x00 give major
                            // 100.
                            int major = (((data[11] & 0xFF) << 8) | (data[10] & 0xFF));
                            int minor = (((data[13] & 0xFF) << 8) | (data[12] & 0xFF));

                            BeaconDevice p = findByAddress(device.getAddress());
                            if (p != null) {
                                if (p.getMajor() == 0 && p.getMinor() == 0) {
                                    p.storeMajor(major);
                                    p.storeMinor(minor);
                                }
                            } else {
                                BeaconDevice m = new BeaconDevice(device, major, minor);
                                this.scanner.devices.add(m);
                            }

                        } else if ((data[3] & 0xFF) == 0x81 && data.length >= 28) {
                            // Frame 0x81 needs len of at least 28: eight key-source bytes
                            // data[4..11] and a 16-byte ciphertext data[12..27].
                            byte[] keySource = {
                                    data[4],
                                    data[5],
                                    data[6],
                                    data[7],
                                    data[8],
                                    data[9],
                                    data[10],
                                    data[11]
                            };

                            byte[] ciphertext = {
                                    data[12],
                                    data[13],
                                    data[14],
                                    data[15],
                                    data[16],
                                    data[17],
                                    data[18],
                                    data[19],
                                    data[20],
                                    data[21],
                                    data[22],
                                    data[23],
                                    data[24],
                                    data[25],
                                    data[26],
                                    data[27]
                            };

                            // The scanner derives the decryption key from the eight key-source
                            // bytes.
                            byte[] key = this.scanner.compressDigest(keySource);

                            try {
                                // Any exception here drops this frame silently, but the completion
                                // check below still runs.
                                byte[] plaintext = BeaconScanner.decryptAes(ciphertext, key);
                                // The first six plaintext bytes are emitted in reverse, so
                                // plaintext[5] becomes the first colon-separated pair.
                                String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                                        plaintext[5],
                                        plaintext[4],
                                        plaintext[3],
                                        plaintext[2],
                                        plaintext[1],
                                        plaintext[0]

                                );

                                // Little-endian major from plaintext[6..7] and minor from
                                // plaintext[8..9].
                                int major = (((plaintext[7] & 0xFF) << 8) | (plaintext[6] & 0xFF));
                                int minor = (((plaintext[9] & 0xFF) << 8) | (plaintext[8] & 0xFF));

                                boolean isAdded = false;
                                for (BeaconDevice p : this.scanner.devices) {
                                    // Matched by name against the advertiser's address, as in
                                    // frame 0x80, so decrypted values join the entry that already
                                    // holds the battery.
                                    if (p.getName().compareTo(device.getAddress()) == 0) {
                                        if (p.getMajor() == 0 && p.getMinor() == 0) {
                                            p.storeMajor(major);
                                            p.storeMinor(minor);
                                            p.setAddress(address);
                                        }
                                        isAdded = true;
                                        break;
                                    }
                                }

                                if (!isAdded) {
                                    BeaconDevice m = new BeaconDevice(device, major, minor);
                                    m.setAddress(address);
                                    m.setName(device.getAddress());
                                    this.scanner.devices.add(m);
                                }

                            } catch (Exception e) {
                                // Ignore payload decrypt error
                            }
                        }

                        // send if completed
                        Iterator<BeaconDevice> iterator = this.scanner.devices.iterator();
                        // Reports each complete entry once and removes it through the iterator,
                        // which avoids a ConcurrentModificationException; a later frame from the
                        // same device starts a new entry. A beacon whose major or minor is 0 is
                        // never reported, and without a listener entries stay in the list.
                        while (iterator.hasNext()) {
                            BeaconDevice p = iterator.next();
                            if (p.getMajor() != 0 && p.getMinor() != 0 && p.getBatteryLevel() != 0
                                    && this.scanner.listener != null) {
                                this.scanner.listener.onDiscoveryBeacon(p);
                                iterator.remove();
                            }
                        }
                        // Only the first matching structure of a record is decoded.
                        break;
                    }
                }

                // x sits on the last of the four bytes read, so this plus the loop's x++ reaches
                // the next structure's length byte.
                x += len - 3;
            }
        }
    }


}
