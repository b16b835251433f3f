/*
 * Holds one list entry with a title, secondary text, a link and an icon key, filled either from
 * one of four built-in entries chosen by an integer or from strings the caller passes in. It
 * implements ModeItem, but only getTvName carries data, and it returns title. The other stream,
 * program, time and path accessors return null, 0 or an empty string, and setType ignores its
 * argument. getData1 returns the constant 3.
 */
package org.melvetor.danmaku.db;

/*
 * 广告，插在频道列表中
 */
public class ADItem implements ModeItem{
	
	public String title;			//标题
	public String title2;		//内容
	public String url;			//链接
	public String icon_url;	//图标
	
	/**
	 * Each of tv_id 0 to 3 sets all four fields. Any other value, such as -1 or 7, takes the
	 * default branch, which sets the same four values as case 0.
	 */
	public ADItem(int tv_id){
		switch (tv_id){
			case 0:
				title = "天天爱西游";
				title2 = "12万人下载";
				url = "http://d.guomob.com/1585/00771.apk";
				icon_url = "ad_3";
				break;
			case 1:
				title = "九游游戏";
				title2 = "20万人下载";
				url = "http://d.guomob.com/1142/12.apk";
				icon_url = "ad_1";
				break;
			case 2:
				title = "女神";
				title2 = "10万人下载";
				url = "http://d.guomob.com/1565/80019.apk";
				icon_url = "ad_2";
				break;
			case 3:
				title = "幸运老虎机";
				title2 = "8万人下载";
				url = "http://d.guomob.com/1613/1368.apk";
				icon_url = "ad_4";
				break;
			default:
				title = "天天爱西游";
				title2 = "12万人下载";
				url = "http://d.guomob.com/1585/00771.apk";
				icon_url = "ad_3";
				break;
		}
	}
	
	/**
	 * Only title is set here. title2, url and icon_url stay null.
	 */
	public ADItem(String title){
		this.title = title;
	}
	
	/**
	 * Stores the four strings as given, with no checks, so any of them may be null.
	 */
	public ADItem(String title, String title2, String url, String icon_url){
		this.title = title;
		this.title2 = title2;
		this.url = url;
		this.icon_url = icon_url;
	}

	@Override
	public String getTvName() {
		return title;
	}

	@Override
	public String getStream_url() {
		return null;
	}

	@Override
	public String getSecond_url() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void setType(int type) {

	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public long getStart_time() {
		return 0;
	}

	@Override
	public long getEnd_time() {
		return 0;
	}

	@Override
	public int getTv_id() {
		return 0;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public String getFrameurl() {
		return null;
	}

	@Override
	public int getData1() {
		return 3;
	}

	@Override
	public String getEpg_title() {
		return "";
	}

}
