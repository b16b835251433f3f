/*
 * A ModeItem that carries only a text label, which getTvName returns. Its stream, program, time,
 * id and path accessors return null, 0 or an empty string, and setType ignores its value. getData1
 * returns the constant 2, where ADItem returns 3.
 */
package org.melvetor.danmaku.db;

public class TitleItem implements ModeItem{

	private String title;			//这里使用标题存放地方的标题
	
	public TitleItem(String title){
		this.title = title;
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
		return 2;
	}

	@Override
	public String getEpg_title() {
		return "";
	}

}
