/*
 * Extends a beacon monitoring service to look up information for nearby beacons and, when some is
 * found, to raise a floating button. Each ranging callback walks the reported beacons. A beacon
 * starts one InformationRequest if it is not yet in ibeacon_temp, its px is 1 to 3, and its idname
 * contains "bsn-stp-" or "bsn-bus-". The api_check flag lets only one request run at a time, and
 * lookups pause while user_check or web_check is set. finish parses the reply into the shared
 * Suspensionarray and name, which updateview then reads. updateview saves a history of at most ten
 * visits, marks the id as seen and may start the button.
 */
package tms.tw.governmentcase.TainanBus;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.webkit.AsyncHttpRequest;

import tw.soltatra.spot.BeaconMonitorService;

public class iBeaconMonitorService extends BeaconMonitorService {
    /**
     * These fields are static, so they persist across service instances in the same process. This
     * class only ever adds to ibeacon_temp, so each id is looked up at most once per process.
     */
    static ArrayList<String> ibeacon_temp = new ArrayList<>();
    static boolean user_check = false;
    static boolean web_check = false;
    static String id=null;
    static ArrayList<HashMap<String, Object>> Suspensionarray = new ArrayList<>();
    /**
     * Per-instance working copy of the stored visit history, reloaded from MainModule before each
     * update.
     */
    ArrayList<HashMap<String, String>> ibeacon = new ArrayList<>();
    /**
     * Cleared when a request starts and set again only at the end of updateview, so at most one
     * lookup is in flight. If updateview never runs, no further lookups start.
     */
    Boolean api_check = true;

    public void onCreate() {
        super.onCreate();
        Log.w("BeaconMonitorServiceExt", "onCreate in Service");

        APIKey = "YOUR_API_KEY";
        customEndpoint = "https://endpoint-tainan.spot.ms:8080";
        backgroundDetectionMode = 0;
    }

    @Override
    public void didRangBeaconNearBy(final JSONArray beaconInfoArr) {
        Log.w("BeaconMonitorServiceExt", "didRangBeaconNearBy in Service");

        String idname;
        int power;
        Boolean same=false;
        for(int i = 0; i< beaconInfoArr.length(); i++) {
            try {
                final JSONObject beaconInfo = beaconInfoArr.getJSONObject(i);
                final String ibeaconMajor = beaconInfo.getString("idname");
                idname = ibeaconMajor;

                power= beaconInfo.getInt("px");

                if(!user_check) //如果有跳懸浮選單的話 先不要抓api
                    if(api_check) { //判斷api是否完成 不然會一起跑到
                        if(!web_check) //如果有在前景的話就先不執行
                        {
                            same=false;
                            if(!ibeacon_temp.isEmpty())
                                for(int j = 0;j< ibeacon_temp.size(); j++) {
                                    if(idname.contentEquals(ibeacon_temp.get(j))) { //ibeacon_temp 會存已查詢過的ibeacon id
                                        same=true;
                                        break;
                                    }
                                }
                            if(!same) {
                                // Only px values 1, 2 and 3 qualify; a beacon with px 4 is ignored
                                // on this pass.
                                if(power==1 || power==2 || power==3){
                                    // Both prefixes take the same path. A beacon matching neither
                                    // is not queried and not marked seen, so it is checked again
                                    // on the next callback.
                                    if (idname.contains("bsn-stp-")) {
                                        // Clearing the gate before execute also stops the rest of
                                        // this loop, so a single callback starts at most one
                                        // request.
                                        api_check = false;
                                        InformationRequest request = new InformationRequest(idname);
                                        request.execute();
                                    } else if (idname.contains("bsn-bus-")) {
                                        api_check = false;
                                        InformationRequest request = new InformationRequest(idname);
                                        request.execute();
                                    }
                                }
                            }
                        }
                    }




            } catch (JSONException e) {
                // A malformed beacon entry is skipped and the loop moves on to the next one.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didChangedBeaconDetectionStatus(int status) {
        Log.w("BeaconMonitorServiceExt", "didChangedBeaconDetectionStatus: " + status);
    }

    private static String encodeQueryValue(String value) {
        try {
            // Every Java platform must support UTF-8, so the fallback to the raw value is not
            // expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    //每次發的API只會有一個 所以檔案中不會有其他相同的
    private void checkdata(HashMap<String, String> map) {
        if (!ibeacon.isEmpty()) {
            for (int i = 0; i < ibeacon.size(); i++) {
                if (map.get("idname").equals(ibeacon.get(i).get("idname"))) {
                    ibeacon.remove(i);
                }
            }
        }
        // New entries go at the end, so removing index 0 drops the oldest: adding an eleventh
        // entry brings the size from 11 back to 10.
        ibeacon.add(map);
        if (ibeacon.size() > 10) ibeacon.remove(0);
    }

    private class InformationRequest extends AsyncHttpRequest {
        String ibeaconid;

        String name = "";
        String timeText = "";

        public InformationRequest(String ibeaconid) {
            // The beacon id is URL-encoded so that characters such as & or spaces cannot break the
            // query parameters.
            super(String.format("http://beacon-service.example/OMS/jsp/BeaconJson.jsp?IDName=%s&source=%s", encodeQueryValue(ibeaconid), "beacon"));
            this.ibeaconid = ibeaconid;
        }

        public void finish(String json) {
            // Emptied on every reply, including failed ones, so a failed lookup leaves no items
            // and updateview shows no button.
            Suspensionarray.clear();
            // A reply that contains "err" anywhere is treated as a failure and is not parsed.
            if (json != null  && !json.contains("err")) {
                try {
                    JSONObject res = new JSONObject(json);
                    name = res.getString("name");
                    String resultCode = res.getString("resultCode");
                    // name is taken before this check, so it is kept even when resultCode is not
                    // "0"; only "0" yields items.
                    if (resultCode.equals("0")) {
                        // The data field holds a JSON string, which is parsed a second time as an
                        // array.
                        JSONArray CodeArray = new JSONArray(res.getString("data"));
                        for (int j = 0; j < CodeArray.length(); j++) {
                            JSONObject CodeObject = CodeArray.getJSONObject(j);
                            final HashMap<String, Object> updatetext = new HashMap<>();
                            updatetext.put("title", CodeObject.getString("title"));
                            updatetext.put("url", CodeObject.getString("infoUrl"));
                            updatetext.put("type", CodeObject.getString("type"));
                            updatetext.put("name", name);
                            updatetext.put("readstate", "new");
                            Suspensionarray.add(updatetext);
                        }
                    }
                } catch (JSONException e) {
                    // A missing key stops parsing partway, and any items already added stay in
                    // Suspensionarray.
                    e.printStackTrace();
                }
            }
        }

        public void updateview() {
            HashMap<String,String> temp=new HashMap<>();
            try {
                long time = System.currentTimeMillis();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date date = new Date(time);
                // The time is formatted to the minute in the device's default time zone; if
                // formatting throws, the entry keeps an empty time.
                timeText = format.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            temp.put("idname",ibeaconid);
            temp.put("title",name);
            temp.put("time",timeText);
            // The history is rebuilt from the stored "ibeacon" data, so the saved copy is the base
            // that checkdata updates.
            ibeacon.clear();
            if(!MainModule.readdata("ibeacon").isEmpty())
                ibeacon.addAll(MainModule.readdata("ibeacon"));
            checkdata(temp);
            MainModule.savedata(ibeacon,"ibeacon");
            // The id is marked seen even when the lookup returned no items, so it is never queried
            // again.
            ibeacon_temp.add(ibeaconid);
            if(!Suspensionarray.isEmpty())
                if(MainModule.language.equals("cht")) {
                    // Setting user_check pauses all lookups in didRangBeaconNearBy, and nothing in
                    // this class clears it.
                    user_check=true;
                    id=ibeaconid;
                    // Any previous button reference is dropped and the saved beaconX and beaconY
                    // keys are reset to -1 before startSuspensionButton runs.
                    if (MainModule.suspensionButton != null) MainModule.suspensionButton = null;
                    log_Manager.getIntance(iBeaconMonitorService.this).setInt("beaconX",-1);
                    log_Manager.getIntance(iBeaconMonitorService.this).setInt("beaconY",-1);
                    MainModule.startSuspensionButton();
                }


            // The gate reopens only here, after the history is saved, so the next beacon can be
            // queried.
            api_check = true;

            this.Stop();
        }
    }

}
