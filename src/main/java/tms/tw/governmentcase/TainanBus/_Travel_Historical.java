/*
 * Stores trip history in TravelHistorical.db, with start and end addresses and coordinates for
 * each trip. The static StoreDatas list holds an in-memory copy keyed by names such as "SLat" and
 * "EAddress". ReadDb fills the list and sets dbread. AddData loads the list if needed, treats a
 * trip whose four coordinate strings match a cached entry as a duplicate, and otherwise writes to
 * both the table and the list. DelData removes matching rows by the same four coordinates.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class _Travel_Historical extends Activity {
	/**
	 * Each map holds the keys type, SAddress, EAddress, SLat, SLon, ELat and ELon.
	 */
	public static ArrayList<HashMap<String,String>> StoreDatas = new ArrayList<HashMap<String,String>>();//個人歷史記錄
	private static boolean dbread = false;
	public enum ReturnCode
	{
		Success,
		Failed,
		IsAvile,
		NotAvile
	}
	   /* 讀取路線資訊 */
	public static void ReadDb(Context context)
	{
		// A fresh list replaces the old one; if the read throws, the list stays empty and dbread
		// stays false.
		StoreDatas = new ArrayList<HashMap<String,String>>();
    	Cursor c= null;
    	SQLiteDatabase database = null;
    	try 
    	{
			database = context.openOrCreateDatabase("TravelHistorical.db",Activity.MODE_PRIVATE,null);
			database.execSQL("CREATE TABLE IF NOT EXISTS PlanFavDatas(PlanFavType TEXT, PlanSAddress TEXT, PlanEAddress TEXT, PlanSlat TEXT, PlanSlon TEXT, PlanElat TEXT, PlanElon TEXT);");
			// The final null is the row limit, so all rows are returned, in an order left to
			// SQLite.
			c=database.query("PlanFavDatas", new String[]{"PlanFavType","PlanSAddress","PlanEAddress","PlanSlat", "PlanSlon","PlanElat","PlanElon"}, null, null, null, null, null,null);
			for(int i=0;i<c.getCount();++i)
    		{
    			c.moveToPosition(i);
    			HashMap<String,String> THD = new HashMap<String,String>();
    			// Cursor positions follow the projection: 0 is type, 1 and 2 are the addresses,
    			// and 3 to 6 are start lat, start lon, end lat and end lon.
    			THD.put("type", c.getString(0));
    			THD.put("SAddress", c.getString(1));
    			THD.put("EAddress", c.getString(2));
    			THD.put("SLat", c.getString(3));
    			THD.put("SLon", c.getString(4));
    			THD.put("ELat", c.getString(5));
    			THD.put("ELon", c.getString(6));
    			StoreDatas.add(THD);
    		}
			// Reached only if every row was copied; the empty catch below hides any error.
			dbread = true;
		}
    	catch (Exception e) 
    	{}
    	finally
    	{
    		if(c!= null)
    			c.close();
			if(database != null)
				database.close();			
		}
	}	
	
	/* 新增路線資訊 */
	public static ReturnCode AddData(Context context,HashMap<String,String> mapDatas)
	{
		 if(!dbread)
			 ReadDb(context);
		 String SlatD="";
		 String SlonD="";
		 String ElatD="";
		 String ElonD="";
		 // Coordinates are compared as exact strings, so "22.99" and "22.990" count as different
		 // trips; the type and addresses are ignored.
		 for(HashMap<String,String> routeItem : StoreDatas)
		 {
			 SlatD = mapDatas.get("SLat");
			 SlonD = mapDatas.get("SLon");
			 ElatD = mapDatas.get("ELat");
			 ElonD = mapDatas.get("ELon");
			 if(routeItem.get("SLat").equals(SlatD) && routeItem.get("SLon").equals(SlonD) && routeItem.get("ELat").equals(ElatD) && routeItem.get("ELon").equals(ElonD) )
				 return ReturnCode.IsAvile;
		 }
		 SQLiteDatabase database = null;
		 try 
		 {
			 database = context.openOrCreateDatabase("TravelHistorical.db",Activity.MODE_PRIVATE,null);			 
			 // The column order in the statement must match the order of the seven values; a
			 // missing key is stored as the text "null".
			 database.execSQL("insert into PlanFavDatas(PlanFavType, PlanSAddress, PlanEAddress, PlanSlat, PlanSlon, PlanElat, PlanElon) Values(?,?,?,?,?,?,?);",              
					 								new Object[]{
					 								String.valueOf((String)mapDatas.get("type")),
					 								String.valueOf((String)mapDatas.get("SAddress")),
					 								String.valueOf((String)mapDatas.get("EAddress")),
					 								String.valueOf((String)mapDatas.get("SLat")),
					 								String.valueOf((String)mapDatas.get("SLon")),
					 								String.valueOf((String)mapDatas.get("ELat")),
					 								String.valueOf((String)mapDatas.get("ELon"))
					 								
		 			});			 
			 HashMap<String,String> THD = new HashMap<String,String>();
			THD.put("type", (String)mapDatas.get("type"));
			THD.put("SAddress", (String)mapDatas.get("SAddress"));
			THD.put("EAddress", (String)mapDatas.get("EAddress"));
			THD.put("SLat", (String)mapDatas.get("SLat"));
			THD.put("SLon", (String)mapDatas.get("SLon"));
			THD.put("ELat", (String)mapDatas.get("ELat"));
			THD.put("ELon", (String)mapDatas.get("ELon"));
			 // Added to the cache only after the insert has succeeded.
			 StoreDatas.add(THD);
		 } 
		 catch (Exception e) 
		 {
			e.printStackTrace();
			return ReturnCode.Failed;
		 }
		 finally
		 {		
			if(database != null)
				database.close();		
		 }
		 return ReturnCode.Success;
	}
	
	/* 刪除路線資訊 */
	public static ReturnCode DelData(Context context,HashMap<String,String> mapDatas)
	{
		
		SQLiteDatabase database = null;
		try 
		{		
			database = context.openOrCreateDatabase("TravelHistorical.db",Activity.MODE_PRIVATE,null);
			// All rows with these coordinates go from the table, but only the first cached match
			// is removed. DelData does not load the cache, so if no read has happened yet, the
			// loop may find nothing.
			database.execSQL("delete from PlanFavDatas where PlanSlat = ? And PlanSlon=? And PlanElat=? And PlanElon=?;",
											new Object[]{String.valueOf(mapDatas.get("SLat")),String.valueOf(mapDatas.get("SLon")),String.valueOf(mapDatas.get("ELat")),String.valueOf(mapDatas.get("ELon"))});
			for(int i=0;i<StoreDatas.size();i++)
			{
				if(		StoreDatas.get(i).get("SLat").equals(mapDatas.get("SLat")) &&
						StoreDatas.get(i).get("SLon").equals(mapDatas.get("SLon")) &&
						StoreDatas.get(i).get("ELat").equals(mapDatas.get("ELat")) &&
						StoreDatas.get(i).get("ELon").equals(mapDatas.get("ELon")) 
					)
				{
					StoreDatas.remove(i);
					break;
				}
					
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return ReturnCode.Failed;
		}
		finally
		{		
			if(database != null)
				database.close();		
		 }
		return ReturnCode.Success;
	}
	
	
}
