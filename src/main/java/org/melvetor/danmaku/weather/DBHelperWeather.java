/*
 * Reads place names and weather ids from the weathers table in the app-private weather.db
 * database, narrowing from province to city to area to one weather id. Each query returns a new
 * list or string and closes its cursor before returning. closeDB releases the connection that all
 * the queries share, so no query can run after it.
 */
package org.melvetor.danmaku.weather;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBHelperWeather {
    private SQLiteDatabase db;
    public DBHelperWeather(Context context){
        // Creates an empty file when none exists; the weathers table is not created here, so it
        // has to be in the file already.
        db = context.openOrCreateDatabase("weather.db", Context.MODE_PRIVATE, null);
    }
    public void closeDB(){
        db.close();
    }
    public ArrayList<String> getAllProvince(){
        Cursor cursor = db.rawQuery("select distinct province_name from weathers",null);
        ArrayList<String> list = new ArrayList<String>();

        while(cursor.moveToNext()){
            // The column index is looked up by name again for each row.
            String provinceName = cursor.getString(cursor.getColumnIndex("province_name"));
            list.add(provinceName);
        }
        cursor.close();
        return list;
    }

    public ArrayList<String> getCityByProvince(String province){
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = db.rawQuery("select distinct city_name from weathers where province_name=?",new String[]{province});

        while(cursor.moveToNext()){
            String cityName = cursor.getString(cursor.getColumnIndex("city_name"));
            list.add(cityName);
        }
        cursor.close();
        return list;
    }

    public ArrayList<String> getAreaByCity(String city){
        ArrayList<String> list = new ArrayList<String>();
        // This query has no distinct, unlike the province and city queries, so an area stored on
        // several rows is listed once per row.
        Cursor cursor = db.rawQuery("select area_name from weathers where city_name=?",new String[]{city});

        while(cursor.moveToNext()){
            String areaName = cursor.getString(cursor.getColumnIndex("area_name"));
            list.add(areaName);
        }
        cursor.close();
        return list;
    }

    public String getWeatherIdByArea(String Area){
        Cursor cursor = db.rawQuery("select weather_id from weathers where area_name=?",new String[]{Area});
        String weatherId = "";
        // Only the first matching row is read; with no match the initial empty string is returned.
        if(cursor.moveToNext())
            weatherId = cursor.getString(cursor.getColumnIndex("weather_id"));
        cursor.close();
        return weatherId;
    }

}
