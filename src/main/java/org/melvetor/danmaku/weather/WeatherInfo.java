package org.melvetor.danmaku.weather;

/**
 * Holds today's and tomorrow's forecast as plain strings. The fields are package-private, so code
 * in this package can bypass the setters.
 */
public class WeatherInfo
{
     String todayDate;
     String todaylowtemp;
     String todayhightemp;
     String todaytext;
     String todaycode;
     String tomDate;
     String tomlowtemp;
     String tomhightemp;
     String tomtext;
     String tomcode;


	public  String getTodayDate() {
		return todayDate;
	}
	public  void setTodayDate(String todayDate) {
		this.todayDate = todayDate;
	}
	public  String getTodaylowtemp() {
		return todaylowtemp;
	}
	public  void setTodaylowtemp(String todaylowtemp) {
		this.todaylowtemp = todaylowtemp;
	}
	public  String getTodayhightemp() {
		return todayhightemp;
	}
	public  void setTodayhightemp(String todayhightemp) {
		this.todayhightemp = todayhightemp;
	}
    public  String getTodaytext() {
		return todaytext;
    }
	public  void setTodaytext(String todaytext) {
		this.todaytext = todaytext;
	}
	/**
	 * MyForeignWeather treats a null value here as no data and skips saving the whole record.
	 */
	public  String getTodaycode() {
		return todaycode;
	}
	public  void setTodaycode(String todaycode) {
		this.todaycode = todaycode;
	}
	public  String getTomDate() {
		return tomDate;
	}
	public  void setTomDate(String tomDate) {
		this.tomDate = tomDate;
	}
	/**
	 * Temperatures are kept as text. MyForeignWeather appends the unit itself, so a value that
	 * already carries a unit would show it twice.
	 */
	public  String getTomlowtemp() {
		return tomlowtemp;
	}
	public  void setTomlowtemp(String tomlowtemp) {
		this.tomlowtemp = tomlowtemp;
	}
	public  String getTomhightemp() {
		return tomhightemp;
	}
	public  void setTomhightemp(String tomhightemp) {
		this.tomhightemp = tomhightemp;
	}
	public  String getTomtext() {
		return tomtext;
	}
	public  void setTomtext(String tomtext) {
		this.tomtext = tomtext;
	}
	public  String getTomcode() {
		return tomcode;
	}
	public  void setTomcode(String tomcode) {
		this.tomcode = tomcode;
	}

 }
