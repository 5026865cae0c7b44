/*
 * Tests that BeaconDecryptor recognises a beacon that hides its major and minor behind a rotating
 * uuid, and that it reports the decrypted pair only once. The static builders make the
 * advertisements. iBeacon lays out one record, rotatingUuid parses the constant into bytes, and
 * rotatingFrames encrypts major-minor with Skip32 under a key derived by the decryptor itself,
 * splitting the result over two frames. The test feeds these frames, plus a tampered one, to the
 * scan callback that decrypt() registers. It then checks that the scan is gone after three
 * seconds.
 */
package app.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.boivie.skip32.Skip32;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconDecryptorTest {

    public static final String ROTATING_UUID = "f4a6628e-647b-4794-8f12-3d24686081a8";

    /** An iBeacon advertisement: uuid at 9, major and minor at 25 and 27, tx power at 29, battery at 32. */
    public static byte[] iBeacon(byte[] uuid, int major, int minor, int battery) {
        byte[] record = new byte[62];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(uuid, 0, record, 9, 16);
        // Big-endian: major 791 is stored as 3 then 23, since 3*256+23 = 791.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        record[32] = (byte) battery;
        return record;
    }

    public static byte[] rotatingUuid() {
        byte[] uuid = new byte[16];
        // Each pair of hex digits becomes one byte, so the 32 digits give 16 bytes.
        String hex = ROTATING_UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            uuid[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return uuid;
    }

    /**
     * The two advertisements of a beacon that hides major-minor: the rotating uuid with two encrypted
     * values, then the frame whose uuid field is the hash of the rotating uuid.
     */
    public static byte[][] rotatingFrames(int major, int minor) throws Exception {
        byte[] uuid = rotatingUuid();
        byte[] swapped = new byte[16];
        // Swaps the bytes within each pair, so bytes 0 and 1 become bytes 1 and 0.
        for (int i = 0; i < 16; i += 2) {
            swapped[i] = uuid[i + 1];
            swapped[i + 1] = uuid[i];
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(uuid);
        md5.update(swapped);
        // digest(uuid) feeds the uuid a third time, so the hash covers uuid, swapped and uuid
        // again.
        byte[] hash = md5.digest(uuid);

        int encrypted1 = 0x12AB;
        byte[] key = new BeaconDecryptor(RuntimeEnvironment.getApplication()).deriveKey(new byte[]{0x5C, (byte) 0xAB});
        // Packs the pair into 32 bits: for 791 and 9 that is 0x03170009. The low half goes into
        // the first frame's minor and the high half into the second frame's minor; >>> keeps the
        // sign bit from spreading.
        int code = Skip32.encrypt((major << 16) | minor, key);
        return new byte[][]{
                iBeacon(uuid, encrypted1, code & 0xFFFF, 0),
                iBeacon(hash, 0x125C, code >>> 16, 0)
        };
    }

    @Test
    public void matchingAdvertisementDecryptsOnce() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:09");
        byte[][] frames = rotatingFrames(791, 9);
        final List<String> results = new ArrayList<>();

        // The last number is frame 0's minor read back big-endian from bytes 27 and 28, which is
        // the low half of the encrypted value.
        new BeaconDecryptor(RuntimeEnvironment.getApplication()).decrypt(ROTATING_UUID, 0x12AB,
                ((frames[0][27] & 0xFF) << 8) | (frames[0][28] & 0xFF), (major, minor) -> results.add(major + "-" + minor));
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();

        callback.onLeScan(device, -60, frames[0]);
        byte[] otherHash = frames[1].clone();
        // Flipping one bit of the uuid field makes this frame's hash differ, so it must not
        // complete the pair.
        otherHash[9] ^= 1;
        callback.onLeScan(device, -60, otherHash);
        assertTrue(results.isEmpty());

        callback.onLeScan(device, -60, frames[1]);
        // The same valid frame sent twice still yields a single result.
        callback.onLeScan(device, -60, frames[1]);
        assertEquals(List.of("791-9"), results);

        // After three seconds of idle main-looper time, the decryptor has unregistered its scan
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
