/*
 * Checks a gift code with the server, trying up to three keys in turn. run sends the current key
 * and the code. A "nothing" reply resends with the next key. An "already" reply or a number ends
 * the exchange with a result. grant then runs on the UI thread and adds a positive result to the
 * stock chosen by getKeyIndex.
 */
package velnerel.game.td_r_google;

import android.util.Log;

import java.io.IOException;

import velnerel.lib.NetworkConnection;

public final class GiftCodeClient extends NetworkConnection implements Runnable {

	public Thread worker;
	final String giftUrl;

	int cmdType;
	String responseText;
	/**
	 * Sent as gKey; it starts at 2 and rises with each "nothing" reply, and getKeyIndex maps 2, 3
	 * and 4 to 0, 1 and 2.
	 */
	int keyIndex;
	int counter;

	byte[] headerBuf;
	/**
	 * A positive value is the reward, -1 means the code was already used, -2 means no key matched
	 * it, and 0 means no reply yet.
	 */
	int result;
	int emptyResponses;
	public String giftCode;

	public GiftCodeClient() {
		this.giftUrl = "http://203.0.113.10/GiftCode/ValidateGiftCode.asp";
		this.keyIndex = 2;
		this.giftCode = "";
		this.worker = null;
		this.counter = 0;
		this.headerBuf = new byte[4];
		this.result = 0;
		this.emptyResponses = 0;
	}

	private void sendRequest(int keyIdx) throws IOException {
		// The URL contains '?' here, so the phone number is appended as "&pNum=".
		String url = (this.giftUrl + "?gKey=" + keyIdx + "&gCode=" + this.giftCode).trim();
		if (phoneNumber == "") {
			phoneNumber = readPhoneNumber();
		}

		if (url.indexOf('?') == -1) {
			url += "?pNum=";
		} else {
			url += "&pNum=";
		}
		url += phoneNumber;

		byte[] rawData = url.getBytes("euc-kr");

		int totalLen = 16 + rawData.length;
		byte[] dout = new byte[totalLen];

		// Same layout as the other clients: command, sequence, 12-byte phone field, 2-byte length,
		// then the URL.
		dout[0] = (byte) 0x85;
		dout[1] = (byte) (++sequence);

		byte[] phoneData = phoneNumber.getBytes();
		System.arraycopy(phoneData, 0, dout, 2, phoneNumber.length());
		dout[2 + 12] = (byte) (rawData.length & 0xff);
		dout[2 + 12 + 1] = (byte) ((rawData.length >> 8) & 0xff);
		System.arraycopy(rawData, 0, dout, 2 + 12 + 2, rawData.length);

		CipherUtil.encrypt(dout, 2, 12);
		CipherUtil.encrypt(dout, 2 + 12 + 2, rawData.length);

		output.write(dout);
		output.flush();
		state = 2;
	}

	public final void start() {
		checkWifi();
		resetTimeout();
		worker = new Thread(this);
		worker.start();
	}

	public final void setGiftCode(String code) {
		this.giftCode = code;
	}

	/**
	 * A reward n is granted once, to the stock its key names (0 currency, 1 potions, 2 the shop's
	 * second stock) and saved; a used code shows popup 124, an unknown one 125.
	 */
	final void grant(NameEntryScreen screen) {
		if (result > 0) {
			StageScreen data = BaseScene.gameData;
			// For example, a reward that arrives after two "nothing" replies is sent with keyIndex
			// 4, so getKeyIndex returns 2 and it goes to rightValue.
			if (getKeyIndex() == 0) {
				data.rewardPoints += CipherUtil.scaled(result);
			} else if (getKeyIndex() == 1) {
				data.potionCount += CipherUtil.scaled(result);
			} else {
				data.rightValue += CipherUtil.scaled(result);
			}
			// The game is saved before the popup, so the reward persists even if the player
			// leaves.
			data.save();
			BaseScene.mainScreen.friendIds[0] = Integer.toString(result);
			screen.playerName = "";
			data.nextScreen = 10;
			BaseScene.mainScreen.goToScreen(123);
		} else {
			// Any result that is not positive and not -1, such as -2, shows popup 125.
			BaseScene.mainScreen.goToScreen(result == -1 ? 124 : 125);
		}
	}

	public final int getKeyIndex() {
		return this.keyIndex - 2;
	}

	@Override
	public final void run() {
		try {
			connect();
			sendRequest(keyIndex);
		} catch (Exception e) {
			state = -1;
		}

		while (connected && !isTimedOut()) {
			try {
				synchronized (input) {
					if (input.available() > 0) {
						readFully(headerBuf, 0, 1);
						final byte cmd = headerBuf[0];

						readFully(headerBuf, 1, 3);
						final byte sequence_recv = headerBuf[1];
						final int dataLength = readShort(headerBuf);

						cmdType = cmd;
						switch (cmd) {
						case 1:
							if (sequence_recv == sequence) {
								resetTimeout();
								try {
									final byte[] buffer = new byte[dataLength];
									readFully(buffer, 0, dataLength);
									responseText = new String(buffer, 0, dataLength);

									if (responseText.compareTo("already") == 0) {
										disconnect();
										result = -1;
										state = 3;
									} else if (responseText.compareTo("nothing") == 0) {
										// 해당 키에 없는 경우
										emptyResponses++;
										// Three "nothing" replies, one each for keys 2, 3 and 4,
										// end with -2.
										if (this.emptyResponses == 3) {
											disconnect();
											result = -2;
											state = 3;
											// break leaves only the switch; the loop then exits
											// because disconnect cleared connected.
											break;
										}
										// The resend uses a new sequence number, so a late reply
										// to the earlier request is skipped.
										sendRequest(++keyIndex);
									} else {
										// Any other reply is read as the reward number;
										// non-numeric text throws, and the catch sets state -1.
										result = Integer.valueOf(responseText);
										state = 3;
										disconnect();
										break;
									}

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
				if (connected) {
					disconnect();
					state = -1;
				}
			}
		} // while

		disconnect();
		restoreWifi();
		worker = null;
	}
}
