package org.melvetor.danmaku.db;

/*
 * 频道列表里的项目
 */
public interface ModeItem {

	/*
	 * 频道名字
	 */
	public String getTvName();
	
	/*
	 * 频道id
	 */
	public int getTv_id();
	
	/*
	 * 直播源的url
	 */
	public String getStream_url();
	
	/*
	 * 直播源的url2
	 */
	public String getSecond_url();
	
	/*
	 * logo的url
	 */
	public String getFrameurl();
	
	/*
	 * 项目类型
	 */
	public int getType();
	/**
	 * Every implementation in this package ignores this value, and getType returns 0 for all of
	 * them. Per-kind values come from getData1 instead.
	 */
	public void setType(int type);
	
	/*
	 * 节目的名字
	 */
	public String getEpg_title();
	/*
	 * 节目名字 2
	 */
	public String getTitle();
	
	/*
	 * 节目开始时间
	 */
	public long  getStart_time();
	
	/*
	 * 节目结束时间
	 */
	public long  getEnd_time();
	
	/*
	 * 本地logo存放的地址
	 */
	public String getPath();
	
	/*
	 * 标志位
	 */
	public int getData1();
	
}
