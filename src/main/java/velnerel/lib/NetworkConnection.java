/*
 * Base TCP client state for the server link. The constructor resolves the device phone number and
 * remembers the Wi-Fi setting, connect checks the chosen network and opens the socket and data
 * streams, and disconnect tears them down. Subclasses drive the exchange with readFully, the
 * header helpers, the sequence counter and the deadline from resetTimeout/isTimedOut. Because
 * wifiManager and wifiAvailable are static, checkWifi on one instance changes which network
 * connect checks in every instance. GameView.context must be set before any of this runs.
 */
package velnerel.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class NetworkConnection {

	private boolean autoRetry;

	Socket socket;

	public DataInputStream input;

	public DataOutputStream output;

	public int state;

	String statusMessage;

	protected boolean connected;

	boolean closing;

	public String phoneNumber;

	public String normalizedPhone;

	public String[] addresses;

	/**
	 * Per-request counter that subclasses pre-increment and compare with the sequence byte of
	 * replies. Being a byte, it wraps from 127 to -128.
	 */
	protected byte sequence;

	String serverHost;

	int serverPort;

	/**
	 * Deadline in milliseconds. It stays 0 until resetTimeout runs, so isTimedOut is true before
	 * the first reset.
	 */
	private long timeoutAt;

	static WifiManager wifiManager;

	/**
	 * Holds the Wi-Fi enabled state from construction time, which restoreWifi writes back.
	 */
	protected boolean wifiWasEnabled;

	/**
	 * Starts true and is updated by checkWifi. It decides whether connect checks Wi-Fi or mobile.
	 */
	static boolean wifiAvailable;

	public NetworkConnection() {
		autoRetry = true;
		connected = false;
		closing = false;
		sequence = 0;
		state = 0;
		phoneNumber = "";
		normalizedPhone = "";
		addresses = new String[2];
		// The server endpoint comes from the td.server.host and td.server.port system properties,
		// with built-in defaults.
		serverHost = System.getProperty("td.server.host", "203.0.113.10");
		serverPort = Integer.getInteger("td.server.port", 17430);
		timeoutAt = 0;
		readPhoneNumber();

		if (wifiManager == null) {
			wifiManager = (WifiManager) GameView.context
					.getSystemService(Context.WIFI_SERVICE);
		}
		wifiWasEnabled = wifiManager.isWifiEnabled();
	}
	static {
		wifiAvailable = true;
	}

	/**
	 * Decodes header bytes 2 and 3 as little-endian, so 0x10 and 0x01 give 272. Values of 0x8000
	 * and up come back negative, which is why callers mask with 0xFFFF.
	 */
	public static short readShort(byte[] header) {
		short n = 0;
		n |= (header[3] & 0xFF) << 8;
		n |= (header[2] & 0xFF);
		return n;
	}

	/**
	 * Writes the 12-byte field at offsets 2..13. The field is zeroed, then at most 12 bytes of the
	 * name are copied in the default charset, so longer names are cut and shorter ones stay
	 * zero-padded.
	 */
	public static void writeName(byte[] buffer, String name) {
		int offset = 2, n;

		for (int i = 0; i < 12; i++) {
			buffer[offset + i] = 0;
		}
		if ((name != null) && (name.length() > 0)) {
			byte[] src = name.getBytes();
			n = Math.min(12, src.length);
			System.arraycopy(src, 0, buffer, offset, n);
		}
	}

	/**
	 * Returns true only if Wi-Fi is a valid type, its NetworkInfo exists and is available, and the
	 * radio is enabled. wifiAvailable receives the same result.
	 */
	public static boolean checkWifi() {
		ConnectivityManager con = (ConnectivityManager) GameView.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
			NetworkInfo wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ((wifi == null) || (!wifi.isAvailable())) {
				wifiAvailable = false;
			} else {
				if (wifiManager == null) {
					wifiManager = (WifiManager) GameView.context
							.getSystemService(Context.WIFI_SERVICE);
				}
				result = wifiManager.isWifiEnabled();
				wifiAvailable = result;
			}
		} else {
			wifiAvailable = false;
		}
		return result;
	}

	/**
	 * InputStream.read may return fewer bytes than asked, so this loops until length bytes are in
	 * place. An end of stream partway through throws EOFException.
	 */
	protected final void readFully(byte buffer[], int offset, int length)
			throws IOException {
		int n;
		for (int index = 0; index < length; index += n) {
			n = input.read(buffer, offset + index, length - index);
			if (n == -1) {
				throw new EOFException();
			}
		}
	}

	/**
	 * An empty or null line number falls back to the device UUID, then to NoMin. Otherwise +82
	 * becomes 0, and numbers over 10 characters drop the fourth char if it is '0', else the first.
	 * For example, +821012345678 becomes 01012345678, whose fourth char is '1', so normalizedPhone
	 * is 1012345678.
	 */
	public final String readPhoneNumber() {
		phoneNumber = ((TelephonyManager) GameView.context
				.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		if ((phoneNumber == null) || (phoneNumber.length() <= 0)) {
			try {
				phoneNumber = RecordStore.getDeviceUuid();
				normalizedPhone = phoneNumber;
			} catch (Exception e) {
				phoneNumber = "NoMin";
				normalizedPhone = phoneNumber;
			}
		} else {
			phoneNumber = phoneNumber.trim();
			if (phoneNumber.indexOf("+82") == 0) {
				phoneNumber = phoneNumber.replace("+82", "0");
			}
			if ((phoneNumber != null) && (phoneNumber.length() > 10)) {
				if (phoneNumber.charAt(3) == '0') {
					normalizedPhone = phoneNumber.substring(0, 3)
									  + phoneNumber.substring(4);
				} else {
					normalizedPhone = phoneNumber.substring(1);
				}
			} else {
				normalizedPhone = phoneNumber;
			}
		}
		return phoneNumber;
	}

	/**
	 * The network checked follows wifiAvailable. An unavailable interface throws a plain Exception
	 * before any socket opens, leaving connected false.
	 */
	protected final void connect() throws Exception {
		connected = false;

		if (wifiAvailable) {
			ConnectivityManager con = (ConnectivityManager) GameView.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			statusMessage = "WiFi\ufffd\ufffd\ufffd\ufffd  \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.";
			if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
				NetworkInfo wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((wifi == null) || (!wifi.isAvailable())) {
					throw new Exception();
				}
				con.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
			} else {
				throw new Exception();
			}
		} else {
			ConnectivityManager con = (ConnectivityManager) GameView.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			statusMessage = "3G\ufffd\ufffd\ufffd\ufffd  \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.";
			if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
				NetworkInfo mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if ((mobile == null) || (!mobile.isAvailable())) {
					throw new Exception();
				}
			} else {
				throw new Exception();
			}
		}

		socket = new Socket(serverHost, serverPort);
		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());
		// Set only after both streams exist, so a socket failure leaves it false.
		connected = true;
	}

	public final void restoreWifi() {
		wifiManager.setWifiEnabled(wifiWasEnabled);
	}

	/**
	 * Close errors are ignored. The references are nulled, so a repeat call only resets the flags.
	 */
	public final void disconnect() {
		connected = false;
		try {
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		input = null;
		output = null;
		socket = null;
		closing = false;
	}

	/**
	 * Arms a 30-second deadline from now.
	 */
	public final void resetTimeout() {
		timeoutAt = System.currentTimeMillis() + 30000;
	}

	public final boolean isTimedOut() {
		return System.currentTimeMillis() > timeoutAt;
	}
}
