/*
 * Reports one purchase to the server on a background thread. sendPurchaseLog fills price, item
 * name and URL, arms the timeout, refreshes the shared Wi-Fi flag and starts run. run connects,
 * sends a command-1 request with the URL and phone number, then polls for replies. A matching
 * command-1 reply triggers an encrypted RECORD packet, and command 70 closes the link. The loop
 * ends on timeout or disconnect, and afterwards Wi-Fi is restored and worker cleared.
 */
package velnerel.lib;

import android.os.SystemClock;
import android.util.Log;

import velnerel.game.td_r_google.CipherUtil;
import velnerel.game.td_r_google.TD;

public final class PurchaseLogger extends NetworkConnection implements Runnable {
	public String gameName;

	final String baseUrl = "http://203.0.113.10/AndroidPurchase/Log.asp";

	int price;

	String itemName;

	/**
	 * Holds 1 initially, 2 after a packet is sent, 4 after command 70, and -1 if building or
	 * sending the RECORD packet fails.
	 */
	public int logState;

	public String url;

	long lastActivity;

	byte[] headerBuf;

	int lastCommand;

	public Thread worker;

	public PurchaseLogger() {
		gameName = "TD_R_Google";
		itemName = "";
		worker = null;
		headerBuf = new byte[4];
		closing = false;
		logState = 1;
	}

	public final void sendPurchaseLog(int itemIndex) {
		// Negative indexes skip the TD lookups and log price 0 under the name illegal.
		if (itemIndex < 0) {
			price = 0;
			itemName = "illegal";
		} else {
			price = TD.getDelay(itemIndex);
			itemName = TD.getResourceName(itemIndex);
		}
		url = baseUrl + "?gamename=" + gameName + "&price=" + price;
		resetTimeout();
		checkWifi();
		worker = new Thread(this);
		worker.start();
	}

	@Override
	public final void run() {
		try {
			// If connect throws, connected stays false, the poll loop is skipped and run goes
			// straight to cleanup.
			connect();

			String fullUrl = url.trim();
			String phone = readPhoneNumber();
			String suffix = (fullUrl.indexOf('?') == -1)
							? (fullUrl + "?MIN=") : (fullUrl + "&MIN=");

			// MIN=phone is appended with ? or & depending on whether the URL already has a query.
			// The euc-kr byte count, not the char count, goes into bytes 14-15, so 300 bytes store
			// 0x2C then 0x01.
			byte[] urlBytes = (suffix + phone).getBytes("euc-kr");
			int tlen = 16 + urlBytes.length;
			byte[] buf = new byte[tlen];

			// 16-byte header: command, sequence, id field, little-endian payload length
			buf[0] = 1;
			buf[1] = ++sequence;

			byte[] phoneBytes = phone.getBytes();
			System.arraycopy(phoneBytes, 0, buf, 2, phone.length());

			// Overwrites the first copied phone byte with 105.
			buf[2] = 105;
			buf[14] = (byte) (urlBytes.length & 0xFF);
			buf[15] = (byte) (urlBytes.length >> 8 & 0xFF);
			System.arraycopy(urlBytes, 0, buf, 16, urlBytes.length);
			output.write(buf);
			output.flush();
			logState = 2;
		} catch (Exception e) {
			statusMessage = "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd" + e;
		}

		lastActivity = SystemClock.uptimeMillis();
		while (connected) {
			if (isTimedOut()) {
				break;
			}
			try {
				// Holds the lock on input while one whole message is read.
				synchronized (input) {
					if (input.available() > 0) {
						readFully(headerBuf, 0, 1);
						byte cmd = headerBuf[0];
						lastActivity = SystemClock.uptimeMillis();
						// A lone 126 byte has no further header and only refreshes lastActivity.
						if (cmd == 126) {
							continue;
						}
						readFully(headerBuf, 1, 3);
						byte recvSeq = headerBuf[1];
						// Masked so the length reads as unsigned, 0..65535.
						int dataLen = readShort(headerBuf) & 0xFFFF;
						lastCommand = cmd;
						switch (cmd) {
						case 1:
						// Replies carrying another sequence are ignored, and their payload stays
						// unread.
						if (recvSeq == sequence) {
							try {
								byte[] reply = new byte[dataLen];
								readFully(reply, 0, dataLen);

								new String(reply, 0, dataLen,
										   "euc-kr").trim();
								String recordPayload;
								recordPayload = "RECORD" + price + "@"
												+ gameName + "@" + itemName;
								byte[] recordBytes = recordPayload.getBytes();
								byte[] packet = new byte[16
														 + recordBytes.length];

								// Header bytes are command -126, sequence 0, the phone number in
								// the name field, and the little-endian length at 14-15. The
								// payload RECORD<price>@<game>@<item> follows from 16, for example
								// RECORD500@TD_R_Google@x.
								packet[0] = -126;
								packet[1] = 0;
								writeName(packet, readPhoneNumber());

								packet[14] = (byte) (recordBytes.
										length & 0xFF);
								packet[15] = (byte) (recordBytes.
										length >> 8 & 0xFF);
								System.arraycopy(recordPayload.
										getBytes(), 0, packet, 16,
												 recordBytes.length);

								// Called with 2 and 12, the start and size of the name field that
								// writeName filled.
								CipherUtil.encrypt(packet, 2, 12);
								output.write(packet);
								output.flush();
								logState = 2;
							} catch (Exception e) {
								logState = -1;
							}
						}
						break;
						case 70:
							logState = 4;
							disconnect();
							break;
						default:
							Log.d("Network_read()", "Unknown Cmd=" + cmd);
						}
					} else {
						// With no data yet, the thread yields and polls again until the deadline
						// passes.
						Thread.yield();
					}
				}
			} catch (Exception e1) {
				// An error while still connected disconnects and returns early, so restoreWifi and
				// clearing worker are skipped on that path.
				if (connected) {
					disconnect();
					return;
				}
			}
		}
		disconnect();
		restoreWifi();
		worker = null;
	}
}
