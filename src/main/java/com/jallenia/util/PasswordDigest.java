/*
 * Simple string transforms: a Base64 encoding that shifts two bytes first, a plain Base64 decode,
 * a hex re-encoding of an MD5 hash, and a byte-wise comparison of two strings.
 */
package com.jallenia.util;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordDigest {
    public static String BASE64Encode(String str){
    	
    	// Byte 0 is raised by 3 and byte 2 lowered by 2, with wrapping byte arithmetic; for "abc",
    	// bytes 97,98,99 become 100,98,97 and are encoded as "dba".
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
     * Plain Base64 decode; it does not reverse the byte shifts that BASE64Encode applies.
     */
    public static String BASE64Decode(String str){
        return new String (Base64.decode(str,Base64.DEFAULT));
    }
    
	/**
	 * A null input is hashed as the empty string; null is returned only when MD5 is unavailable.
	 */
	public static String digest(String plainText)
	{	//get md5 encrypted string
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			StringBuilder MStr = new StringBuilder();
			byte[] a;
			if (plainText == null)
				a = digest.digest("".getBytes());
			else
				a = digest.digest(plainText.getBytes());
			for (int i = 0; i < a.length; i++) {
				int intValue = a[i];
		      	// Maps each signed byte into 0..255: -128 becomes 0, written "00", and 0 becomes
		      	// 128, written "80", giving 32 hex characters.
		      	intValue += 128;
		      	if (intValue < 16) {
		      		MStr.append('0');
		      	}
		      	MStr.append(Integer.toHexString(intValue));
		     }
			
			byte[] b = MStr.toString().getBytes();
			StringBuilder ret = new StringBuilder();
			
			int count = 3;
	        for (int i = 0; i < b.length; i++) {  
	        	 
	        	int cc = 0;
	        	// At each index divisible by 3, 97 is added to the character code before hex
	        	// formatting, so '8' (56) gives "99" at index 0 but "38" at index 1; each
	        	// character yields two hex digits.
	        	if(i % count == 0) cc = 97;
	            
	             ret.append(Integer.toHexString(b[i] + cc));
	        }  
	        Log.d("test",ret.toString());
	        return  ret.toString();
		}catch (NoSuchAlgorithmException e)
		{
		}
		
		return null;
	} 
	public static boolean isEqual(String a,String b){
		// Compares bytes without short-circuiting; a null argument throws NullPointerException.
		return MessageDigest.isEqual(a.getBytes(),b.getBytes());
	}
	public static void Log(String msg){
	}
}
