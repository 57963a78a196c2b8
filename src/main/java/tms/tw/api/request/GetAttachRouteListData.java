/*
 * Request body for an attached-route list query, with Gson writing each field under its annotated
 * JSON key. All four values are fixed at construction because the class has no setters.
 */
package tms.tw.api.request;

import com.google.gson.annotations.SerializedName;

public class GetAttachRouteListData {
    @SerializedName("id")
    private String id;
    @SerializedName("goback")
    private String goback;
    @SerializedName("lang")
    private String lang;
    @SerializedName("prjID")
    private String prjID;

    /**
     * Stores the arguments exactly as given; null is not checked and would simply leave that field
     * null.
     */
    public GetAttachRouteListData(String id, String goback, String lang, String prjID) {
        this.id = id;
        this.goback = goback;
        this.lang = lang;
        this.prjID = prjID;
    }
}
