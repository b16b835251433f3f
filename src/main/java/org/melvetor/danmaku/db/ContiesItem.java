/*
 * Maps one row of the contieschannelInfo table through ORMLite, keyed by tv_id, and exposes it as
 * a ModeItem so it can sit in the same list as the other item types. ORMLite uses the no-argument
 * constructor when it builds instances from rows. The full constructor stores its type argument in
 * data1, which getData1 returns. getStream_url returns url and getTvName returns tv_name. The
 * program-related accessors return a fixed null, 0 or empty string.
 */
package org.melvetor.danmaku.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/*
 * 地方台
 */
@DatabaseTable(tableName = "contieschannelInfo")
public class ContiesItem implements ModeItem{

    /**
     * Primary key, matching the Integer id type of the Dao in DBHelper, so two items with the same
     * tv_id address the same row.
     */
    @DatabaseField(id = true)
    private int tv_id;
    
	@DatabaseField
	private String provinceName;

    @DatabaseField
    private String tv_name;
    
    @DatabaseField
    private String url;
    
    @DatabaseField
    private String second_url;
    
    @DatabaseField
    private String path;
    
    @DatabaseField
    private double rating;
    
    @DatabaseField
    private String tv_name_py;		//名称拼音
    
    @DatabaseField
    private String tv_name_py_abb;
    
    /**
     * Filled from the constructor's type parameter. getType does not read it and always returns 0.
     */
    @DatabaseField
    private int data1;
    
    @DatabaseField
    private int data2;		//暂时不用
    
    @DatabaseField
    private int stream_valid;
    
    @DatabaseField
    private String string1;
    
    @DatabaseField
    private String string2;
    
    public ContiesItem(){
    	
    }
	
	/**
	 * data2, string1 and string2 are not set here and keep their defaults of 0 or null.
	 */
	public ContiesItem(int tv_id, String tv_name, String provinceName,
			String url, String second_url, String path, double rating,
			String tv_name_py, String tv_name_py_abb, int type, int stream_valid) {
		super();
		this.tv_id = tv_id;
		this.tv_name = tv_name;
		this.provinceName = provinceName;
		this.url = url;
		this.second_url = second_url;
		this.path = path;
		this.rating = rating;
		this.tv_name_py = tv_name_py;
		this.tv_name_py_abb = tv_name_py_abb;
		this.data1 = type;
		this.stream_valid = stream_valid;
	}

	/*
	 * 频道 ID
	 */
    public int getChannelID() {
        // Returns the same value as getTv_id. setChannelID and setTv_id both write tv_id.
        return tv_id;
    }


    public void setChannelID(int channelID) {
        tv_id = channelID;
    } 
    
	/**
	 * 栏目名称
	 */
	public String getProvinceName() {
		return provinceName;
	}


	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	
    public String getIndicator() {
        // Returns provinceName, the same value as getProvinceName.
        return provinceName;
    }

	@Override
	public String getTitle() {
		return null;
	}

	public void setUrl(String url) {
		this.url = url;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}
	
    public double getRating() {
        return rating;
    }


    public void setRating(double rating) {
        this.rating = rating;
    }


	public void setTv_name(String tv_name) {
		this.tv_name = tv_name;
	}
	
    public String getTvName() {
        return tv_name;
    }

    public String getSecond_url() {
		return second_url;
	}


	public void setSecond_url(String second_url) {
		this.second_url = second_url;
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
	
    public String getString2() {
		return string2;
	}


	public void setString2(String string2) {
		this.string2 = string2;
	}

	public int getTv_id() {
		return tv_id;
	}


	public void setTv_id(int tv_id) {
		this.tv_id = tv_id;
	}


    public int getStream_valid() {
		return stream_valid;
	}


	public void setStream_valid(int stream_valid) {
		this.stream_valid = stream_valid;
	}


	@Override
	public String getStream_url() {
		// The ModeItem stream url is the url column. setUrl is the only accessor for it, because
		// no getUrl exists.
		return url;
	}

	@Override
	public int getType() {
		// Always 0. setType below discards its argument, so a type set through ModeItem is never
		// kept.
		return 0;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public String getEpg_title() {
		return "";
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
	public String getFrameurl() {
		return null;
	}



}
