/*
 * Holds one queued file download: the file name, the version to record once it is saved, and the
 * client that queued it.
 */
package velnerel.game.td_r_google;

final class DownloadEntry {
	String fileName;
	int fileVersion;
	final FileSyncClient owner;
	
	DownloadEntry(FileSyncClient owner) {
		this.owner = owner;
	}
}
