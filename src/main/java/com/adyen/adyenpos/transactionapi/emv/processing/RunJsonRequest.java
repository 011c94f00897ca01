package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAuthorizedException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.TLSSocketFactory;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Helper for json request to backoffice and device.
 */
public class RunJsonRequest {

    private final static String tag = "adyen-lib-" + RunJsonRequest.class.getSimpleName();

    private static final String AUTHORIZATION = "authorization";

    private static final String JAAS_TOKEN = "jaastoken";

    private static final String CONTENT_TYPE = "Content-Type";

    //Default value for json version header parameter
    public static final String DEFAULT_JSON_VERSION = "1";

    //Address for Bluetooth direct connection
    private static final String BLUETOOTH_REMOTE_URL = "http://bluetooth-remote/json/%s/posreg/";


    //TLS Socket factory Singleton for HTTPS communication with back-office
    private static TLSSocketFactory tlsSocketFactory;

    /**
     * Created on first use and reused for every later back-office HTTPS call.
     */
    private static TLSSocketFactory getTLSSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        if (tlsSocketFactory == null) {
            tlsSocketFactory = new TLSSocketFactory(null, null ,null);
            Log.d(tag, "TLSSocketFactory (backoffice communication) has been initialized");
        }
        return tlsSocketFactory;
    }

    /****************************************************************************************************************
     *
     * Request to the payment device
     *
     ******************************************************************************************************************/
    /**
     * Sends specified JSON message to the specified payment device
     * @param functionName the name of the function
     * @param requestJson the JSON Message to be sent
     * @param device the device to send to
     * @param context  any context to use to get e.g. preferences values that are used
     * @param forceauth
     * @return the response string from the payment device
     * @throws Exception
     */
    public static  Object exchangeWithDevice(String functionName, JSONObject requestJson, DeviceInfo device, Context context, boolean forceauth) throws Exception {
        // Zero retries means exactly one attempt.
        return exchangeWithDevice(functionName, requestJson, device, context, forceauth, 0);
    }

    /**
     * Sends specified JSON message to the specified payment device
     * @param functionName the name of the function
     * @param requestJson the JSON Message to be sent
     * @param device the device to send to
     * @param context  any context to use to get e.g. preferences values that are used
     * @param maxNrOfRetries the number of times a connections attempt is retried
     * @return the response string from the payment device
     * @throws Exception
     */
    public static Object exchangeWithDevice(String functionName, JSONObject requestJson, DeviceInfo device, Context context, boolean forceauth, int maxNrOfRetries) throws Exception {
        // A null device throws before any preference is read or written.
        if (device == null) {
            throw new NoDefaultDeviceException();
        }

        // get the username and password
        String user = null;
        DevicePreferences preferences = new DevicePreferences(context);


        // A username is used only for registered devices. For others, no basic auth header is
        // built, and a token is added only when forceauth is set.
        if (device.isRegistered()) {
            Preferences prefs = new Preferences(context);
            user = prefs.getUrlUsername();
        }

        // build the url from the device description - support for bluetooth
        String url;
        String version = DEFAULT_JSON_VERSION;
        if(device.getConnectionType() == DeviceInfo.TYPE_BT){


            //backup the mac address for further usage
            preferences.setMacAddress(device.getDeviceId());
            //build the url
            url = String.format(BLUETOOTH_REMOTE_URL, version);
        } else{
            url = device.getWifiUrl(version);
        }

        Log.i(tag, "exchanging " + functionName + " with device " + device.toString());
        // The function name is appended directly, so the base URL must already end with "/". With
        // "identify", the Bluetooth URL ends in "/posreg/identify".
        url = url + functionName;
        return exchange(url, requestJson, user, null, context, device, forceauth, maxNrOfRetries);
    }


    /****************************************************************************************************************
     *
     * Request to the PSP's back-office sync endpoint
     *
     ******************************************************************************************************************/
    public static JSONObject exchangeWithPspSync(String callName, JSONObject request, Context context) throws Exception{
        return exchangeWithBO(Constants.getPspSyncUrl(), callName, request, context);
    }

    /****************************************************************************************************************
     *
     * Request to the PSP's back-office custom payment endpoint
     *
     ******************************************************************************************************************/
    public static JSONObject exchangeWithPspCustomPayment(String callName, JSONObject request, Context context) throws Exception{
        return exchangeWithBO(Constants.getPspCashPaymentUrl(), callName, request, context);
    }

    /**
     * Processes REST call to the backoffice end-point at {url}/{callName}.
     */
    public static JSONObject exchangeWithBO(String url, String callName, JSONObject request,Context context) throws Exception {
        // The back-office URL is url + "/" + callName. Headers are built with forceauth false, so
        // a token is sent only when a username is configured.
        String user;

        Preferences prefs = new Preferences(context);
        user = prefs.getUrlUsername();

        Map<String, String> headers = prepareAuthenticationHeaders(user, null, context, false);

        URL pspSyncUrl = new URL(url + "/" + callName);

        HttpURLConnection connection  = (HttpURLConnection)pspSyncUrl.openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection sslConnection = (HttpsURLConnection)connection;
            sslConnection.setSSLSocketFactory(getTLSSocketFactory());
            Log.i(tag, "HTTPS connection setup");
        }

        OutputStream outputStream = null;
        InputStream in = null;
        boolean readData = false;
        JSONObject jsonObject;
        for(Map.Entry<String,String> header : headers.entrySet()){
            connection.setRequestProperty(header.getKey(),header.getValue());
        }
        connection.setRequestProperty("content-type","application/json");
        connection.setRequestMethod("POST");

        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Connect and read each time out after 60000 ms.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        try {
            outputStream = connection.getOutputStream();
            outputStream.write(request.toString().getBytes());

            outputStream.flush();

            // 200 parses the body as JSON, and 401 throws NotAuthorizedException. Any other status
            // parses the error stream as JSON, so a non-JSON error body throws a JSONException, and
            // a missing error stream throws an IOException carrying the status code.
            if (connection.getResponseCode() == 200) {
                readData = true;
                in = connection.getInputStream();
                String strResponse = convertStreamToString(in);
                Log.i(tag, String.format("JSON response from back office: %s",strResponse));
                jsonObject = new JSONObject(strResponse);
            }else if(connection.getResponseCode() == 401){
                //401 - unauthorized
                throw new NotAuthorizedException();
            }else{
                //other response code the are returned with message
                Log.i(tag, "response code: " + connection.getResponseCode());
                InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) {
                    throw new IOException("response code: " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                String line;
                String response = new String();
                while ((line=reader.readLine()) != null) {
                    Log.i(tag, "response: " + line);
                    response = response.concat(line);
                }
                reader.close();
                jsonObject = new JSONObject(response);
            }
        }finally {
            if(outputStream != null) {
                try{
                    outputStream.close();
                } catch (Exception e){
                    LogDiagnose.e(tag, "error closing output stream", e, false);
                }
            }
            // readData is true only on the 200 branch. The error-stream reader is closed inside
            // its own branch.
            if(readData) {
                try{
                    in.close();
                }catch (Exception e){
                    LogDiagnose.e(tag, "error closing input  stream", e, false);
                }
            }
            try{
                connection.disconnect();
            }catch (Exception e){
                LogDiagnose.e(tag, "error disconnect connection", e, false);
            }
        }
        return jsonObject;
    }

    /**
     * Only Bluetooth devices (connection type 2) are contacted here. For any other device, or a
     * null one, nothing is sent and null is returned.
     */
    private static String exchange(String url, JSONObject requestJSON, String user, String pass, Context context, DeviceInfo device, boolean forceauth, int maxNrOfRetries) throws Exception {
        Log.i(tag, String.format("exchange started, using lib:%s", "1.19.4"));

        // authentication via basic auth or jaastoken
        Map<String, String> headers = new HashMap<String, String>();

        Preferences prefs = new Preferences(context);
        String token = prefs.getToken();

        // With no username, no authorization header is added. With a username but no token, basic
        // auth uses the password (a null password becomes ""). With both, basic auth with an empty
        // password is sent plus the jaastoken header.
        if(Text.isEmptyOrNull(user))
        {
            Log.i(tag, "no username - no basic auth");

        } else {
            Log.i(tag, "we have a username");

            if(Text.isEmptyOrNull(token)){
                Log.i(tag, "we don't have a token");

                // we have a username and no token, so build the basic auth parameter
                String pw = null==pass ? "" : pass;
                headers.put(AUTHORIZATION, mkBasicAuth(user, pw));
            } else {
                Log.i(tag, "we have a token for user '" + user + "'");

                // we have a user and a token
                // we still use basic auth and also add the auth-token
                headers.put(AUTHORIZATION, mkBasicAuth(user, ""));
                headers.put(JAAS_TOKEN, token);
            }
        }


        // forceauth adds jaastoken even without a username, using whatever preferences hold,
        // including an empty or null token.
        if (forceauth) {
            headers.put(JAAS_TOKEN, token);
        }

        Log.i(tag, String.format("url:[%s]", url));


        // only the bluetooth connection is handled here
        if(device != null && device.getConnectionType() == DeviceInfo.TYPE_BT){
            // maxNrOfRetries + 1 attempts, so 2 gives 3 attempts. Failed attempts are retried at
            // once with no delay, and the last failure is rethrown.
            for(int i = 0; i <= maxNrOfRetries; i++) {
                Log.d(tag, "Bluetooth connection post attempt: "+(i+1));
                try {
                    byte[] resp;
                    if (requestJSON != null) {
                        // Content-Type is set only when a body exists. A null request posts zero
                        // bytes without it.
                        headers.put(CONTENT_TYPE, "application/json");
                        resp = new UrlPostClient().postToUrl(BtConnection.getHandler(), url, headers, requestJSON.toString().getBytes(), UrlPostClient.DEFAULT_BT_JSON_TIMEOUT);
                    } else {
                        resp = new UrlPostClient().postToUrl(BtConnection.getHandler(), url, headers, new byte[0], UrlPostClient.DEFAULT_BT_JSON_TIMEOUT);
                    }
                    // The reply is decoded as UTF-8. Each attempt allows 60000 ms.
                    String response = new String(resp, "UTF8");
                    Log.i(tag, "MIURA JSON RESPONSE: " + response);
                    
                    return response;
                }catch (Exception e){
                    if(i==maxNrOfRetries) {
                        LogDiagnose.e(tag, "FAILED - Maximum number of attempts has been reached. ", e, true);
                        throw e;
                    }
                    LogDiagnose.e(tag, "FAILED; attempt: "+(i+1), e, true);
                }
            }
        }

        return null;
    }
    /**
     * authentication via basic auth or jaastoken
     */
    private static Map<String, String> prepareAuthenticationHeaders(String user,String pass, Context context,boolean forceauth)
    {
        Map<String, String> headers = new HashMap<String, String>();
        Preferences prefs = new Preferences(context);
        String token = prefs.getToken();

        if(Text.isEmptyOrNull(user))
        {
            Log.i(tag, "no username - no basic auth");
        } else {
            Log.i(tag, "we have a username");

            if(Text.isEmptyOrNull(token)){
                Log.i(tag, "we dont have a token");

                // we have a username and no token, so build the basic auth parameter
                String pw = null==pass ? "" : pass;
                headers.put(AUTHORIZATION, mkBasicAuth(user, pw));
            } else {
                Log.i(tag, "we have a token for user '" + user + "'");

                // we have a user and a token
                // we still use basic auth and also add the auth-token
                headers.put(AUTHORIZATION, mkBasicAuth(user, ""));
                headers.put(JAAS_TOKEN, token);
            }
        }

        if (forceauth) {
            headers.put(JAAS_TOKEN, token);
        }

        return headers;
    }

    /**
     * returns string: "Basic <Base64.encode(theUser + ":" + thePw)>"
     */
    protected static String mkBasicAuth(String theUser, String thePw) {
        // Example: user "u" with password "p" encodes "u:p" as "dTpw", giving "Basic dTpw".
        // NO_WRAP keeps line breaks out of the header value. An empty password still yields "u:".
        return "Basic " + new String(Base64.encode((theUser + ":" + thePw).getBytes(), Base64.NO_WRAP));
    }

    /**
     * A null stream returns "". Otherwise the stream is read as UTF-8 in 8 KB chunks and is always
     * closed, even when reading fails.
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[8 * 1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }


}
