/*
 * Request body for a station lookup on an attached route. Gson writes it under the keys "subid",
 * "lang" and "prjID", and the values can only be set through the constructor.
 */
package tms.tw.api.request;

import com.google.gson.annotations.SerializedName;

public class GetAttachRouteStationInfoData {
    @SerializedName("subid")
    private String subid;
    @SerializedName("lang")
    private String lang;
    @SerializedName("prjID")
    private String prjID;

    public GetAttachRouteStationInfoData(String subid, String lang, String prjID) {
        this.subid = subid;
        this.lang = lang;
        this.prjID = prjID;
    }
}
