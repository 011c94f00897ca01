package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.library.DeviceInfo;
import com.adyen.library.ServerMode;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAuthorizedException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.PosRegisterService;
import com.adyen.services.payment.PaymentService;
import com.adyen.services.payment.PosService;
import com.adyen.services.posregistersync.PosRegisterSyncService;
import com.adyen.services.posregistration.PosRegistrationService;
import com.adyen.transport.TLSSocketFactory;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class RunSoapRequest {

	private final static String tag = "adyen-lib-" + RunSoapRequest.class.getSimpleName();
	public static final String DEFAULT_SOAP_VERSION = "v19";
	private static final String BLUETOOTH_REMOTE_URL = "http://bluetooth-remote/posregister/services/PosRegister/%s";

	private static final String AUTHORIZATION = "authorization";
	private static final String JAAS_TOKEN = "jaastoken";
    private static final String GZIP_COMPRESSION = "gzip";
	private static final String DEFLATE_COMPRESSION = "deflate";

	private static TLSSocketFactory tlsSocketFactoryWithNoCertVerification;
	private static TLSSocketFactory tlsSocketFactory;

	// Returns either tlsSocketFactoryWithNoCertVerification or tlsSocketFactory
	// depending on the flag certificateVerificationDisabled.
	// The socket factories are loaded once, lazily.
	// - tlsSocketFactoryWithNoCertVerification: Used for device communication
	//   which disables certificate check.
	// - tlsSocketFactory: Used for backoffice communication and proper certificate checking
	//   is performed.
	private static TLSSocketFactory getTLSSocketFactory(boolean certificateVerificationDisabled)
			throws NoSuchAlgorithmException, KeyManagementException {
		TLSSocketFactory tlsSocketFactoryToReturn;
		if(certificateVerificationDisabled) {
			if(tlsSocketFactoryWithNoCertVerification == null) {
				tlsSocketFactoryWithNoCertVerification = new
						TLSSocketFactory(new KeyManager[0], new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
				Log.d(tag, "TLSSocketFactory (device communication) has been initialized");
			}
			tlsSocketFactoryToReturn = tlsSocketFactoryWithNoCertVerification;
		} else {
			if (tlsSocketFactory == null) {
				// Proper certification check is performed
				tlsSocketFactory = new TLSSocketFactory(null, null, null);
				Log.d(tag, "TLSSocketFactory (backoffice communication) has been initialized");
			}
			tlsSocketFactoryToReturn = tlsSocketFactory;
		}
		return tlsSocketFactoryToReturn;
	}

	/**
	 * talk to the device - which must be set up as default device - with a generic request. The convention for the request/response format are
	 * the standard posregister Soap XML messages.
	 * 
	 * @param method
	 *          - name of the posregister service method to call
	 * @param postData
	 *          - the request to send
	 * @param context
	 *          - Context to get application resources.
	 * @return the response in soap+xml - or null if the selected method does not exist
	 * @throws Exception
	 *           - error by sending to the device
	 */
	public static Object exchangeWithDevice(String method, String postData, Context context) throws Exception {
		return exchangeWithDevice(method, postData, LibraryReal.getLib().getDefaultDeviceInfo(), context, false);
	}

	/**
	 * talk to a specific device with a generic request. The convention for the request/response format are the standard posregister Soap XML
	 * messages.
	 * 
	 * @param method
	 *          - name of the posregister service method to call
	 * @param postData
	 *          - the request to send
	 * @param device
	 *          - the device
	 * @param context
	 *          - Context to get application resources.
	 * @param forceauth
	 *          - whether to set token authentication on the HTTP request
	 * @return the response in soap+xml - or null if the selected method does not exist
	 * @throws Exception
	 *           - error by sending to the device
	 */
	public static Object exchangeWithDevice(String method, String postData, DeviceInfo device, Context context, boolean forceauth)
			throws Exception {
		String url, username = null;
		if (device == null) throw new NoDefaultDeviceException();
		DevicePreferences prefs = new DevicePreferences(context);
		if (device.isRegistered()) username = new Preferences(context).getUrlUsername();

		// Calculate which version of SOAP to use
		String SOAP_VERSION = DEFAULT_SOAP_VERSION;
		String soapVersion = prefs.getSoapVersion();
		if (!Text.isEmptyOrNull(soapVersion)) {
			int deviceVersionNumber = Integer.parseInt(soapVersion.substring(1));
			int defaultVersionNumber = Integer.parseInt(SOAP_VERSION.substring(1));
			int usedVersionNumber = Math.min(deviceVersionNumber, defaultVersionNumber);
			SOAP_VERSION = "v" + usedVersionNumber;
		}

		// Build method; connection type 2 is bluetooth
		if (device.getConnectionType() == DeviceInfo.TYPE_BT) {
			prefs.setMacAddress(device.getDeviceId());
			url = String.format(BLUETOOTH_REMOTE_URL, SOAP_VERSION);
		} else {
			url = device.getWifiUrl(SOAP_VERSION);
		}

		Log.i(tag, "exchanging " + method + " with device " + device.toString());
		return exchange(url, username, null, PosRegisterService.class, method, postData, context, device, forceauth);
	}

	/**
	 * talk to Pspsync
	 * <p/>
	 * Please only use this call if there is no dedicated methods for the action
	 * 
	 * @param method
	 *          - name of the service method to call
	 * @param postData
	 *          - the request to send
	 * @param context
	 *          - Context to get application resources.
	 * @return the response in soap+xml - or null if the selected method does not exist
	 * @throws Exception
	 *           - error while sending
	 */
	public static Object exchangeWithPspSync(String method, String postData, Context context) throws Exception {
		return exchange(Constants.getPspSyncUrl(), null, PosRegisterSyncService.class, method, postData, context);
	}

	/**
	 * talk to PspRegister
	 * <p/>
	 * Please only use this call if there is no dedicated methods for the action
	 * 
	 * @param method
	 *          - name of the service method to call
	 * @param postData
	 *          - the request to send
	 * @param context
	 *          - Context to get application resources.
	 * @param password
	 *          - registration password
	 * @return the response in soap+xml - or null if the selected method does not exist
	 * @throws Exception
	 *           - error while sending
	 */
	public static Object exchangeWithPspRegister(String method, String postData, Context context, String password) throws Exception {
		return exchange(Constants.getPspRegisterUrl(), password, PosRegistrationService.class, method, postData, context);
	}

	/**
	 * talk to PospService
	 * <p/>
	 * Please only use this call if there is no dedicated methods for the action
	 * 
	 * @param method
	 *          - name of the service method to call
	 * @param postData
	 *          - the request to send
	 * @param context
	 *          - Context to get application resources.
	 * @return the response in soap+xml - or null if the selected method does not exist
	 * @throws Exception
	 *           - error while sending
	 */
	public static Object exchangeWithPspPos(String method, String postData, Context context) throws Exception {
		return exchange(Constants.getPspPosUrl(), null, PosService.class, method, postData, context);
	}

	/**
	 * talk to PspPayment
	 * <p/>
	 * Please only use this call if there is no dedicated methods for the action
	 * 
	 * @param method
	 *          - name of the service method to call
	 * @param postData
	 *          - the request to send
	 * @param context
	 *          - Context to get application resources.
	 * @return the response in soap+xml - or null if the selected method does not exist
	 * @throws Exception
	 *           - error while sending
	 */
	public static Object exchangeWithPspPayment(String method, String postData, Context context) throws Exception {
		return exchange(Constants.getPspPaymentUrl(), null, PaymentService.class, method, postData, context);
	}

	private static String exchange(final String theUrl, final String thePassword, final Class<?> theWsInterface, final String theMethod,
			String postData, Context context) throws Exception {
		Preferences pref;
		String username;

		pref = new Preferences(context);
		username = pref.getUrlUsername();

		return exchange(theUrl, username, thePassword, theWsInterface, theMethod, postData, context, null, false);
	}

	private static String exchange(final String theUrl, final String theUsername, final String thePassword, final Class<?> theWsInterface,
			final String theMethod, final String postData, final Context context, final DeviceInfo device, boolean forceauth) throws Exception {
		String response = null;
		URL url;
		Log.i(tag, String.format("exchange started, using lib:%s", "1.19.4"));

		// get the required method from the web service
		Method aMethod = null;
		for (Method m : theWsInterface.getMethods()) {
			if (m.getName().equals(theMethod)) {
				aMethod = m;
				break;
			}
		}

		// no such method on the web service
		if (aMethod == null) {
			return null;
		} else {
			Log.i(tag, "method selected: " + aMethod.getName());
		}

		// build our url
		if (Text.isEmptyOrNull(theUrl)) {
			url = null;
		} else {
			url = new URL(theUrl);
		}

		// see if we need basic auth
		Map<String, String> authHeaders = new HashMap<String, String>();
		String jaasToken = new Preferences(context).getToken();
		if (!Text.isEmptyOrNull(theUsername)) {
			Log.i(tag, "we have a username");

			if (Text.isEmptyOrNull(jaasToken)) {
				Log.i(tag, "we don't have a token");
				authHeaders.put(AUTHORIZATION, mkBasicAuth(theUsername, thePassword == null ? "" : thePassword));
			} else {
				Log.i(tag, "we have a token for user '" + theUsername + "'");
				authHeaders.put(AUTHORIZATION, mkBasicAuth(theUsername, ""));
				authHeaders.put(JAAS_TOKEN, jaasToken);
			}
		} else {
			Log.i(tag, "no username - no basic auth");
		}
		if (forceauth) {
			authHeaders.put(JAAS_TOKEN, jaasToken);
		}

		Log.i(tag, String.format("url:[%s]", theUrl));
        if (device != null && device.getConnectionType() == DeviceInfo.TYPE_BT) {
        	try {
				byte[] responseBytes = new UrlPostClient().postToUrl(BtConnection.getHandler(),
						theUrl, authHeaders, postData.getBytes(), UrlPostClient.DEFAULT_BT_TIMEOUT);
				response = new String(responseBytes, "UTF8");
				XmlUtil.logPrettyXml(response);
			} catch (Exception ex) {
        		// be verbose about what is happening
        		LogDiagnose.e(tag, "FAILED", ex, true);
        		// rethrow
				throw ex;
			}
		} else {

			// setup connection
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			// switch the TLS and hostname - if needed
			if (con instanceof HttpsURLConnection) {
				// Certificate check is disabled if device != null (i.e. when communicating with device)
				// or when running in DEV server mode
				final boolean certificateVerificationDisabled = 
						(device != null) ||
						(LibraryReal.getLib().getServerMode() == ServerMode.DEV);

				HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) con;

				if (certificateVerificationDisabled) {
					// ignore hostnames
					httpsUrlConnection.setHostnameVerifier(new IgnoreHostNameVerifier());
				}
				httpsUrlConnection.setSSLSocketFactory(getTLSSocketFactory(certificateVerificationDisabled));

				Log.i(tag, "HTTPS connection setup");
			} else {
				Log.i(tag, "HTTP connection setup");
			}

			InputStream is = null;
			OutputStream send = null;
			// put the headers in the http header
			for (Map.Entry<String, String> header : authHeaders.entrySet()) {
				con.setRequestProperty(header.getKey(), header.getValue());
			}
			// also set the contenttype header
			con.setRequestProperty("SOAPAction", theUrl);
			con.setRequestProperty("content-type", "text/xml");

			// *** Compression related settings ***

			// Set 'Accept-Encoding' header to get compressed response back
			con.setRequestProperty("Accept-Encoding", GZIP_COMPRESSION + ", " + DEFLATE_COMPRESSION);

			byte[] dataToSend = null;
			if(device != null && !TextUtils.isEmpty(device.getPreferredCompressionMethod())) {
                String compressionMethod = device.getPreferredCompressionMethod();
                // If the compression method is known, new raw data to be sent is created after the compression process
                if(DEFLATE_COMPRESSION.equals(compressionMethod)) {
                    Log.v(tag, "Compressing(deflating) data");
                    dataToSend = deflateData(postData);
                    if(dataToSend.length > 0) {
                        con.setRequestProperty("Content-Encoding", DEFLATE_COMPRESSION);
                    }
                } else if (GZIP_COMPRESSION.equals(compressionMethod)) {
                    Log.v(tag, "Compressing(gzipping) data");
                    dataToSend = gzipData(postData);
                    if(dataToSend.length > 0) {
                        con.setRequestProperty("Content-Encoding", GZIP_COMPRESSION);
                    }
                } else {
                    // unknown compression format
                    Log.w(tag, "Unknown compression format: " + compressionMethod + ". Not compressing.");
                    dataToSend = postData.getBytes();
                }
            }
			// else if the compression method is not known yet, just send data as you like and compression
			// method is gonna be negotiated via Accept-Encoding and Content-Encoding headers.
			// This is the case when the first request to the device is made.
			else {
                dataToSend = postData.getBytes();
            }

			// Set length of the data to be sent. Length of the compressed data will be set if it's compressed.
			con.setRequestProperty("Content-Length", "" + dataToSend.length);


			// set the other data properties
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);

			try {
				// write the request data
				send = con.getOutputStream();
                send.write(dataToSend);
                send.flush();
				if (con.getResponseCode() == 200
				// 401 if wrong password
				) {

					String contentEncoding = con.getContentEncoding();
					if(DEFLATE_COMPRESSION.equals(contentEncoding)) {
						Log.d(tag, "The received content is deflated. It will be decompressed.");
						if(device != null) device.setPreferredCompressionMethod(DEFLATE_COMPRESSION);
						is = new InflaterInputStream(con.getInputStream());
					} else if (GZIP_COMPRESSION.equals(contentEncoding)) {
						Log.d(tag, "The received content is gzipped. It will be decompressed.");
						if(device != null) device.setPreferredCompressionMethod(GZIP_COMPRESSION);
						is = new GZIPInputStream(con.getInputStream());
					} else {
						Log.v(tag, "The received content is uncompressed.");
						is = con.getInputStream();
					}
					response = convertStreamToString(is);
					XmlUtil.logPrettyXml(response);
				} else if (con.getResponseCode() == 401) {

					throw new NotAuthorizedException();

				} else {
					Log.i(tag, "response code: " + con.getResponseCode());
					InputStream errorStream = con.getErrorStream();
					if (errorStream == null) {
						throw new IOException("response code: " + con.getResponseCode());
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));
					String inputLine;
					response = new String();
					while ((inputLine = in.readLine()) != null) {
						Log.i(tag, "response: " + inputLine);
						response = response.concat(inputLine);
					}
					in.close();
				}
			} finally {
				if (send != null) {
					try {
						send.close();
					} catch (Exception ignore) {
						LogDiagnose.e(tag, "error closing output stream", ignore,false);
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignore) {
						LogDiagnose.e(tag, "error closing input  stream", ignore, false);
					}

				}
			}

		}
		// return the respone
		return response;
	}

	protected static String mkBasicAuth(String theUser, String thePw) {
		String auth, encodedAuth;

		auth = theUser + ":" + thePw;
		encodedAuth = new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
		return "Basic " + encodedAuth;
	}

	/**
	 * Converts an {@link InputStream} into a {@link String}.
	 * 
	 * @param theInputStream
	 *          - The {@link InputStream} to convert
	 * @return A String-representation of the given InputStream.
	 * @throws IOException
	 *           if something is wrong with the stream.
	 */
	@SuppressWarnings({ "ChainedMethodCall", "JavaDoc" })
	public static String convertStreamToString(InputStream theInputStream) throws IOException {
		String result;

		if (theInputStream != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[8192];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(theInputStream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				theInputStream.close();
			}
			result = writer.toString();
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Compresses the given string using deflate compression algorithm.
	 * If given string is empty, returned compressed string becomes empty too.
	 *
	 * @param uncompressedString String to be compressed.
	 * @return Compressed version of the input string as a byte array
	 */
	private static byte[] deflateData(String uncompressedString) {
		byte[] bytesToDeflate = uncompressedString.getBytes();
		if(bytesToDeflate.length == 0) {
			Log.w(tag, "Given input string is empty; not deflating");
		} else {
			byte[] buffer = new byte[bytesToDeflate.length];
			ByteArrayOutputStream output = new ByteArrayOutputStream(bytesToDeflate.length);
			Deflater compresser = new Deflater();
			compresser.setInput(uncompressedString.getBytes());
			compresser.finish();
			while (!compresser.finished()) {
				int count = compresser.deflate(buffer);
				output.write(buffer, 0, count);
			}
			int compressedDataLength = output.size();
			compresser.end();
			Log.d(tag, "Data size has been reduced(deflated) by "
					+ 100 * (bytesToDeflate.length - compressedDataLength) / bytesToDeflate.length
					+ "% (Reduced from " + bytesToDeflate.length + " bytes to "
					+ compressedDataLength + " bytes.)");
			// keep exactly the bytes written by the deflater (trailing zeros may be part of the stream)
			bytesToDeflate = output.toByteArray();
		}
		return bytesToDeflate;
	}

	/**
	 * Compresses the given string using gzip compression algorithm.
	 * If given string is empty, returned compressed string becomes empty too.
	 *
	 * @param uncompressedString String to be compressed.
	 * @return Compressed version of the input string as a byte array
	 */
	private static byte[] gzipData(String uncompressedString) throws IOException {
		byte[] bytesToGzip = uncompressedString.getBytes();
		if(bytesToGzip.length == 0) {
			Log.w(tag, "Given input string is empty; not gzipping");
		} else {
			byte[] compressed;

			ByteArrayOutputStream os = new ByteArrayOutputStream(uncompressedString.length());
			GZIPOutputStream gos = new GZIPOutputStream(os);
			gos.write(bytesToGzip);
			gos.close();
			compressed = os.toByteArray();
			os.close();
			int compressedDataLength = compressed.length;
			Log.d(tag, "Data size has been reduced(gzipped) by "
					+ 100 * (bytesToGzip.length - compressedDataLength) / bytesToGzip.length +
					"% (Reduced from " + bytesToGzip.length + " bytes to "
					+ compressedDataLength + " bytes.)");
			bytesToGzip = compressed;
		}
		return bytesToGzip;
	}

}
