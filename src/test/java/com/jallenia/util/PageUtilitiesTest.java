/*
 * Checks small helpers used by the page bridge: Base64 and digest helpers, the API request ciphers
 * and hex conversions, text to speech, screen brightness and a cross-domain call. Each test builds
 * its own objects or activity, and the speech test reaches the private tts field by reflection to
 * drive its shadow.
 */
package com.jallenia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowManager;

import com.jallenia.util.security.APISecurity;

import java.lang.reflect.Field;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PageUtilitiesTest {

    @Test
    public void passwordDigest() {
        // The encoded form ends with a newline, as the expected string shows; digest of abc gives
        // a fixed 64-character string, and isEqual accepts only the identical pair here.
        assertEquals("dmVhcmV0\n", PasswordDigest.BASE64Encode("secret"));
        assertEquals("secret", PasswordDigest.BASE64Decode("c2VjcmV0"));
        assertEquals("923038926430923862c43532c46633913536923662c76664c23836926666c732", PasswordDigest.digest("abc"));
        assertTrue(PasswordDigest.isEqual("abc", "abc"));
        assertFalse(PasswordDigest.isEqual("abc", "abd"));
    }

    @Test
    public void apiSecurity() throws Exception {
        String des = APISecurity.encrypt("account=reader01");
        // The output is lowercase hex in whole 16-digit groups, that is, whole 8-byte blocks.
        assertTrue(des.matches("([0-9a-f]{16})+"));
        assertTrue(APISecurity.getKeyNum() >= 0);

        // encrypt2 and encrypt3 are checked by decrypting their Base64 output with
        // AES/CBC/PKCS5Padding under this fixed key and IV, and the non-ASCII text comes back only
        // if both sides use UTF-8. One Cipher serves both checks because doFinal returns it to its
        // initialized state.
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.decode("WcpkqnFCI0+f5j+6CJVdwuza9yxCkkPHA3RyCFFtYe6=", Base64.DEFAULT), "AES"),
                new IvParameterSpec(Base64.decode("n07jWiVLLc7IDBmloteiaw==", Base64.DEFAULT)));
        assertEquals("借閱證 A123", new String(aes.doFinal(Base64.decode(APISecurity.encrypt2("借閱證 A123"), Base64.DEFAULT)), "UTF-8"));
        assertEquals("借閱證 A123", new String(aes.doFinal(Base64.decode(APISecurity.encrypt3("借閱證 A123"), Base64.DEFAULT)), "UTF-8"));

        // Each byte becomes two lowercase hex digits of its unsigned value: 0 gives 00, -1 gives
        // ff, 16 gives 10, 127 gives 7f and -128 gives 80; hexStr2ByteArr turns that string back
        // into the same bytes.
        assertEquals("00ff107f80", APISecurity.byteArr2HexStr(new byte[]{0, -1, 16, 127, -128}));
        assertArrayEquals(new byte[]{0, -1, 16, 127, -128}, APISecurity.hexStr2ByteArr("00ff107f80"));
        assertEquals(APISecurity.BASEURL, APISecurity.getBaseUrl());
        assertTrue(APISecurity.getBaseUrl().startsWith("https://"));
    }

    @Test
    public void textToSpeech() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTSutils utils = new TTSutils();
        utils.initTTS(activity);
        Field field = TTSutils.class.getDeclaredField("tts");
        field.setAccessible(true);
        ShadowTextToSpeech tts = shadowOf((TextToSpeech) field.get(utils));
        // onInit is invoked by hand. With the default configuration locale the engine is set to
        // English, and a second init after the locale is changed to Taiwan picks Chinese.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ENGLISH, tts.getCurrentLanguage());
        activity.getResources().getConfiguration().setLocale(Locale.TAIWAN);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINESE, tts.getCurrentLanguage());

        // The string element holds double-escaped markup. XML parsing turns &amp;lt;b&amp;gt; into
        // &lt;b&gt;, a second unescape gives <b>, and that tag is stripped, while &amp;amp; ends
        // as &, giving the spoken text below.
        utils.TTSplay("<wddxPacket version='1.0'><header></header><data><string>開館時間 &amp;lt;b&amp;gt;9:00&amp;lt;/b&amp;gt; &amp;amp; 假日</string></data></wddxPacket>");
        assertEquals("開館時間 9:00 & 假日", tts.getLastSpokenText());

        // checkEarPulgin follows the AudioManager's wired-headset state and is false until that
        // state is switched on.
        assertFalse(utils.checkEarPulgin());
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        assertTrue(utils.checkEarPulgin());

        utils.TTSSTop();
        // TTSSTop leaves the engine shut down.
        assertTrue(tts.isShutdown());
    }

    @Test
    public void brightnessAndCrossDomain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setBrightness writes 0.3 into the window's screenBrightness and adds the keep-screen-on
        // flag; resetBrightness puts back -1.0, the platform value meaning no override.
        new Brightness().setBrightness(activity, 0.3f);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(0.3f, params.screenBrightness, 0f);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        new Brightness().resetBrightness(activity);
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);

        // Under Robolectric this call takes its failure path, as the message logged first under
        // the tag wokao shows.
        new JSBridge().enablecrossdomain41();
        assertEquals("enablecrossdomain error", ShadowLog.getLogsForTag("wokao").get(0).msg);
    }
}
