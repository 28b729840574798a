/*
 * Registers a typed player id with a server on a background thread, and the UI thread later reads
 * the server's text reply as a result code. confirm is polled each frame by the name entry screen.
 * Its first call starts a CreateIdClient or a GiftCodeClient and stores it in the static pending.
 * Later calls hold the screen until that request's state reaches 3 or it fails or times out, then
 * answer or grant shows a popup. run sends one encrypted request packet, then reads
 * header-and-body packets until the reply carrying its own sequence number arrives.
 */
package velnerel.game.td_r_google;

import android.util.Log;

import velnerel.lib.GameView;
import velnerel.lib.NetworkConnection;

public final class CreateIdClient extends NetworkConnection implements Runnable {

	public Thread worker;
	final String createIdUrl;
	public String userId;

	/**
	 * Command byte of the most recently read packet header.
	 */
	int lastCmd;
	String suggestedId;
	String response;
	int sequence2;
	byte[] headerBuf;
	/**
	 * 1 for OK, -1 for an id already taken, -2 for an illegal id with a suggestion in suggestedId,
	 * -3 for DoNotUseID, -999 for any other text; 0 until a reply is parsed.
	 */
	int result;

	public CreateIdClient() {
		createIdUrl = "http://203.0.113.10/ToyDefender/TD_CreateID.asp";
		this.userId = "";
		this.worker = null;

		this.sequence2 = 0;
		this.headerBuf = new byte[4];
		this.result = 0;
	}

	/** The request NameEntryScreen's confirm path started: a CreateIdClient or a GiftCodeClient. */
	static NetworkConnection pending;

	/**
	 * NameEntryScreen's confirm path for the id tab (0) and the gift tab (2): starts the request with
	 * the typed text, then polls it each frame and shows its answer as a popup (999 when it failed or
	 * timed out). True while it holds the screen.
	 */
	static boolean confirm(NameEntryScreen screen) {
		// With no request running, this call either starts one or returns false so the screen
		// handles the input itself.
		if (pending == null) {
			if (screen.layer == 0 && screen.tab != 1) {
				screen.playerName = ""; // closed: no id or code reaches the rank screen's friend request
			}
			// A request starts only on layer 3, on the id or gift tab, with non-empty text.
			if (screen.layer != 3 || screen.tab == 1 || screen.playerName.length() == 0) {
				return false;
			}
			if (screen.tab == 0) {
				CreateIdClient client = new CreateIdClient();
				client.userId = screen.playerName;
				client.start();
				pending = client;
			} else {
				GiftCodeClient client = new GiftCodeClient();
				client.setGiftCode(screen.playerName);
				client.start();
				pending = client;
			}
			// Every branch that returns true sets layer to -1.
			screen.layer = -1;
			return true;
		} else if (pending.state != -1 && pending.state != 3 && !pending.isTimedOut()) {
			screen.layer = -1;
			return true;
		} else if (pending.state != 3) {
			BaseScene.mainScreen.goToScreen(999);
		} else if (pending instanceof GiftCodeClient) {
			((GiftCodeClient) pending).grant(screen);
		} else {
			((CreateIdClient) pending).answer(screen);
		}
		// Disconnecting and clearing pending after any outcome lets the next confirm start a fresh
		// request.
		pending.disconnect();
		pending = null;
		screen.layer = -1;
		return true;
	}

	/** OK saves the id (TD.chg) that the rank requests then send and fetches the ranking again. */
	private void answer(NameEntryScreen screen) {
		// On -2 the popup id is the server's suggestion; otherwise it is the typed id.
		BaseScene.mainScreen.friendIds[0] = result == -2 ? suggestedId : userId;
		if (result == 1) {
			if (BaseScene.recordStore.open("TD.chg", true)) {
				BaseScene.recordStore.writeString(userId);
				BaseScene.recordStore.close();
			}
			BaseScene.gameData.userId = userId;
			((FriendRankScreen) BaseScene.gameData.screens[StageScreen.RANK]).requestState = 0;
			screen.playerName = "";
			BaseScene.gameData.nextScreen = 10;
			BaseScene.mainScreen.goToScreen(114);
		} else if (result == -2) {
			screen.playerName = suggestedId;
			BaseScene.mainScreen.goToScreen(116);
		} else {
			// For example, -1 shows popup 115, -3 shows 117, and -999 falls through to 999.
			BaseScene.mainScreen.goToScreen(result == -1 ? 115 : result == -3 ? 117 : 999);
		}
	}

	public final void start() {
		checkWifi();
		// The timeout is reset before the thread starts, so the timeout window also covers
		// connect.
		resetTimeout();
		worker = new Thread(this);
		worker.start();
	}

	public final void run() {
		try {
			connect();

			// - set url ---
			String url = (createIdUrl + "?" + "uid=" + CipherUtil.toHex(userId) + "&gameName=" + GameView.context.getPackageName()).trim();
			// The phone number is read once and kept in the inherited field for later requests.
			if (phoneNumber == "") {
				phoneNumber = readPhoneNumber();
			}

			// The URL built above already contains '?', so the phone number is appended as
			// "&pNum=".
			if (url.indexOf('?') == -1) {
				url += "?pNum=";
			} else {
				url += "&pNum=";
			}
			url += phoneNumber;

			byte[] urlData = url.getBytes("euc-kr");

			// Packet layout: byte 0 is the command, byte 1 the sequence, bytes 2 to 13 the 12-byte
			// phone field, bytes 14 and 15 the URL length low byte first, and the URL from byte
			// 16. For example, a 300-byte URL gives length bytes 0x2C and 0x01.
			int totalLen = 16 + urlData.length;
			byte[] dout = new byte[totalLen];

			dout[0] = (byte) 0x85;
			dout[1] = (byte) (++sequence);

			byte[] phoneData = phoneNumber.getBytes();
			// The phone field holds 12 bytes, so the number is expected to be at most 12
			// characters.
			System.arraycopy(phoneData, 0, dout, 2, phoneNumber.length());
			dout[2 + 12] = (byte) (urlData.length & 0xff);
			dout[2 + 12 + 1] = (byte) ((urlData.length >> 8) & 0xff);
			System.arraycopy(urlData, 0, dout, 2 + 12 + 2, urlData.length);

			// Only the phone field and the URL are encrypted; the command, sequence and length
			// bytes stay plain.
			CipherUtil.encrypt(dout, 2, 12);
			CipherUtil.encrypt(dout, 2 + 12 + 2, urlData.length);
			
			output.write(dout);
			output.flush();
			// State 2 means the request is sent and a reply is awaited.
			state = 2;

		} catch (Exception e) {
			state = -1;
		}

		// The loop ends once the reply is parsed, because disconnect clears connected, or when the
		// timeout expires.
		while (connected && !isTimedOut()) {
			try {
				synchronized (input) {
					if (input.available() > 0) {
						readFully(headerBuf, 0, 1);
						final byte cmd = headerBuf[0];

						// The rest of the 4-byte header is the sequence byte and a 2-byte body
						// length decoded by readShort.
						readFully(headerBuf, 1, 3);
						final byte seq = headerBuf[1];
						final int dataLength = readShort(headerBuf);

						lastCmd = cmd;
						switch (cmd) {
						case 1:
							// Only a reply whose sequence byte matches the last one sent is
							// parsed.
							if (seq == sequence) {
								resetTimeout();
								try {
									final byte[] buffer = new byte[dataLength];
									readFully(buffer, 0, dataLength);
									this.response = new String(buffer, 0,
											dataLength);
									new String(buffer, 0, buffer.length, "euc-kr");
									new String(buffer, 0, buffer.length, "UTF-8");

									if (response.compareTo("OK") == 0) {
										result = 1;
									} else if (response.compareTo("AlreadyID") == 0) {
										result = -1;
									} else {
										// The suggestion starts 10 characters after the match,
										// that is, after "IllegalID" plus one separator. For
										// example, "IllegalID:abc" yields "abc".
										int findIndex = response.indexOf("IllegalID");
										if (findIndex != -1) {
											findIndex += 10;
											suggestedId = response.substring(findIndex);
											result = -2;
										} else if (response.compareTo("DoNotUseID") == 0) {
											result = -3;
										} else {
											result = -999;
										}
									}
									// State 3 is set before disconnecting so that confirm sees a
									// finished answer.
									state = 3;

									disconnect();
								} catch (final Exception e) {
									state = -1;
								}
							} else {
								readFully(new byte[dataLength], 0, dataLength); // another request's packet: skipped
							}
							break;

						default:
							Log.d("Network_read()", "Unknown Cmd=" + cmd);
							break;
						}
					} else {
						Thread.yield();
					}
				} // synchronized
			} catch (final Exception e) {
				// Only the first failure disconnects and records -1; once connected is false, the
				// loop exits.
				if (connected) {
					disconnect();
					state = -1;
				}
			}
		} // while

		disconnect();
		restoreWifi();
		// Clearing worker marks that the thread has finished.
		worker = null;
	}

}
