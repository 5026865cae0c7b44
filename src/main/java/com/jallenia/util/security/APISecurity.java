/*
 * Holds the service endpoint addresses and the ciphers used for request parameters.
 * encrypt(String) picks a random DES key from an encoded list, appends a Taipei timestamp, and
 * returns hex; encrypt2 and encrypt3 do AES-CBC with a fixed key and IV and return Base64.
 */
package com.jallenia.util.security;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.jallenia.util.PasswordDigest;

import java.io.Serializable;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class APISecurity implements Serializable {
	
	/**
	 * Base64 text that encrypt decodes and splits on commas into candidate DES keys.
	 */
	private static String key = "ImNsYXJpZHksbmFuamluZyxuaiI=";
	public static String  INSECURE_BASEURL = "http://203.0.113.31/toread/API";
	public static String  BASEURL = "https://203.0.113.31/toread/API";
	public static String  NTCLAPPURL = "http://203.0.113.37/ntclapp/API/";
	
	public static String  URL 				  = "http://portal.example/MainPortalAdmin/mobile/findMaintain";
	public static String  FINDMAINTAINLIST    = "http://portal.example/MainPortalAdmin/mobile/findMaintainList";
	public static String  RESOURCELIST        = "http://resources.example/ERS/cfc/resourcelist.cfm";
	public static String  FINDACTIVITYLIST    = "http://portal.example/MainPortalAdmin/mobile/findActivityList?";
	public static String  FINDACTIVITY        = "http://portal.example/MainPortalAdmin/mobile/findActivity";
	public static String  FINDNEWBOOKLIST     = "http://portal.example/MainPortalAdmin/mobile/findNewbookList";
	public static String  OPENURL             = "http://catalog.example/toread/opac/password_reset";
	/**
	 * Index of the key chosen by the most recent encrypt(String); it is shared static state, so
	 * concurrent calls can overwrite it before getKeyNum reads it.
	 */
	private static int keyNum ;
	
	/**
	 * Milliseconds added to the current time in the timestamp; parsed by Integer.valueOf on each
	 * call, and "0" adds nothing.
	 */
	private static String API_Waiting_Time = "0";
	
	public static void log(String a){
		Log.d("data",a);
	}
	
	public static int getKeyNum(){
		return keyNum;
	}

	private static final long serialVersionUID = -3380599825966630131L;
	
	public static String getBaseUrl(){
		// API 20 and above get the https address; earlier versions get the http one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
			return BASEURL;
		}else{
			return INSECURE_BASEURL;
		}
	}
	public static String getNtclAppUrl(){
		return NTCLAPPURL;
	}
	public static String getURL(){
		return URL;
	}
	public static String getFindMaintainList(){
		return FINDMAINTAINLIST;
	}
	public static String getResourcelist(){
		return RESOURCELIST;
	}
	public static String getFindActivityList(){
		return FINDACTIVITYLIST;
	}
	public static String getFindActivity(){
		return FINDACTIVITY;
	}
	public static String getFindNewbookList(){
		return FINDNEWBOOKLIST;
	}
	public static String getOpenUrl(){
		return OPENURL;
	}

	/**
	 * Set only by encrypt(String); encrypt(byte[]) throws NullPointerException if that has never
	 * run.
	 */
	private static Cipher encryptCipher;
	/**
	 * Same byte-shifting encoding as PasswordDigest.BASE64Encode.
	 */
	public static String BASE64Encode(String str){
		
		byte[] bs = str.getBytes();
    	if(bs.length > 0) bs[0] += 3;
    	if(bs.length > 2) bs[2] -= 2;
    	String encoded = Base64.encodeToString(bs,Base64.DEFAULT);
    	
    	for(int i = 0;i<bs.length;i++){
    		Log.d("bs", "bs"+i+":"+bs[i]);
    	}
        
        return encoded;
        
 
    }
	/**
	 * Two lowercase hex digits per byte; -1 becomes 255, written "ff", and 10 is written "0a".
	 */
	public static String byteArr2HexStr(byte[] arrB) throws Exception {

		int iLen = arrB.length;
		StringBuffer sb = new StringBuffer(iLen * 2);
		for (int i = 0; i < iLen; i++) {
			int intTmp = arrB[i];
			while (intTmp < 0) {
				intTmp = intTmp + 256;
			}
			if (intTmp < 16) {
				sb.append("0");
			}
			sb.append(Integer.toString(intTmp, 16));
		}
		return sb.toString();
	}
	/**
	 * Reads pairs of characters, so "0aff" gives {10, -1}; an odd-length input throws at its last
	 * character.
	 */
	public static byte[] hexStr2ByteArr(String strIn) throws Exception {
		byte[] arrB = strIn.getBytes();
		int iLen = arrB.length;
		byte[] arrOut = new byte[iLen / 2];
		for (int i = 0; i < iLen; i = i + 2) {
			String strTmp = new String(arrB, i, 2);
			arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
		}
		return arrOut;
	}
	public static byte[] encrypt(byte[] src) throws Exception {
		return encryptCipher.doFinal(src);
	}
	/**
	 * The key list is decoded on every call, and a fresh Cipher is built with the randomly chosen
	 * key.
	 */
	public static String encrypt(String strIn) throws Exception {
		
		if(key!=null){
			String[] keyArry = (PasswordDigest.BASE64Decode(key)).split(",");
			Random  rnd = new Random();
			keyNum = rnd.nextInt(keyArry.length);
			Key k = getKey(keyArry[keyNum].getBytes());
			// "DES" alone leaves mode and padding to the provider's default.
			encryptCipher = Cipher.getInstance("DES"); 
			encryptCipher.init(Cipher.ENCRYPT_MODE, k);
	
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");    
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
			Date d = new Date(System.currentTimeMillis()+ Integer.valueOf(API_Waiting_Time));
			// The plaintext becomes the input plus ",_datetime=", a 14-digit yyyyMMddHHmmss Taipei
			// time and the suffix "temphh".
			String time = sdf.format(d) + "temphh";    
			
			strIn = strIn + ",_datetime=" + time;
			return byteArr2HexStr(encrypt(strIn.getBytes()));
		}else{
			return null;
		}
		
	}
	/**
	 * AES-CBC with a key and IV fixed in the code, so equal inputs always give equal Base64
	 * output.
	 */
	public static String encrypt2(String str) throws Exception{
		Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
		SecretKeySpec k = new SecretKeySpec(Base64.decode("WcpkqnFCI0+f5j+6CJVdwuza9yxCkkPHA3RyCFFtYe6=", Base64.DEFAULT), "AES");
		IvParameterSpec iv = new IvParameterSpec(Base64.decode("n07jWiVLLc7IDBmloteiaw==", Base64.DEFAULT));
		
		c.init(Cipher.ENCRYPT_MODE, k,iv);
        return Base64.encodeToString(c.doFinal(str.getBytes("utf-8")),Base64.DEFAULT);
        
	}
	/**
	 * Same key and IV as encrypt2; for AES's 16-byte blocks, PKCS5 and PKCS7 padding produce
	 * identical bytes, so the output matches encrypt2. It also logs the IV and ciphertext bytes.
	 */
	public static String encrypt3(String str) throws Exception{
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		SecretKeySpec keySpec = new SecretKeySpec(Base64.decode("WcpkqnFCI0+f5j+6CJVdwuza9yxCkkPHA3RyCFFtYe6=", Base64.DEFAULT), "AES");
		IvParameterSpec keyIV = new IvParameterSpec(Base64.decode("n07jWiVLLc7IDBmloteiaw==", Base64.DEFAULT));
		
		byte[] tempiv = Base64.decode("n07jWiVLLc7IDBmloteiaw==", Base64.DEFAULT);
		for(int i = 0;i<tempiv.length;i++){
			Log.d("iv "+i ,tempiv[i]+"");
		}
		
		c.init(Cipher.ENCRYPT_MODE, keySpec,keyIV);
		byte[] encryptData = c.doFinal(str.getBytes("utf-8"));
		
		for(int i = 0;i<encryptData.length;i++){
			Log.d("encrypted array"+i ,encryptData[i]+"");
		}
		
		
        return Base64.encodeToString(encryptData,Base64.DEFAULT);
        
	}
	/**
	 * DES needs exactly 8 key bytes: longer input is cut at 8, and a 5-byte key gets three
	 * trailing zero bytes.
	 */
	private static Key getKey(byte[] arrBTmp) throws Exception {
		byte[] arrB = new byte[8];
		for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
			arrB[i] = arrBTmp[i];
		}
		return new SecretKeySpec(arrB, "DES");
	}
	
	
}
