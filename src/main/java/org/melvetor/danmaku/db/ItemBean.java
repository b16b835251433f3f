/*
 * Maps one row of the channelInfo table through ORMLite, keyed by tv_id, and serves as a ModeItem
 * that carries a channel together with its current program: title, epg_title, start and end times,
 * percent, preview image and summary. Some generic columns are reused. string1 holds an icon url,
 * through getIconUrl and setIconUrl. string2 holds a path returned by both getString2 and getPath.
 * data1 holds the constructor's type argument. Equality and hashing depend only on title and
 * percent. shouldRefresh has no @DatabaseField, so it lives only in memory.
 */
package org.melvetor.danmaku.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

@DatabaseTable(tableName = "channelInfo")
public class ItemBean implements ModeItem{

    /**
     * Primary key, matching the Integer id type of the Dao in DBHelper. It is separate from the id
     * column below.
     */
    @DatabaseField(id = true)
	private int tv_id;
    
	@DatabaseField
	private String previewimg;
	
	@DatabaseField
	private String tv_name;
	
	@DatabaseField
	private String title;
	
	@DatabaseField
	private String url;
	
	@DatabaseField
	private String tags;
	
	/**
	 * Read and written only through getSecond_url and setSecond_url. Nothing here splits or parses
	 * it, so its format is left to whoever fills it.
	 */
	@DatabaseField
	private String secondUrls;
	
	@DatabaseField
	private String frameurl;
	
	@DatabaseField
	private String epg_title;
	
	@DatabaseField
	private String stream_url;
	
	@DatabaseField
	private String summary;
	
	@DatabaseField
	private String groupname;
	
	/**
	 * A plain stored column, not the key. Lookups by id through the Dao use tv_id.
	 */
	@DatabaseField
	private int id;	
	
	@DatabaseField
	private int stream_type;	
	
	@DatabaseField
	private int programtype;
	
	/**
	 * Compared in equals together with title. If percent changes, the item stops being equal to a
	 * copy taken before the change.
	 */
	@DatabaseField
	private int percent;
	
	@DatabaseField
	private long start_time;
	
	@DatabaseField
	private long end_time;
	
	@DatabaseField
	private long nowtime;
	
    @DatabaseField
    private double rating;
    
    @DatabaseField
    private String tv_name_py;
    
    @DatabaseField
    private String tv_name_py_abb;
    
    @DatabaseField
    private int data1;
    
    @DatabaseField
    private int data2;		//暂时不用
    
    @DatabaseField
    private int stream_valid;
    
    /**
     * Holds the icon url, through getIconUrl and setIconUrl.
     */
    @DatabaseField
    private String string1;
    
    /**
     * Holds the path passed to the full constructor. getString2 and getPath both return it.
     */
    @DatabaseField
    private String string2;
	
	/**
	 * Not annotated, so ORMLite neither saves nor loads it. Rows read back always start with false
	 * from the no-argument constructor.
	 */
	private boolean shouldRefresh;


	public ItemBean() {
		super();
		shouldRefresh= false;

	}
	
	/**
	 * Only tags is set here. Every other field keeps its Java default, including shouldRefresh,
	 * which is false.
	 */
	public ItemBean(String tags) {
		super();
		this.tags= tags;
	}


	
	/**
	 * type is stored in data1, icon_url in string1 and path in string2. data2 is never set.
	 */
	public ItemBean(String tvName, int id, int tv_id, String title,
			String epg_title,long start_time, long end_time, String previewimg, String summary,
			String groupname, String url, int programtype, int percent,
			long nowtime, String frameurl, String stream_url, int streamType,
			String secondUrls, String tags, double rating, String tv_name_py,
			String tv_name_py_abb, int type, int stream_valid, String icon_url, String path) {
		super();
		this.tv_name = tvName;
		this.id = id;
		this.tv_id = tv_id;
		this.title = title;
		this.epg_title = epg_title;
		this.start_time = start_time;
		this.end_time = end_time;
		this.previewimg = previewimg;
		this.summary = summary;
		this.groupname = groupname;
		this.url = url;
		this.programtype = programtype;
		this.percent = percent;
		this.nowtime = nowtime;
		this.frameurl = frameurl;
		this.stream_url = stream_url;
		this.stream_type = streamType;
		this.secondUrls = secondUrls;
		this.tags = tags;
		this.rating = rating;
		this.tv_name_py = tv_name_py;
		this.tv_name_py_abb = tv_name_py_abb;
		this.data1 = type;
		this.stream_valid = stream_valid;
		this.string1 = icon_url;
		this.string2 = path;
	}
	

	public String getTvName() {
		return tv_name;
	}

	public void setTvName(String tvName) {
		this.tv_name = tvName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTv_id() {
		return tv_id;
	}

	public void setTv_id(int tv_id) {
		this.tv_id = tv_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
    public String getEpg_title() {
        return epg_title;
    }

    public void setEpg_title(String epg_title) {
        this.epg_title = epg_title;
    }
	
	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getEnd_time() {
		return end_time;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}

	public String getPreviewimg() {
		return previewimg;
	}

	public void setPreviewimg(String previewimg) {
		this.previewimg = previewimg;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getProgramtype() {
		return programtype;
	}

	public void setProgramtype(int programtype) {
		this.programtype = programtype;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public long getNowtime() {
		return nowtime;
	}

	public void setNowtime(long nowtime) {
		this.nowtime = nowtime;
	}

	public String getFrameurl() {
		return frameurl;
	}

	public void setFrameurl(String frameurl) {
		this.frameurl = frameurl;
	}

	/**
	 * url and stream_url are separate columns. The ModeItem stream url comes from stream_url, not
	 * from url.
	 */
	public String getStream_url() {
		return stream_url;
	}

	public void setStream_url(String stream_url) {
		this.stream_url = stream_url;
	}

	public int getStream_type() {
		return stream_type;
	}

	public void setStream_type(int streamType) {
		this.stream_type = streamType;
	}

	/*
	 * 有些节目有多个版本，其余版本存放在这里
	 */
	public String getSecond_url() {
		return secondUrls;
	}

	public void setSecond_url(String urls) {
		this.secondUrls = urls;
	}
	
    public boolean shouldRefresh() {
        return shouldRefresh;
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }	

    /**
     * Two items count as equal when both title and percent match. tv_id, the urls and the times
     * are not compared. null and other types are never equal.
     */
    public boolean equals(Object obj){
    	if (!(obj instanceof ItemBean))
    		return false;
    	String iTitle = ((ItemBean)obj).getTitle();
    	int iPercent = ((ItemBean)obj).getPercent();
    	// Objects.equals treats two null titles as equal. For example, two fresh new ItemBean()
    	// objects both have a null title and percent 0, so they compare equal.
    	return Objects.equals(this.title, iTitle) && this.percent == iPercent;
    }

    public int hashCode(){
    	// Hashes the same two fields that equals compares, keeping equal items' hash codes equal.
    	// If title or percent changes after the item is put in a hash-based set or map, that item
    	// can no longer be found there.
    	return Objects.hash(title, percent);
    }
    
    public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public class ProgramSummarize{
    	private String actors;
    	private String contentLocation;
    	private String dataPublished;
    	private String description;
    	private String director;
    	private String editor;
    	private String genre;
    	private String inLanguage;
    	private int  numberOfEpisodes;
    	private String title;
    }

	@Override
	public int getType() {
		// Always 0, and setType below discards its value. The constructor's type goes to data1,
		// which getData1 returns.
		return 0;
	}

	@Override
	public void setType(int type) {
	}

    public String getTv_name_py() {
        return tv_name_py;
    }


    public void setTv_name_py(String tv_name_py) {
        this.tv_name_py = tv_name_py;
    }


    public String getTv_name_py_abb() {
        return tv_name_py_abb;
    }


    public void setTv_name_py_abb(String tv_name_py_abb) {
        this.tv_name_py_abb = tv_name_py_abb;
    }
    
    public int getData1() {
		return data1;
	}


	public void setData1(int data1) {
		this.data1 = data1;
	}	
	
    public String getIconUrl() {
		return string1;
	}


	public void setIconUrl(String icon_url) {
		this.string1 = icon_url;
	}


	public int getStream_valid() {
		return stream_valid;
	}


	public void setStream_valid(int stream_valid) {
		this.stream_valid = stream_valid;
	}
	
    public String getString2() {
		return string2;
	}


	public void setString2(String string2) {
		this.string2 = string2;
	}    


	@Override
	public String getPath() {
		// Returns string2, the same value as getString2. It is not a separate column.
		return string2;
	}

}
