/*
 * Prepares request bodies for an HTTP JSON service and sends them from Android code. Constructing
 * an ApiRequester stores the Context and rebuilds two static lists of 16 hex strings. Each string
 * XORs every byte of a 32-hex-digit key with a round number from 0 to 15. Because those lists are
 * static, every new instance clears and refills the lists that all instances share. toJsonArgs
 * wraps parallel name and value arrays as a JSON object under "args", and postJsonAsync sends such
 * a body as a POST on a new background thread. The outcome reaches the caller only as a Message
 * sent to the supplied Handler, never as a return value.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequester {
	/**
	 * These settings are public and mutable, so any caller can change them for every instance;
	 * postJsonAsync takes its URL as an argument and uses its own fixed 10-second timeouts instead
	 * of defaultTimeout.
	 */
	public static String baseUrl = "";
	public static int defaultTimeout = 20;
	public static int defaultRetryCount = 20;
	/**
	 * Each key is read as 32 hex digits, two per byte; the constructor derives secretRounds from
	 * priKey and secretRounds2 from priKey3.
	 */
	static String priKey = "E2C56DB5DFFB48D2B060D0F5A71096E0";
	static String priKey2 = "E88B80B335B34FD6894A7A25D8AB2ADF";
	static String priKey3 = "E88B80B335B34FD6894A7A25D8AB2ADF";
	
	/**
	 * Fixed at 16 bytes, the same count as the byte pairs in each key string.
	 */
	static byte[] primaryByte = new byte[16];
	static byte[] decryptKey = new byte[16];
	//including 16 hex strings, length of each string is 16*2=32.
	static ArrayList<String> secretRounds = new ArrayList<String>();
	/**
	 * Filled the same way as secretRounds, but from priKey3.
	 */
	static ArrayList<String> secretRounds2 = new ArrayList<String>();
	
	Context context;
	/**
	 * Tag used for every log line this class writes.
	 */
	private String TAG = "Global";
	
	public ApiRequester( Context context) {
		this.context = context;
		
		// Both lists are static, so this runs on every construction and replaces whatever an
		// earlier instance built.
		computeRoundKeys( priKey);
		computeRoundKeys2( priKey3);
	}
	
	// Builds 16 variants of the key: in round i every byte of the key is XORed with i.
	private void computeRoundKeys(String mainKey) {


		// Clearing first keeps the list at exactly 16 entries, however many instances are built.
		secretRounds.clear(); 
		String oneKeyHex = "";
        
		// mainKey must hold at least 32 hex digits: a shorter string throws
		// StringIndexOutOfBoundsException from substring, and a non-hex digit throws
		// NumberFormatException, leaving the list partly filled after the clear. Round 0
		// reproduces the key itself in uppercase, since XOR with 0 changes nothing.
		for(int i = 0; i < 16;i++)//XOR with round value for each round
        {
            // Each pair of hex digits is parsed as one byte (0 to 255) and XORed with i; since i
            // is below 16, only the low four bits change and the result still fits in two hex
            // digits. Results of 15 or less print as one digit, hence the leading "0": a pair "0A"
            // (10) in round 3 gives 9, written "09", while a byte of 32 in round 5 gives 37,
            // written "25".
            if(( i ^ Integer.parseInt( mainKey.substring(0, 2), 16)) > 15 )
            {
            	// The first pair assigns instead of appending, which resets the string each round;
            	// appending here would carry the previous round's 32 digits into the next key.
            	oneKeyHex = Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 0, 2), 16)).toUpperCase();        	
            }else{
            	oneKeyHex = "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring(0, 2), 16)).toUpperCase();
            }
            
            // The other fifteen pairs repeat the same step at offsets 2 to 30 and append, so a
            // finished entry is always 32 uppercase hex digits.
            if(( i ^ Integer.parseInt( mainKey.substring( 2, 4), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 2, 4), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 2, 4), 16)).toUpperCase();
            }
            
            if(( i ^ Integer.parseInt( mainKey.substring( 4, 6), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 4, 6), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 4, 6), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 6, 8), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 6, 8), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 6, 8), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 8, 10), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 8, 10), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 8, 10), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 10, 12), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 10, 12), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 10, 12), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 12, 14), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 12, 14), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 12, 14), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 14, 16), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 14, 16), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 14, 16), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 16, 18), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 16, 18), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 16, 18), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 18, 20), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 18, 20), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 18, 20), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 20, 22), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 20, 22), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 20, 22), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 22, 24), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 22, 24), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 22, 24), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 24, 26), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 24, 26), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 24, 26), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 26, 28), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 26, 28), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 26, 28), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 28, 30), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 28, 30), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 28, 30), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 30, 32), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 30, 32), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 30, 32), 16)).toUpperCase();
            }
            // Entries are added in round order, so index i holds the key for round i.
            secretRounds.add(oneKeyHex);
        }
	}
	
	
	// Same as computeRoundKeys, filling secretRounds2.
	private void computeRoundKeys2(String mainKey) {


		// Reset here too, so the list holds only the 16 keys derived from the string the
		// constructor passes, priKey3.
		secretRounds2.clear(); 
		String oneKeyHex = "";
        
		// Uses the same per-byte XOR, zero padding and input-length rules as computeRoundKeys.
		for(int i = 0; i < 16;i++)//XOR with round value for each round
        {
            if(( i ^ Integer.parseInt( mainKey.substring(0, 2), 16)) > 15 )
            {
            	oneKeyHex = Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 0, 2), 16)).toUpperCase();        	
            }else{
            	oneKeyHex = "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring(0, 2), 16)).toUpperCase();
            }
            
            if(( i ^ Integer.parseInt( mainKey.substring( 2, 4), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 2, 4), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 2, 4), 16)).toUpperCase();
            }
            
            if(( i ^ Integer.parseInt( mainKey.substring( 4, 6), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 4, 6), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 4, 6), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 6, 8), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 6, 8), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 6, 8), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 8, 10), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 8, 10), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 8, 10), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 10, 12), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 10, 12), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 10, 12), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 12, 14), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 12, 14), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 12, 14), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 14, 16), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 14, 16), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 14, 16), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 16, 18), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 16, 18), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 16, 18), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 18, 20), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 18, 20), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 18, 20), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 20, 22), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 20, 22), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 20, 22), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 22, 24), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 22, 24), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 22, 24), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 24, 26), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 24, 26), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 24, 26), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 26, 28), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 26, 28), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 26, 28), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 28, 30), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 28, 30), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 28, 30), 16)).toUpperCase();
            }
            if(( i ^ Integer.parseInt( mainKey.substring( 30, 32), 16)) > 15 )
            {
            	oneKeyHex += Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 30, 32), 16)).toUpperCase();
            }else{
            	oneKeyHex += "0" + Integer.toHexString(i ^ Integer.parseInt( mainKey.substring( 30, 32), 16)).toUpperCase();
            }
            // Appended in round order, so index i is round i.
            secretRounds2.add(oneKeyHex);
        }
	}
	
	/**
	 * Pairs columnName[i] with value[i]: value must be at least as long as columnName or the loop
	 * throws ArrayIndexOutOfBoundsException, and extra values are ignored. A repeated name keeps
	 * only its last value, because put replaces an existing mapping. Empty arrays give
	 * {"args":{}}.
	 */
	public String toJsonArgs(String[] columnName, String[] value) {
		JSONObject json = new JSONObject();
		JSONObject arg = new JSONObject();
		try {
			for(int i = 0; i < columnName.length; i++) {
				arg.put(columnName[i], value[i]);
			}
			
			// The arguments are nested one level down: names {"id"} and values {"7"} give
			// {"args":{"id":"7"}}.
			json.put("args", arg);
			Log.i(TAG, json.toString());
			
			return json.toString();
		}
		catch (JSONException e) {
			Log.i(TAG, "createJsonString - JSONException: \n"+e.getMessage());
			
			// On JSONException the exception's message is returned in place of JSON, so the result
			// is not always a JSON string.
			return e.getMessage();
		}										
	}
		
	/**
	 * Returns at once. The request runs on its own thread because Android does not allow network
	 * calls on the main thread, and the result reaches h as a Message handled on h's own thread.
	 */
	public void postJsonAsync(final String url, final String strPostBody, final Handler h) {
				
		new Thread(new Runnable() {
			 public void run() { 
				 try {
					Log.e(TAG, "HTTP Start:" + url);
					HttpRequest httpRequest = HttpRequest.post(url);	

					httpRequest.contentType("application/json");
					httpRequest.accept("application/json");
					// Connect and read timeouts are fixed at 10000 ms each for this request.
					httpRequest.connectTimeout(10000);
					httpRequest.readTimeout(10000);
					httpRequest.useCaches(false);

					Log.e(TAG, strPostBody);
					
					// send writes the body; a connection failure surfaces as a runtime exception,
					// which the catch below handles.
					httpRequest.send(strPostBody);
					
					Log.e(TAG, "Send json data done.");
					
					Message m = new Message();
		    		Bundle b = new Bundle();
		    		
					// ok() is true only for status 200; any other status, including other 2xx
					// codes, takes the else branch.
					if (httpRequest.ok()){
					    
						Log.e(TAG, "Status OK");
						  
					    // body() reads the whole response as a string on this background thread
					    // before the message is sent.
					    b.putString("responseBody", httpRequest.body());
					    
					    Log.e(TAG, "got response data.");			
					    
					    m.setData(b);
					    // what 1 marks success with the body under "responseBody", and what 0
					    // marks failure.
					    m.what = 1;
					    h.sendMessage(m);
					}
					else {
						Log.i(TAG, "Status Not OK.");
					    
					    // The Bundle is not attached on this path, so for a non-OK status the
					    // handler finds no "responseBody" and must rely on what alone.
					    m.what = 0;
					    h.sendMessage(m);						
					}						    							    
				}
				catch (Exception e) {										 	
					Log.d(TAG,"http error: \n"+e.getMessage());
					Log.i(TAG, "Status Not OK." );	
					
					Message m = new Message();
		    		Bundle b = new Bundle();
					// On an exception the error text goes under "responseBody", so with what 0
					// that key may hold an error message or be absent; getMessage itself may also
					// return null.
					b.putString("responseBody", e.getMessage());
					m.setData(b);
					m.what = 0;
					h.sendMessage(m);					
				}
			 }
       }).start();	
		
	}	

	
}
