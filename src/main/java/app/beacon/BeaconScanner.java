package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BeaconScanner {
    private static String tag = "LincBeaconLib";
    private Context context;
    private BluetoothAdapter adapter = null;
    private BluetoothAdapter.LeScanCallback scanCallback = new BeaconScanCallback(this);
    BeaconCallback listener = null;
    ArrayList<BeaconDevice> devices = new ArrayList<>();

    public BeaconScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
        if (this.adapter == null || !this.adapter.isEnabled()) {
            Log.d(tag, "get BluetoothManager fail");
            return;
        }
    }

    /** Hashes the input, then XORs each even-indexed byte of the digest with the byte after it
     *
     * @param bInput - the data to hash
     * @return The folded digest
     */
    final byte[] compressDigest(byte[] bInput) {
        try {
            MessageDigest crypt = MessageDigest.getInstance("MD5");
            crypt.update(bInput, 0, bInput.length);
            byte[] bOutput = crypt.digest();
            for (int i = 0; i < bOutput.length / 2; i++) {
                bOutput[i * 2] ^= bOutput[i * 2 + 1];
            }
            return bOutput;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Decrypt using the passed AES key
     *
     * @param bInput - The AES encrypted data
     * @param bKey - An AES key used to decrypt the data
     * @return The decrypted input
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    protected static byte[] decryptAes(byte[] bInput, byte[] bKey) throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(bKey, "AES");
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(bInput);
    }

    public void startScanLinBeacon(Context context, BeaconCallback listener) {
        this.context = context;
        this.listener = listener;
        this.devices.clear();
        adapter.startLeScan(scanCallback);
    }
    public void stopScanLinBeacon() {
        adapter.stopLeScan(scanCallback);
    }
}
