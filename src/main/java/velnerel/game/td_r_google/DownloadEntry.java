package velnerel.game.td_r_google;

final class DownloadEntry {
	String fileName;
	int fileVersion;
	final FileSyncClient owner;
	
	DownloadEntry(FileSyncClient _owner) {
		this.owner = _owner;
	}
}
