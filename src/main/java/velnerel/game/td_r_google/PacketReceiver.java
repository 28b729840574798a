/*
 * Sends a caller-supplied request text and collects a reply that may span several packets.
 * requestText must be set before run starts. run encrypts and sends the request, then calls
 * readPacket until an empty packet marks the end. resultCode then tells the caller whether any
 * data came back, and the bytes stay in responseBuffer.
 */
package velnerel.game.td_r_google;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import velnerel.lib.NetworkConnection;

public final class PacketReceiver extends NetworkConnection implements Runnable {
	
	public Thread worker;
	
	/**
	 * Sent as is after trimming; no URL or phone parameter is added here.
	 */
	String requestText;
	int cmdType;
	byte[] header;
	byte[] chunk;
	boolean expectingHeader;
	ByteArrayOutputStream responseBuffer;
	int bytesInMessage;
	int totalReceived;
	
	/**
	 * 3 when the response held data, 2 when it was empty, otherwise unchanged.
	 */
	public int resultCode;

	/**
	 * Returns 1 only for the empty packet that ends a response. Unlike the other clients,
	 * receiving data here does not reset the timeout.
	 */
	private int readPacket() throws IOException {
		if (expectingHeader) {
			readFully(header, 0, 1);
			if (header[0] != '~') {
				readFully(header, 1, 3);
				expectingHeader = false; // found header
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

		cmdType = cmd;
		switch (cmd) {
		case 1:
			if (dataLength == 0) {
				// an empty packet ends the response
				expectingHeader = true;
			} else {
				if (sequence_recv == sequence) {
					length = input.available();
					bytesInMessage += length;
					// When the available bytes pass the packet's length, the excess is left for
					// the next header. For example, with dataLength 50, 30 available and then 40
					// available, the second read takes 20.
					if (dataLength <= bytesInMessage) {
						length -= bytesInMessage - dataLength;
						bytesInMessage = 0;
						expectingHeader = true; // getting next header now
					}

					chunk = new byte[length];
					input.read(chunk);
					responseBuffer.write(chunk);
					totalReceived += chunk.length;
					chunk = null;

					return 0;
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

	public final void run() {
		try {
			connect();
			byte[] requestData = requestText.trim().getBytes("euc-kr");
			int totalLength = 16 + requestData.length;
			byte[] dout = new byte[totalLength];

			dout[0] = (byte) 0x85;
			dout[1] = (byte) (++sequence);

			byte[] phoneData = phoneNumber.getBytes();
			System.arraycopy(phoneData, 0, dout, 2, phoneNumber.length());
			// Bytes 14 and 15 are the little-endian body length, matching 2 + 12 in the other
			// clients.
			dout[14] = (byte) (requestData.length & 0xff);
			dout[15] = (byte) ((requestData.length >> 8) & 0xff);

			System.arraycopy(requestData, 0, dout, 16, requestData.length);

			// cipherKey is shared and static, so it is set before encrypting.
			CipherUtil.cipherKey = "CIPHER_KEY_PLACEHOLDER";
			
			CipherUtil.encrypt(dout, 2, 12);
			CipherUtil.encrypt(dout, 16, requestData.length);

			output.write(dout);
			output.flush();

			state = 2;

			// The buffer is cleared after sending, so only this reply is kept.
			responseBuffer.reset();
		} catch (Exception e) {
			state = -1;
		}

		while (connected) {
			if (isTimedOut()) {
				state = -1;
				break;
			} else {
				try {
					synchronized (input) {
						if (input.available() > 0) {
							int result = readPacket();
							if (result > 0) {
								// The terminator ends the loop by clearing connected, rather than
								// through disconnect, which runs after the loop.
								resetTimeout();
								connected = false;
								state = 3;
								resultCode = 2;
								try {
									if (responseBuffer.size() > 0)
										resultCode = 3; // 응답 받음
								} catch (Exception e) {
									System.out.println(e.getMessage());
									state = -1;
								}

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
			}
		} // while

		disconnect();
		restoreWifi();
		worker = null;
	}

}
