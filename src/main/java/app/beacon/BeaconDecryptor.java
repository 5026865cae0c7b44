/*
 * Derives beacon major and minor values from a hashed UUID and two 16-bit encrypted values while
 * an LE scan runs. decrypt() fetches the adapter and stores the UUID hash, the two values split
 * into 2-byte arrays and the listener in package-visible fields. It then starts scanning with a
 * KeyMatchScanCallback and posts a ScanStopTask for 3000 ms later; both are built with this
 * instance. deriveKey and generateCode are package-visible helpers that turn 2 bytes into a
 * 10-byte Skip32 key and run a 4-byte value through Skip32 decryption.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.boivie.skip32.Skip32;

import java.security.MessageDigest;

public class BeaconDecryptor {
    /**
     * These fields are set by decrypt() and left package-visible, so the scan callback and stop
     * task, which hold this object, can reach them.
     */
    DecryptListener listener;
    BluetoothAdapter.LeScanCallback scanCallback;
    byte[] firstBytes;
    byte[] secondBytes;
    byte[] hash;

    boolean finished;
    BluetoothAdapter adapter;

    private Context context;
    private BluetoothManager manager;

    public BeaconDecryptor(Context context) {
        this.context = context;
        // One callback is created per decryptor and reused by every decrypt() call.
        this.scanCallback = createScanCallback();
    }

    private BluetoothAdapter.LeScanCallback createScanCallback() {
        return new KeyMatchScanCallback(this);
    }

    // Converts int value to byte array
    private byte[] intToBytes(int iValue) {
        // Big-endian, the inverse of toInt: 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
        return new byte[]{(byte)(iValue >>> 24), (byte)(iValue >>> 16), (byte)(iValue >>> 8), (byte)iValue};
    }

    // Converts string of Hex-digits to byte array
    private byte[] hexToBytes(String s) {
        int len = s.length();
        // Expects an even number of hex digits without separators; with an odd length, charAt(i+1)
        // throws on the last digit.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    // Convert 2 bytes to 4 bytes key
    private byte[] expandTo4(byte[] c_two_bytes) {
        // Any other length yields null, which deriveKey passes straight on to deriveBytes.
        if (c_two_bytes.length != 2) {
            return null;
        }

        byte[] c_key = new byte[4];
        for (int i = 0; i < c_two_bytes.length; i++) {
            // Repeats the pair, so {0x12, 0x34} becomes {0x12, 0x34, 0x12, 0x34}.
            c_key[i] = c_two_bytes[i];
            c_key[i+2] = c_two_bytes[i];
        }
        return c_key;
    }

    // Stretch 4 bytes to 10 bytes
    private byte[] deriveBytes(byte[] c_four_bytes) {
        byte[] derivedBytes = new byte[10];
        int iStretch = toInt(c_four_bytes);
        for (int i = 0; i < derivedBytes.length; i++) {
            // Byte i is i plus the value shifted right by 0, 8, 16 or 24 bits, masked to 8 bits,
            // since + binds tighter than &. For 0x12341234 the first five bytes are 0x34, 0x13,
            // 0x36, 0x15, 0x38.
            derivedBytes[i] = (byte)((i + (iStretch >> ((i % 4) * 8)) & 0xFF));
        }
        return derivedBytes;
    }

    // Convert 4 bytes to int using big-endian
    private int toInt(byte[] c_four_bytes) {
        return ((c_four_bytes[3] & 0xFF) + ((c_four_bytes[2] & 0xFF) << 8) + ((c_four_bytes[1] & 0xFF) << 16) + ((c_four_bytes[0] & 0xFF) << 24));
    }

    // Derive the key for the encryption
    final byte[] deriveKey(byte[] c_two_bytes) {
        byte[] c_four_bytes = expandTo4(c_two_bytes);
        return deriveBytes(c_four_bytes);
    }

    // Runs the 4-byte value through Skip32 decryption with the given key
    final byte[] generateCode(byte[] c_uuid, byte[] c_key) {
        // Only the first four bytes of c_uuid are read, and the result comes back as 4 big-endian
        // bytes.
        int iResult = Skip32.decrypt(toInt(c_uuid), c_key);
        return intToBytes(iResult);
    }

    // Swap adjacent pairs of bytes
    private byte[] swapPairs(byte[] input) {
        byte[] result = new byte[input.length];
        for (int i = 0; i < input.length; i+=2) {
            // Input length must be even; an odd length reads past the end at input[i+1].
            result[i] = input[i+1];
            result[i+1] = input[i];
        }
        return result;
    }

    // digest(input || swap(input) || input)
    private byte[] hashWithSwap(byte[] input) {
        byte[] swap = swapPairs(input);
        try {
            MessageDigest crypt = MessageDigest.getInstance("MD5");
            crypt.update(input, 0, input.length);
            crypt.update(swap, 0, swap.length);
            crypt.update(input, 0, input.length);
            // MD5 gives a 16-byte digest; null is returned if the digest cannot be created.
            return crypt.digest();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void decrypt(String sUuid, int iEncrypted1, int iEncrypted2, DecryptListener listener) {

        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();

        // Removing dashes turns a standard 36-character UUID string into 32 hex digits, that is 16
        // bytes.
        hash = hashWithSwap(hexToBytes(sUuid.replaceAll("-","")));
        // Only the low 16 bits of each value are kept, high byte first: 0xABCD gives {0xAB, 0xCD}.
        firstBytes = new byte[]{(byte) (iEncrypted1 >>> 8), (byte) (iEncrypted1)};
        secondBytes = new byte[]{(byte) (iEncrypted2 >>> 8), (byte) (iEncrypted2)};
        this.listener = listener;
        // Cleared on every call so state from an earlier run does not carry over.
        this.finished = false;

        adapter.startLeScan(scanCallback);

        // The no-argument Handler binds to the calling thread's Looper, so decrypt() must run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new ScanStopTask(this), 3000);

    }

    public interface DecryptListener {
        void onSuccess(int iMajor, int iMinor);
    }

}
