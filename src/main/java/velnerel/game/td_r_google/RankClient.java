/*
 * Sends one of four requests, chosen by mode through setRequest: the ranking with the player's
 * scores, the friend ranking, add a friend, or delete a friend. Mode 0 and mode 1 replies are
 * parsed into rankEntries, and friend-edit replies are kept as text in responseText. Unlike the
 * other clients, readPacket here also reports completion when a data chunk finishes its packet, so
 * a one-packet reply is parsed without waiting for a terminator. setRequest must be called before
 * start.
 */
package velnerel.game.td_r_google;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import velnerel.lib.NetworkConnection;

public final class RankClient extends NetworkConnection implements Runnable {
	/**
	 * Sent as f_id in modes 2 and 3; it defaults to "Test".
	 */
	String friendId;
	String userId;
	
	public Thread worker;

	final String rankUrl; // 순위
	final String friendsUrl; // 친구리스트
	final String addFriendUrl; // 친구 추가
	final String deleteFriendUrl; // 친구 삭제

	int cmdType;
	byte[] header;
	byte[] chunk;
	boolean expectingHeader;
	ByteArrayOutputStream responseBuffer;
	int bytesInMessage;
	int totalReceived;

	int statusCode;
	String responseText;

	int mode; // 0 : 유저 포함 순위, 1 : 친구 리스트, 2 : 친구 추가, 3 : 친구 삭제
	ConfigRecord myRecord;

	/**
	 * keyBase + keyOffset is sent as the key parameter.
	 */
	int keyBase;
	int keyOffset;
	int counter;

	/**
	 * Null until a ranking is parsed; a "NoUser" reply leaves it unset.
	 */
	ConfigRecord[] rankEntries;

	public RankClient() {
		rankUrl = "http://203.0.113.10/ToyDefender/TD_Rank.asp";
		friendsUrl = "http://203.0.113.10/ToyDefender/TD_Rank_Friends.asp";
		addFriendUrl = "http://203.0.113.10/ToyDefender/TD_AddFriend.asp";
		deleteFriendUrl = "http://203.0.113.10/ToyDefender/TD_DeleteFriend.asp";
		this.keyOffset = 1;
		this.rankEntries = null;
		this.myRecord = new ConfigRecord();
		this.mode = 0;

		this.friendId = "Test";
		this.worker = null;
		this.counter = 0;

		this.header = new byte[4];
		this.expectingHeader = true;
		this.responseBuffer = new ByteArrayOutputStream();
		this.bytesInMessage = 0;
		this.totalReceived = 0;

		this.responseText = "";
		this.statusCode = 0;
	}

	/**
	 * Returns 1 when a data chunk completes its packet and also on an empty packet, which falls
	 * through to the final return.
	 */
	private int readPacket() throws IOException {
		if (expectingHeader) {
			readFully(header, 0, 1);
			if (header[0] != '~') {
				readFully(header, 1, 3);
				expectingHeader = false;
			} else {
				return 0;
			}
		}

		byte cmd = header[0];

		// 패킷 번호
		byte sequence_recv = header[1];

		// 패킷 길이 (응답의 전체 길이 아님.. 응답을 나누어 보낼때 , 나누어진 패킷의 길이)
		int dataLength = readShort(header);
		int length;
		boolean finalPacket = false;

		cmdType = cmd;
		switch (cmd) {
		case 1:
			if (dataLength == 0) {
				expectingHeader = true;
			} else {
				if (sequence_recv == sequence) {
					resetTimeout();
					length = input.available();
					bytesInMessage += length;
					if (dataLength <= bytesInMessage) {
						length -= bytesInMessage - dataLength;
						bytesInMessage = 0;
						expectingHeader = true; // getting next header now
						finalPacket = true;
					}

					chunk = new byte[length];
					input.read(chunk);
					responseBuffer.write(chunk);
					totalReceived += chunk.length;
					chunk = null;

					// 한개의 패킷이 더 남아있음을 알려줌
					if (!finalPacket)
						return 0;
					return cmd;
				} else {
					readFully(new byte[dataLength], 0, dataLength); // another request's packet: skipped
					expectingHeader = true;
					return 0;
				}
			}
			break;

		default:
			Log.d("Network_read()", "Unknown Cmd=" + cmd);
			state = -1;
			disconnect();
			cmd = 0;
			break;
		}
		return cmd;
	}

	private void parseRankList(byte[] responseByteArray) throws UnsupportedEncodingException {
		if (mode < 2) { // 순위 요청일 때...
			String responseText = new String(responseByteArray, 0,
					responseByteArray.length, "UTF-8").trim();

			int offset = 0; // index of split text
			int count = 0; // count of read rank information
			int rankCount = 0;

			// The format is "count|record|record|...". For example, "2|x|y|" gives rankCount 2,
			// and each record substring keeps its trailing '|'.
			while (responseText.length() > 0) {
				offset = responseText.indexOf("|") + 1;
				count = count + 1;

				if (count == 1) { // first offset is number of rank list
					rankCount = Integer.parseInt(responseText.substring(0, offset - 1));
					// -100 means the server knows no such user.
					if (rankCount == -100) { // error
						this.responseText = "NoUser";
						break;
					}
					// A negative count, or one larger than the remaining text, throws; run's catch
					// then sets state -1.
					if (rankCount < 0 || rankCount > responseText.length()) {
						throw new NumberFormatException("rank count: " + rankCount);
					}
					rankEntries = new ConfigRecord[rankCount];
					for (int i = 0; i < rankEntries.length; i++) {
						rankEntries[i] = new ConfigRecord();
					}

					responseText = responseText
							.substring(offset, responseText.length());
				} else { // rank list parsing
					// An offset of 0 means no '|' is left, and 1 means an empty field; either one
					// ends parsing.
					if (offset < 2) { // last \n part
						break;
					}
					// Records beyond the announced count are ignored.
					if (count - 2 >= rankEntries.length) {
						break;
					}
					String eachRecord = responseText.substring(0, offset);
					rankEntries[count - 2].parse(eachRecord);
					responseText = responseText.substring(offset,
							responseText.length());
				}
			}
		} else { // 친구 추가, 삭제일때 ...
			// Friend add and delete replies are plain text decoded as euc-kr.
			responseText = new String(responseByteArray, 0,
					responseByteArray.length, "euc-kr").trim();
		}
	}

	public final void start() {
		checkWifi();
		resetTimeout();
		worker = new Thread(this);
		worker.start();
	}

	final void setRequest(String userId, ConfigRecord myRecord, int mode, int keyBase) {
		this.mode = mode;
		this.userId = userId;
		this.keyBase = keyBase;

		// The four score fields are copied into this client's own record; a null record keeps the
		// previous values.
		if (myRecord != null) {
			this.myRecord.amount = myRecord.amount;
			this.myRecord.range = myRecord.range;
			this.myRecord.power = myRecord.power;
			this.myRecord.cooldown = myRecord.cooldown;
		}
	}

	public final void run() {
		try {
			connect();

			byte[] rawData;

			// - set url ---
			if (phoneNumber == "") {
				phoneNumber = readPhoneNumber();
			}

			String url = "";
			int keyValue = keyBase + keyOffset;
			if (this.mode == 0) {
				url = rankUrl + "?key=" + keyValue + "&id=" + CipherUtil.toHex(userId) + "&s1=" + CipherUtil.divideIfExact(this.myRecord.amount)
								+ "&s2=" + CipherUtil.divideIfExact(this.myRecord.range) 
								+ "&s3=" + CipherUtil.divideIfExact(this.myRecord.power) 
								+ "&s4=" + CipherUtil.divideIfExact(this.myRecord.cooldown);
			} else if (this.mode == 1) {
				url = friendsUrl + "?key=" + keyValue + "&id=" + CipherUtil.toHex(userId);
			} else if (this.mode == 2) {
				url = addFriendUrl + "?key=" + keyValue + "&id=" + CipherUtil.toHex(userId) 
								+ "&f_id=" + CipherUtil.toHex(this.friendId);
			} else if (this.mode == 3) {
				url = deleteFriendUrl + "?key=" + keyValue + "&id=" + CipherUtil.toHex(userId)
								+ "&f_id=" + CipherUtil.toHex(this.friendId);
			}
			url = url.trim();
			if (url.indexOf('?') == -1) {
				url += "?pNum=";
			} else {
				url += "&pNum=";
			}
			url += phoneNumber;
			rawData = url.getBytes("euc-kr");

			int totalLen = 16 + rawData.length;
			byte[] dout = new byte[totalLen];

			dout[0] = (byte) 0x85;
			dout[1] = (byte) (++sequence);

			byte[] phoneData = phoneNumber.getBytes();
			System.arraycopy(phoneData, 0, dout, 2, phoneNumber.length());
			// The first phone byte is replaced with 'i' before encryption.
			dout[2] = (byte) 'i';
			dout[2 + 12] = (byte) (rawData.length & 0xff);
			dout[2 + 12 + 1] = (byte) ((rawData.length >> 8) & 0xff);
			System.arraycopy(rawData, 0, dout, 2 + 12 + 2, rawData.length);

			CipherUtil.encrypt(dout, 2, 12);
			CipherUtil.encrypt(dout, 2 + 12 + 2, rawData.length);

			output.write(dout);
			output.flush();
			state = 2;

		} catch (Exception e) {
			state = -1;
		}

		while (connected && !isTimedOut()) {
			try {
				synchronized (input) {
					if (input.available() > 0) {
						int result = readPacket();
						// A complete response is parsed, and break leaves the loop while still
						// connected; the disconnect after the loop closes it.
						if (result > 0) {
							// 응답 받음.
							parseRankList(responseBuffer.toByteArray());
							state = 3;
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

		// The buffer is dropped, so each RankClient serves one request.
		try {
			responseBuffer.close();
		} catch (IOException e) {

		}
		responseBuffer = null;
		disconnect();
		restoreWifi();
		worker = null;
	}

}
