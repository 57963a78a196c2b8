/*
 * Keeps a list of saved places in a private SQLite file, PlanFavorite.db, and mirrors its rows in
 * the static StoreDatas list so callers can read them without a query. ReadDb loads the list and
 * sets dbread. AddData and AddData2 load the list lazily, reject duplicates found in the cached
 * list, then insert into both the table and the list. DelData and DelData2 delete by name or by
 * type from the table and from the list, without reloading first.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class _Favorite_Plan_StorePoint extends Activity {
	/**
	 * Each entry maps key 0 to type, 1 to name, 2 to address, 3 to lon and 4 to lat, matching the
	 * column order of PlanFavDatas.
	 */
	public static ArrayList<HashMap<Integer,Object>> StoreDatas = new ArrayList<HashMap<Integer,Object>>();	
	/**
	 * Set only after a read finishes without an exception; while it is false, each add method
	 * calls ReadDb first, which also discards any entries already in StoreDatas.
	 */
	private static boolean dbread = false;
	/**
	 * Result of the add and delete methods; IsAvile means a matching entry was already cached and
	 * nothing was written.
	 */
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
		// The list is replaced rather than cleared, so a reference taken from StoreDatas earlier
		// keeps its old contents; if anything below throws, the new list stays empty and dbread
		// stays false.
		StoreDatas = new ArrayList<HashMap<Integer,Object>>();
    	Cursor c= null;
    	SQLiteDatabase database = null;
    	try 
    	{
			database = context.openOrCreateDatabase("PlanFavorite.db",Activity.MODE_PRIVATE,null);
			// Creating the table here lets a first run query an empty table instead of failing.
			database.execSQL("CREATE TABLE IF NOT EXISTS PlanFavDatas(PlanFavType TEXT,PlanFavName TEXT,PlanFavAddress TEXT, PlanFavlon TEXT, PlanFavlat TEXT);");
			// There is no ORDER BY, so rows come back in whatever order SQLite chooses.
			c=database.query("PlanFavDatas", new String[]{"PlanFavType","PlanFavName","PlanFavAddress","PlanFavlon", "PlanFavlat"}, null, null, null, null, null);
			for(int i=0;i<c.getCount();++i)
    		{
    			c.moveToPosition(i);
    			HashMap<Integer,Object> THD = new HashMap<Integer,Object>();
    			// Cursor indexes 0 to 4 follow the projection array above, so each map key equals
    			// its column position.
    			THD.put(0, c.getString(0));
    			THD.put(1,c.getString(1));
    			THD.put(2,c.getString(2));
    			THD.put(3,c.getString(3));
    			THD.put(4,c.getString(4));
    			StoreDatas.add(THD);
    		}
			// Any exception skips this line and is swallowed by the empty catch, leaving dbread
			// false so the next add retries the read.
			dbread = true;
		}
    	catch (Exception e) 
    	{}
    	finally
    	{
    		// Both are closed in finally so that a failed query does not leave the database open.
    		if(c!= null)
    			c.close();
			if(database != null)
				database.close();			
		}
	}	
	
	/* 新增路線資訊 */
	public static ReturnCode AddData(Context context,HashMap<Integer,Object> mapDatas)
	{
		 // The duplicate check needs the cache, so the cache is loaded on the first add.
		 if(!dbread)
			 ReadDb(context);
		 String type_s="";
		 String cName_s="";		 
		 // Example: if the cache holds type "A" with name "Home", adding "A"/"Home" returns
		 // IsAvile while "B"/"Home" is inserted. This scan runs outside the try, so an exception
		 // here reaches the caller instead of becoming Failed.
		 for(HashMap<Integer,Object> routeItem : StoreDatas)
		 {
			 type_s = (String)mapDatas.get(0);
			 cName_s = (String)mapDatas.get(1);
			 if(((String)routeItem.get(0)).compareTo(type_s)==0 && ((String)routeItem.get(1)).compareTo(cName_s)==0)
				 return ReturnCode.IsAvile;
		 }
		 SQLiteDatabase database = null;
		 try 
		 {
			 database = context.openOrCreateDatabase("PlanFavorite.db",Activity.MODE_PRIVATE,null);			 
			 // String.valueOf writes a missing value as the text "null" in the table, while the
			 // cached map below keeps the raw value.
			 database.execSQL("insert into PlanFavDatas(PlanFavType,PlanFavName, PlanFavAddress,  PlanFavlon,PlanFavlat) Values(?,?,?,?,?);",              
					new Object[]{
					String.valueOf((String)mapDatas.get(0)),
					String.valueOf((String)mapDatas.get(1)),
					String.valueOf((String)mapDatas.get(2)),
					String.valueOf((String)mapDatas.get(3)),
					String.valueOf((String)mapDatas.get(4))
					
					});			 
			 HashMap<Integer,Object> THD = new HashMap<Integer,Object>();
			 THD.put(0,(String)mapDatas.get(0));
			 THD.put(1,(String)mapDatas.get(1));
			 THD.put(2,(String)mapDatas.get(2));
			 THD.put(3,(String)mapDatas.get(3));
			 THD.put(4,(String)mapDatas.get(4));
			 
			 // The cache is updated only after the insert succeeds, so a failed insert leaves both
			 // unchanged.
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
	public static ReturnCode DelData(Context context,HashMap<Integer,Object> mapDatas)
	{
		
		SQLiteDatabase database = null;
		try 
		{		
			database = context.openOrCreateDatabase("PlanFavorite.db",Activity.MODE_PRIVATE,null);
			// Every row with this name is deleted from the table, but the loop below drops only
			// the first cached entry with that name.
			database.execSQL("delete from PlanFavDatas where PlanFavName = ?;",new Object[]{String.valueOf((String)mapDatas.get(1))});
			for(int i=0;i<StoreDatas.size();i++)
			{
				if(((String)StoreDatas.get(i).get(1)).compareTo((String)mapDatas.get(1)) == 0)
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
	
	/* 新增路線資訊_Type */
	public static ReturnCode AddData2(Context context,HashMap<Integer,Object> mapDatas)
	{
		 if(!dbread)
			 ReadDb(context);
		 String type_s="";		 
		 // Only the type (key 0) is compared, so a second entry with a type already present is
		 // rejected, whatever its name.
		 for(HashMap<Integer,Object> routeItem : StoreDatas)
		 {
			 type_s = (String)mapDatas.get(0);
			 if(((String)routeItem.get(0)).compareTo(type_s)==0)
				 return ReturnCode.IsAvile;
		 }
		 SQLiteDatabase database = null;
		 try 
		 {
			 database = context.openOrCreateDatabase("PlanFavorite.db",Activity.MODE_PRIVATE,null);			 
			 database.execSQL("insert into PlanFavDatas(PlanFavType,PlanFavName, PlanFavAddress,  PlanFavlon,PlanFavlat) Values(?,?,?,?,?);",              
					new Object[]{
					String.valueOf((String)mapDatas.get(0)),
					String.valueOf((String)mapDatas.get(1)),
					String.valueOf((String)mapDatas.get(2)),
					String.valueOf((String)mapDatas.get(3)),
					String.valueOf((String)mapDatas.get(4))
					
					});			 
			 HashMap<Integer,Object> THD = new HashMap<Integer,Object>();
			 THD.put(0,(String)mapDatas.get(0));
			 THD.put(1,(String)mapDatas.get(1));
			 THD.put(2,(String)mapDatas.get(2));
			 THD.put(3,(String)mapDatas.get(3));
			 THD.put(4,(String)mapDatas.get(4));
			 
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
	
	/* 刪除路線資訊_Type */
	public static ReturnCode DelData2(Context context,HashMap<Integer,Object> mapDatas)
	{
		
		SQLiteDatabase database = null;
		try 
		{		
			database = context.openOrCreateDatabase("PlanFavorite.db",Activity.MODE_PRIVATE,null);
			// Deletes all rows of this type from the table; the cache loses only its first
			// matching entry.
			database.execSQL("delete from PlanFavDatas where PlanFavType = ?;",new Object[]{String.valueOf((String)mapDatas.get(0))});
			for(int i=0;i<StoreDatas.size();i++)
			{
				if(((String)StoreDatas.get(i).get(0)).compareTo((String)mapDatas.get(0)) == 0)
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
