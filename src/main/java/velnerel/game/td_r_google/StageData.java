package velnerel.game.td_r_google;

import java.io.UnsupportedEncodingException;

import velnerel.lib.GameImage;
import velnerel.lib.ResourceReader;

public final class StageData {

	private byte[] data; // 스테이지 Config Data (0번 항목)
	private String text; // 스테이지 텍스트 (1번 항목)
	private byte[] mapData;
	private GameImage picture; // 2번 이미지
	private GameImage thumbnail; // 3번 이미지

	// 퍼블릭 큰 이미지 get
	public static GameImage loadBigPicture(int id) {
		return loadStageImage(id, 5);
	}

	// 퍼블릭 작은 이미지 get
	public static GameImage loadSmallPicture(int id) {
		return loadStageImage(id, 4);
	}

	// 퍼블릭 스테이지 텍스트 get
	public static String getStageText(int id) {
		return readStageText(id);
	}

	// 스테이지 이미지
	private static GameImage loadStageImage(int id, int imgIndex) {

		GameImage img = null;
		ResourceReader resload = new ResourceReader();

		// 저장소에 있으면 먼저 읽는다.
		if (resload.openFromStorage(String.valueOf(id))) {

			img = resload.loadImage(imgIndex);
			resload.close();

		} else if (resload.open("txtStage/" + id)) {

			img = resload.loadImage(imgIndex);
			resload.close();
		}

		// null when the stage is in neither source.
		return img;
	}

	// 스테이지 텍스트 (6번 항목)
	private static String readStageText(int id) {
		byte[] bytes = null;
		ResourceReader resload = new ResourceReader();

		// 저장소에 있으면 먼저 읽는다.
		if (resload.openFromStorage(String.valueOf(id))) {
			bytes = resload.readBytes(6);
			resload.close();
		} else if (resload.open("txtStage/" + id)) {
			bytes = resload.readBytes(6);
			resload.close();
		}

		if (bytes != null) {

			// Decrypted in place before decoding as UTF-8; on failure an empty string is returned.
			CipherUtil.decrypt(bytes, bytes.length);
			try {
				return new String(bytes, 0, bytes.length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	// 스테이지 텍스트 얻기.
	public final String getText() {
		return text;
	}

	// 스테이지 데이터 로드
	public final boolean load(int id) {

		ResourceReader r = new ResourceReader();

		// 저장소에 있으면 먼저 읽는다.
		if (r.openFromStorage(String.valueOf(id))) {

			this.readFrom(r);
			r.close();

		} else {

			if (r.open("txtStage/" + id)) {

				this.readFrom(r);
				r.close();
			}

			else
				return false;
		}

		return true;
	}

	// 스테이지 데이터 읽기
	private void readFrom(ResourceReader rsrc) {

		this.data = rsrc.readBytes(0);

		byte[] ary = rsrc.readBytes(1);
		// Item 1 is decrypted in place and then decoded with the platform default charset.
		CipherUtil.decrypt(ary, ary.length);
		this.mapData = ary;

		this.text = new String(ary);
		this.picture = rsrc.loadImage(2);
		this.thumbnail = rsrc.loadImage(3);
	}

	// 2번 이미지 겟
	public final GameImage getPicture() {
		return picture;
	}

	// 3번 이미지 겟
	public final GameImage getThumbnail() {
		return thumbnail;
	}

	public final byte[] getMapData() { return mapData; }

	// config 데이터 겟
	public final byte[] getData() {
		return data;
	}

	// 삭제..
	public final void dispose() {

		if (data != null)
			data = null;
		if (text != null)
			text = null;
		if (thumbnail != null) {
			thumbnail.release();
			thumbnail = null;
		}
		if (picture != null) {
			picture.release();
			picture = null;
		}
	}
}
