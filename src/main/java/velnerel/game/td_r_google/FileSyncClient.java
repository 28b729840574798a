/*
 * Downloads a version list, then each file that is newer than the version recorded on the device,
 * one request at a time over one connection. start queues list.txt and launches run. The first
 * complete response is parsed into more queue entries. Each later response is written to an
 * app-private file, and its version is stored in a record named "_" plus the file name. The head
 * of downloadQueue is always the file being fetched; it is removed after success and the next one
 * is requested. allDone with state 3 reports success, and state -1 reports any failure.
 */
package velnerel.game.td_r_google;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import velnerel.lib.GameView;
import velnerel.lib.NetworkConnection;
import velnerel.lib.RecordStore;
import velnerel.lib.ResourceManager;

public final class FileSyncClient extends NetworkConnection implements Runnable {
	/**
	 * Prefix that is joined to each file name to form the request path.
	 */
	String remoteDir = "bfp://d:\\_bft\\ToyDefender\\Global\\";
	String pendingName;
	/**
	 * The head entry is the request in flight.
	 */
	ArrayList<DownloadEntry> downloadQueue;
	public boolean listParsed;

	int cmdType;
	byte[] header;
	byte[] chunk;
	/**
	 * When true, the next byte read begins a 4-byte packet header.
	 */
	boolean expectingHeader;
	ByteArrayOutputStream responseBuffer;
	boolean downloading;
	/**
	 * Body bytes of the current packet read so far, counted across calls because a body can arrive
	 * in pieces.
	 */
	int bytesInMessage;
	int totalReceived;
	
	public boolean allDone = false;
	public Thread worker = null;
	boolean stopRequested;

	RecordStore versionStore;
	/**
	 * After the list is parsed, this equals the number of files queued, because list.txt still
	 * sits at index 0. For example, 3 files give a size of 4 and a lastIndex of 3.
	 */
	int lastIndex;
	boolean hasUpdates;
	int downloadedCount;

	public FileSyncClient() {
		this.pendingName = "";
		this.listParsed = false;

		this.header = new byte[4];
		this.expectingHeader = true;
		this.stopRequested = false;
		this.responseBuffer = new ByteArrayOutputStream();
		this.downloading = false;
		this.bytesInMessage = 0;
		this.totalReceived = 0;
		this.versionStore = new RecordStore();
		this.downloadQueue = new ArrayList<DownloadEntry>();
		this.hasUpdates = false;
		this.lastIndex = 0;
		this.downloadedCount = 0;
	}

	/**
	 * Builds the same packet layout as the other clients. It then resets the counters so the next
	 * response starts in an empty buffer.
	 */
	private void sendFileRequest(String fileName) throws IOException {
		String url = remoteDir.trim() + fileName;

		byte[] urlData = url.getBytes("euc-kr");

		int totalLen = 16 + urlData.length;
		byte[] dout = new byte[totalLen];

		dout[0] = (byte) 0x85;
		dout[1] = (byte) (++sequence);

		byte[] phoneData = phoneNumber.getBytes();
		System.arraycopy(phoneData, 0, dout, 2, phoneNumber.length());
		dout[2 + 12] = (byte) (urlData.length & 0xff);
		dout[2 + 12 + 1] = (byte) ((urlData.length >> 8) & 0xff);
		System.arraycopy(urlData, 0, dout, 2 + 12 + 2, urlData.length);

		// set cipher key
		CipherUtil.cipherKey = "CIPHER_KEY_PLACEHOLDER";
		CipherUtil.encrypt(dout, 2, 12);
		CipherUtil.encrypt(dout, 2 + 12 + 2, urlData.length);

		output.write(dout);
		output.flush();
		state = 2;

		totalReceived = 0;
		responseBuffer.reset();
	}

	/**
	 * Returns 1 only for an empty packet with command 1, which ends a response. Data chunks,
	 * packets from other requests, '~' filler bytes and unknown commands all return 0.
	 */
	private int readPacket() throws IOException {
		if (expectingHeader) {
			readFully(header, 0, 1);
			// A '~' byte in header position is skipped on its own.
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

		cmdType = cmd;
		switch (cmd) {
		case 1:
			if (dataLength == 0) {
				// an empty packet ends the response
				expectingHeader = true;
			} else {
				if (sequence_recv == sequence) {
					resetTimeout();
					// Reads whatever bytes are available, trimmed so the read stops at this
					// packet's end. For example, with dataLength 100, a first call with 60 bytes
					// available reads 60. A next call with 70 available brings the count to 130,
					// so it reads 70 - 30 = 40 and expects a header again.
					length = input.available();
					bytesInMessage += length;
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

	public final void start() {
		checkWifi();
		DownloadEntry e = new DownloadEntry(this);
		// list.txt is queued first, so the first complete response is always the list.
		e.fileName = "list.txt";
		downloadQueue.add(e);

		listParsed = false;
		allDone = false;
		resetTimeout();
		worker = new Thread(this);
		worker.start();
	}

	public final void run() {
		try {
			connect();
			sendFileRequest(downloadQueue.get(0).fileName);
		} catch (Exception e) {
			state = -1;
		}

		while (connected) {
			if (isTimedOut()) {
				allDone = false;
				connected = false;
				state = -1;
				break;
			} else {
				try {
					synchronized (input) {
						if (input.available() > 0) {
							int status = readPacket();
							// A positive status means the whole response is buffered.
							if (status > 0) {
								status = 0; // 0:완료 1:다운로드 실패
								if (!listParsed) {
									byte[] listBytes = responseBuffer.toByteArray();
									ResourceManager rm = new ResourceManager();

									rm.setBytes(listBytes);

									String line;
									do {
										// Each line has the form "name/version"; "a.dat/3" queues
										// a.dat with version 3. Entries with a version of 0 or
										// less are ignored.
										line = rm.readLine();
										if (line == null) {
											break;
										}
										
										int offset = line.indexOf("/");
										String fileName = line.substring(0,	offset);
										
										int version = Integer.valueOf(line.substring(offset + 1, line.length()));
										if (version > 0) {
											// skip files whose stored version is already current
											if (this.versionStore.open("_" + fileName, false)) {
												if (this.versionStore.readInt() >= version) {
													this.versionStore.close();
													// In this do-while, continue jumps to the
													// always-true condition, so parsing moves on to the
													// next line.
													continue;
												}
												this.versionStore.close();
											}

											this.hasUpdates = true;
											DownloadEntry e = new DownloadEntry(this);
											e.fileName = fileName;
											e.fileVersion = version;
											downloadQueue.add(e);
										}
									} while (true);
									
									lastIndex = downloadQueue.size() - 1;
									listParsed = true;
								} else {
									try {
										// openFileOutput in private mode replaces any earlier copy
										// of the file.
										FileOutputStream fileOutputStream = new ContextWrapper(GameView.context)
												.openFileOutput(downloadQueue.get(0).fileName, Context.MODE_PRIVATE);
										byte[] fileData = responseBuffer.toByteArray();

										try {
											fileOutputStream.write(fileData);
										} finally {
											fileOutputStream.close();
										}
										// The version is stored only after the file is written.
										// After a failed write the old version stays, and a later
										// sync fetches the file again.
										this.versionStore.open("_" + downloadQueue.get(0).fileName, true);
										this.versionStore.writeInt(downloadQueue.get(0).fileVersion);
										this.versionStore.close();

										this.downloadedCount++;
									} catch (Exception e) {
										status = 1;
										System.out.println(e.getMessage());
									}
								}

								if (status != 0) {
									allDone = false;									
									connected = false;
									state = -1;
								} else {
									// Removes the finished head, whether it was the list or a
									// file, then requests the next entry or finishes. A list with
									// no updates finishes right away.
									downloadQueue.remove(0);

									if (downloadQueue.size() > 0) {
										sendFileRequest(downloadQueue.get(0).fileName);
									} else {										
										allDone = true;
										connected = false;
										state = 3;
									}
								}													
							} 
						} else {
							Thread.yield();
						}
					} // synchronized
				} catch (Exception e) {					
					System.out.println(e.getMessage());
					if (connected) {
						disconnect();
						state = -1;
					}
				}
			}
		} // while

		// The queue and buffer are null afterwards, so start cannot be called again on this
		// instance.
		downloadQueue.clear();
		downloadQueue = null;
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
