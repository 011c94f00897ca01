/*
 * Sets up a request by sending its URL, content length and headers as one payload of
 * key=URL-encoded-value pairs joined by "&". The URL and content length travel under the reserved
 * keys "#url" and "#cl". Parsing reverses this by removing those two keys, so that getHeaders()
 * returns only the real headers.
 */
package com.adyen.transport.message;

import com.adyen.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlPostSetup extends AbstractMessage {
	private final static String URL_KEY = "#url";
	private final static String CONTENTLENGTH_KEY = "#cl";

	private String url = null;
	private Map<String, String> headers = null;
	/**
	 * -1 means no content length was given, and it stays -1 after parsing if "#cl" is absent.
	 */
	private int contentLength = -1;

	public UrlPostSetup(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	public UrlPostSetup(String url, Map<String, String> headers, int contentLength) {
		super(MessageType.urlPostSetup, true);
		this.url = url;
		this.headers = headers;
		this.contentLength = contentLength;
	}

	@Override
	protected byte[] constructData() throws IOException {
		Map<String, String> toSubmit = new HashMap<String, String>();
		// A null url is sent as an empty value, because mapToBytes turns null values into "".
		toSubmit.put(URL_KEY, url);
		toSubmit.put(CONTENTLENGTH_KEY, String.valueOf(contentLength));
		if (headers != null) {
			// Headers are added after the reserved keys, so a header named "#url" or "#cl"
			// replaces them.
			toSubmit.putAll(headers);
		}
		return mapToBytes(toSubmit);
	}

	@Override
	protected void parseData(byte[] b) throws IOException, ParseException {
		Map<String, String> received = bytesToMap(b);
		// Copied so that removing the reserved keys does not touch the map returned by bytesToMap.
		headers = new HashMap<String, String>(received);
		// A payload without "#url" throws ParseException, even when it holds other pairs.
		if (!headers.containsKey(URL_KEY)) {
			throw new ParseException("No url provided", 0);
		}
		url = headers.remove(URL_KEY);
		if (headers.containsKey(CONTENTLENGTH_KEY)) {
			try {
				// A "#cl" value that is not an integer, such as "abc", throws ParseException
				// instead of NumberFormatException.
				contentLength = Integer.parseInt(headers.remove(CONTENTLENGTH_KEY));
			} catch (NumberFormatException e) {
				throw new ParseException("Failed to parse ContentLength " + e.getMessage(), 0);
			}
		}
	}

	/**
	 * Turns each entry into key=value with the value URL-encoded and the key left as it is. A null
	 * map returns null, and null values become "". For example {"a": "x y&z"} becomes "a=x+y%26z".
	 * The pair order follows the map's iteration order.
	 */
	public static final byte[] mapToBytes(Map<String, String> paramMap) {
		if (paramMap == null) {
			return null;
		}
		try {
			List<String> pairs = new ArrayList<String>();
			for (Map.Entry<String, String> param : paramMap.entrySet()) {
				String value = param.getValue();
				if (value == null) {
					value = "";
				}
				value = URLEncoder.encode(value, "UTF8");
				pairs.add(param.getKey() + "=" + value);
			}

			// The pairs are combined with the "&" separator and encoded as UTF-8 bytes.
			return Text.toString(pairs, "&").getBytes("UTF8");
		} catch (UnsupportedEncodingException ex) {
			// should never happen
			return null;
		}
	}

	/**
	 * Decodes the bytes as UTF-8 and splits them into name/value pairs on "&" using
	 * Text.parseNameValuePairs.
	 */
	public static final Map<String, String> bytesToMap(byte[] bytes) throws ParseException {
		String s;
		try {
			s = new String(bytes, "UTF8");
		} catch (UnsupportedEncodingException e) {
			// The missing-charset exception is reported as a ParseException, so callers only
			// handle parse failures.
			throw new ParseException("UTF8 is not installed", 0);
		}
		return Text.parseNameValuePairs(s, "&", true);
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public int getContentLength() {
		return contentLength;
	}

}
