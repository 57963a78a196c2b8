/*
 * Stores trip history in table PlanFavDatas_New of TravelHistoricalNew.db, mirrored in the static
 * StoreDatas_new list. Each trip has coordinates and start and end addresses in three forms:
 * plain, _jp and _en. ReadDb fills the list and sets dbread. AddData loads the list lazily,
 * rejects a trip whose four coordinate strings equal those of a cached one, then inserts the row
 * and appends the map. DelData deletes by those four coordinates from both the table and the list.
 * The file and table are separate from the other history store, so entries written there are not
 * seen here.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class _Travel_Historical_New extends Activity {
	/**
	 * Each map holds type, SAddress, EAddress, SLat, SLon, ELat, ELon and the four _jp and _en
	 * address keys; DataId is not kept.
	 */
	public static ArrayList<HashMap<String,String>> StoreDatas_new = new ArrayList<HashMap<String,String>>();//個人歷史記錄
	/**
	 * Belongs to this class only and is independent of the same-named flag in the other stores.
	 */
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
		// Replaced rather than cleared; the list is left empty, with dbread false, if anything
		// below throws.
		StoreDatas_new = new ArrayList<HashMap<String,String>>();
    	Cursor c= null;
    	SQLiteDatabase database = null;
    	try 
    	{
			database = context.openOrCreateDatabase("TravelHistoricalNew.db",Activity.MODE_PRIVATE,null);
			// DataId is an autoincrement key, so SQLite assigns it on insert and the insert below
			// leaves it out. CREATE TABLE IF NOT EXISTS does not alter a table that already exists
			// with other columns.
			database.execSQL("CREATE TABLE IF NOT EXISTS PlanFavDatas_New(PlanFavType TEXT, PlanSAddress TEXT, "
																		+"PlanEAddress TEXT, PlanSlat TEXT, "
																		+"PlanSlon TEXT, PlanElat TEXT, "
																		+"PlanElon TEXT, PlanSAddress_jp TEXT, "
																		+"PlanSAddress_en TEXT, PlanEAddress_jp TEXT, " 
																		+"PlanEAddress_en TEXT, DataId INTEGER PRIMARY KEY AUTOINCREMENT" 
																		
											+");");
			// Projection positions 0 to 11 are noted inline. The trailing null is the limit, and
			// without ORDER BY the row order is left to SQLite.
			c=database.query("PlanFavDatas_New", new String[]{"PlanFavType","PlanSAddress","PlanEAddress",    /** 0,1,2                    **/
																"PlanSlat", "PlanSlon","PlanElat",           /** 3,4,5                    **/
																"PlanElon","PlanSAddress_jp","PlanSAddress_en",  /** 6,7,8                  **/
																"PlanEAddress_jp","PlanEAddress_en","DataId"},  /** 9,10,11                    **/
																null, null, 
																null, null, null,null);
			for(int i=0;i<c.getCount();++i)
    		{
    			c.moveToPosition(i);
    			HashMap<String,String> THD = new HashMap<String,String>();
    			// Only positions 0 to 10 are read, so the DataId at position 11 never reaches the
    			// map.
    			THD.put("type", c.getString(0));
    			THD.put("SAddress", c.getString(1));
    			THD.put("EAddress", c.getString(2));
    			THD.put("SLat", c.getString(3));
    			THD.put("SLon", c.getString(4));
    			THD.put("ELat", c.getString(5));
    			THD.put("ELon", c.getString(6));
    			THD.put("SAddress_jp", c.getString(7));
    			THD.put("SAddress_en", c.getString(8));
    			THD.put("EAddress_jp", c.getString(9));
    			THD.put("EAddress_en", c.getString(10));
    			 
    			StoreDatas_new.add(THD);
    		}
			// Set only when every row was copied; the empty catch hides errors and leaves the next
			// add to retry the read.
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
		 // Only the four coordinate strings decide a duplicate; the type and all six address
		 // fields are ignored, so the same trip with a new English name still returns IsAvile.
		 for(HashMap<String,String> routeItem : StoreDatas_new)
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
			 database = context.openOrCreateDatabase("TravelHistoricalNew.db",Activity.MODE_PRIVATE,null);			 
			 // The eleven placeholders match the eleven listed columns in order; String.valueOf
			 // writes a missing value as the text "null".
			 database.execSQL("insert into PlanFavDatas_New(PlanFavType, "      /** 0                      **/
							 					+"PlanSAddress, "                                 /** 1                      **/
							 					+"PlanEAddress, "								 /** 2                      **/
							 					+"PlanSlat, "								 /** 3                         **/
							 					+"PlanSlon, "								 /** 4                         **/
							 					+"PlanElat, "								 /** 5                         **/
							 					+"PlanElon, "								 /** 6                         **/
							 					+"PlanSAddress_jp, "							 /** 7                         **/
							 					+"PlanSAddress_en, "							/** 8                         **/
							 					+"PlanEAddress_jp, "							/** 9                         **/
							 					+"PlanEAddress_en)"							/** 10                         **/
							 					+" Values(?,?,?,?,?,?,?,?,?,?,?);",           
					 								new Object[]{
					 								String.valueOf((String)mapDatas.get("type")),
					 								String.valueOf((String)mapDatas.get("SAddress")),
					 								String.valueOf((String)mapDatas.get("EAddress")),
					 								String.valueOf((String)mapDatas.get("SLat")),
					 								String.valueOf((String)mapDatas.get("SLon")),
					 								String.valueOf((String)mapDatas.get("ELat")),
					 								String.valueOf((String)mapDatas.get("ELon")),
					 								String.valueOf((String)mapDatas.get("SAddress_jp")),
					 								String.valueOf((String)mapDatas.get("SAddress_en")),
					 								String.valueOf((String)mapDatas.get("EAddress_jp")),
					 								String.valueOf((String)mapDatas.get("EAddress_en"))
					 								
		 			});			 
			 // Keys are put in a different order than in the insert, which makes no difference to
			 // a HashMap.
			 HashMap<String,String> THD = new HashMap<String,String>();
			THD.put("type", (String)mapDatas.get("type"));
			THD.put("SAddress", (String)mapDatas.get("SAddress"));
			THD.put("EAddress", (String)mapDatas.get("EAddress"));
			THD.put("SLat", (String)mapDatas.get("SLat"));
			THD.put("SLon", (String)mapDatas.get("SLon"));
			THD.put("ELat", (String)mapDatas.get("ELat"));
			THD.put("ELon", (String)mapDatas.get("ELon"));
			THD.put("SAddress_jp", (String)mapDatas.get("SAddress_jp"));
			THD.put("EAddress_jp", (String)mapDatas.get("EAddress_jp"));
			THD.put("SAddress_en", (String)mapDatas.get("SAddress_en"));
			THD.put("EAddress_en", (String)mapDatas.get("EAddress_en"));
			
			 // Appended only after a successful insert; the new DataId is not read back.
			 StoreDatas_new.add(THD);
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
			database = context.openOrCreateDatabase("TravelHistoricalNew.db",Activity.MODE_PRIVATE,null);
			// Removes every matching row from the table but only the first match from the cache.
			// The cache is not loaded here, so it may be empty if no read has happened.
			database.execSQL("delete from PlanFavDatas_New where PlanSlat = ? And PlanSlon=? And PlanElat=? And PlanElon=?;",
											new Object[]{String.valueOf(mapDatas.get("SLat")),String.valueOf(mapDatas.get("SLon")),String.valueOf(mapDatas.get("ELat")),String.valueOf(mapDatas.get("ELon"))});
			for(int i=0;i<StoreDatas_new.size();i++)
			{
				if(		StoreDatas_new.get(i).get("SLat").equals(mapDatas.get("SLat")) &&
						StoreDatas_new.get(i).get("SLon").equals(mapDatas.get("SLon")) &&
						StoreDatas_new.get(i).get("ELat").equals(mapDatas.get("ELat")) &&
						StoreDatas_new.get(i).get("ELon").equals(mapDatas.get("ELon")) 
					)
				{
					StoreDatas_new.remove(i);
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
