/*
 * Fetches push-message content (products and coupons) for a beacon from a REST server and exposes
 * it through a shared static Push_message. The constructor fixes the server URL and fills
 * Push_message with placeholders. Each query builds a JSON body of request arguments, posts it
 * through ServerRequestTask, waits for the reply and parses it with Gson. Every failure path,
 * including an empty or unparsable reply, replaces Push_message with placeholder values carrying a
 * status text instead of throwing. The URL, timeout, account and result are static, so all
 * instances share them and the latest constructor or query wins.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Coupons;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Products;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Result_content;

public class BeaconContent {


    Context context;
    String TAG = "BeaconContent";
    static String api_url;
    static Integer timeout;
    public static Beacon_list Beacon_list;
    public static Push_message Push_message;
    static String userAccount = "";
    /**
     * The background task sets this when the HTTP library throws; the query methods read it only
     * to decide whether to log a connectivity hint after a parse error.
     */
    static Boolean HttpRequestFailFlag = false; //記錄 http request 是否曾失敗
    public static String serverIP = ""; //server IP 位置
    public static String serverDomain = ""; //server Domain 位置

    private String device_id = "";
    private String sdk_version = "V2.5";
    private String sdk_release_time = "201609221200";

    public BeaconContent(String server){
        timeout = 10000;
        //如果沒有輸入SERVER IP 或是IP為空值 使用預設值
        serverIP = (server.equals("") || server.isEmpty())?"203.0.113.10" : server;
        api_url = "http://" + serverIP + "/api/rest/";
        // Build.SERIAL becomes the device_id field sent with every query.
        device_id = Build.SERIAL;
        // Fills Push_message so callers reading it before the first query get placeholder text
        // rather than null.
        setDefaultValue(0, "尚未向伺服器查詢");
    }

    //製作JSON 字串
    private String createJsonString(String[] ParamsName, String[] ParamsData) {
        // Wraps the pairs under an "args" key, e.g. names {"a"} and values {"1"} give
        // {"args":{"a":"1"}}; ParamsData must be at least as long as ParamsName, matched by index.
        JSONObject obj_main = new JSONObject();
        JSONObject obj_args = new JSONObject();

        try {
            for (int i=0;i<ParamsName.length;i++) {
                obj_args.put(ParamsName[i], ParamsData[i]);
            }
            obj_main.put("args",obj_args);
            return obj_main.toString();
        } catch (JSONException e) {
            Log.d(TAG, "createJsonString - JSONException: \n" + e.getMessage());
            // On a JSON error the exception message itself is returned and is then sent as the
            // request body.
            return e.getMessage();
        }
    }

    //設定預設值
    private static void setDefaultValue(Number num, String str) {
        // Replaces the shared Push_message with a new object whose text fields hold str and whose
        // numbers hold num, with exactly one product and one coupon, so readers can take the first
        // list entry without checking for empty lists.
        Push_message = new Push_message();
        Push_message.result_content = new Result_content();
        Push_message.error_msg = str;
        Push_message.method = str;
        Push_message.resource = str;
        Push_message.result = str;
        Push_message.result_content.contentType = str;
        //初始化 JSON products
        List<Products> products0 = new ArrayList<Products>();
        Products temp_products = new Products();
        temp_products.setSellerName(str);
        temp_products.setSellerDescription(str);
        temp_products.setProductBriefDescription(str);
        temp_products.setProductDetailDescription(str);
        temp_products.setOthers(str);
        temp_products.setOriginPrice(num);
        temp_products.setSellPrice(num);
        temp_products.setDiscount(str);
        temp_products.setQuantity(num);
        temp_products.setSurplus(num);
        temp_products.setPhotoUrl(str);
        temp_products.setValidStartDate(str);
        temp_products.setValidEndDate(str);
        products0.add(temp_products);
        Push_message.result_content.products = products0;

        //初始化 JSON coupons
        List<Coupons> coupons0 = new ArrayList<Coupons>();
        Coupons temp_coupons = new Coupons();
        temp_coupons.setSellerName(str);
        temp_coupons.setSellerDescription(str);
        temp_coupons.setCouponBriefDescription(str);
        temp_coupons.setCouponDetailDescription(str);
        temp_coupons.setOthers(str);
        temp_coupons.setQuantity(num);
        temp_coupons.setSurplus(num);
        temp_coupons.setPhotoUrl(str);
        temp_coupons.setValidStartDate(str);
        temp_coupons.setValidEndDate(str);
        coupons0.add(temp_coupons);
        Push_message.result_content.coupons = coupons0;
    }

    /* Push_message */

    //query beaconContent (beacon_qr_code, key)
    public Push_message beaconContent(String qrcode, String key) {
        // The beacon id is the second dash-separated segment, e.g. "abc-42-x" gives "42"; a code
        // without a dash gives one part and returns the placeholder without contacting the server.
        String[] qrcode_parts = qrcode.split("-");
        if (qrcode_parts.length < 2) {
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }
        String beacon_id = qrcode_parts[1];
        String url = api_url + "notifications/push_message_by_id";
        String json_str = "";

        //製作JSON資料 key 需要與下面順序對應
        String[] key_str =  {"beacon_id","key","device","device_id","device_account","sdk_version","sdk_release_time"};
        // userAccount stays empty until setUserAccount is called.
        String[] value_str = {beacon_id,key,"android",device_id,userAccount,sdk_version, sdk_release_time};

        json_str = createJsonString(key_str, value_str);

        String get_return = "";
        try {
            //send ajax request
            get_return = new ServerRequestTask().execute(new String[]{url, json_str}).get();
            // Gson gives null for the empty body the task returns on a non-OK status; a non-JSON
            // body such as an exception message raises JsonSyntaxException below.
            Push_message = new Gson().fromJson(get_return, Push_message.class);

            if (Push_message == null) {
                setDefaultValue(0, "查詢發生錯誤");
            } else if (Push_message.getResource()==null) {
                setDefaultValue(0, "未指派推播");
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "beaconContent - InterruptedException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
        } catch (ExecutionException e) {
            Log.d(TAG, "beaconContent - ExecutionException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
        } catch (JsonSyntaxException e) {
            if(HttpRequestFailFlag) {
                Log.d(TAG, "請確認網路連線是否正常?");
            }
            Log.d(TAG, e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
        }

        // Returns the shared static object; a later query points Push_message at a new object,
        // while references already returned keep the older one.
        return Push_message;
    }

    //query beaconContentByBeaconID (beacon_id, key)
    public Push_message beaconContentByBeaconID(String iii_uuid, String key) {
        // Same request and error handling as beaconContent, except the argument is used directly
        // as beacon_id without splitting.
        String beacon_id = iii_uuid;
        String url = api_url + "notifications/push_message_by_id";
        String json_str = "";

        //製作JSON資料 key 需要與下面順序對應
        String[] key_str =  {"beacon_id","key","device","device_id","device_account","sdk_version","sdk_release_time"};
        String[] value_str = {beacon_id,key,"android",device_id,userAccount,sdk_version, sdk_release_time};

        json_str = createJsonString(key_str, value_str);

        String get_return = "";
        try {
            //send ajax request
            get_return = new ServerRequestTask().execute(new String[]{url, json_str}).get();
            Push_message = new Gson().fromJson(get_return, Push_message.class);

            if (Push_message == null) {
                setDefaultValue(0, "查詢發生錯誤");
            } else if (Push_message.getResource()==null) {
                setDefaultValue(0, "未指派推播");
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "beaconContent - InterruptedException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
        } catch (ExecutionException e) {
            Log.d(TAG, "beaconContent - ExecutionException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
        } catch (JsonSyntaxException e) {
            if(HttpRequestFailFlag) {
                Log.d(TAG, "請確認網路連線是否正常?");
            }
            Log.d(TAG, e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
        }

        return Push_message;
    }

    //設定 device account
    public void setUserAccount(String account) {
        // Static, so the account is sent as device_account by every instance's later queries.
        userAccount = account;

    }


    //ajax
    private class ServerRequestTask extends AsyncTask<String, Long, String> {

        @Override
        protected String doInBackground(final String... inputs) {
            String rtnValue = "";
            try {
                // inputs[0] is the URL and inputs[1] the JSON body, as passed by the query
                // methods.
                Log.e(TAG, "HTTP Start:" + inputs[0]);
                //send json data
                HttpRequest request = HttpRequest.post(inputs[0]);

                // The timeout set in the constructor (10000 ms) bounds both connecting and
                // reading.
                request.contentType("application/json").accept("application/json").connectTimeout(timeout.intValue())
                        .readTimeout(timeout.intValue()).useCaches(false);
                request.send(inputs[1]);

                Log.e(TAG, "Send json data done.");

                // A non-OK status leaves rtnValue empty, which the caller turns into the error
                // placeholder.
                if (request.ok()){
                    //http request ok
                    Log.e(TAG, "Http Status OK");
                    rtnValue = request.body();

                } else {
                    Log.i(TAG, "Http Status Not OK.");
                }
            } catch (HttpRequest.HttpRequestException exception) {
                // Library failures such as no connection return the exception message as the body,
                // which the caller then tries to parse as JSON.
                Log.d(TAG, "getServerDataTask - HttpRequestException: \n" + exception.getMessage() + "\n請確認網路連線是否正常?");
                HttpRequestFailFlag = true;
                rtnValue = exception.getMessage();
            } catch (Exception e) {
                Log.d(TAG, "getServerDataTask: \n" + e.getMessage());
                // This runs on the background thread and replaces the shared Push_message; the
                // caller reassigns it again after handling the returned message.
                setDefaultValue(0, "查詢發生錯誤");
                rtnValue = e.getMessage();
            }

            return rtnValue;
        }

        /**
         * Left empty because the query methods collect the result through get() instead of this
         * callback.
         */
        @Override
        protected void onPostExecute(final String success) {

        }

        @Override
        protected void onProgressUpdate(final Long... values) {

        }
    }


}
