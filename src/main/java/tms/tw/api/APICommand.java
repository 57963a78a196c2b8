/*
 * Declares the Retrofit GET endpoints for bike-station and route data, resolved against the base
 * URL of the Retrofit instance that creates them. Each @Query argument is appended to the query
 * string, and the JSON body is converted to the named response type.
 */
package tms.tw.api;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import tms.tw.api.response.GetAttachRouteListResponse;
import tms.tw.api.response.GetAttachRoutePathResponse;
import tms.tw.api.response.GetAttachRouteStationInfoResponse;
import tms.tw.api.response.GetMainRoutePathResponse;
import tms.tw.api.response.GetMainRouteStationInfoResponse;
import tms.tw.api.response.GetUbikeInfoByStationIDResponse;
import tms.tw.api.response.GetUbikeInfoByYoubikeIDResponse;
import tms.tw.api.response.GetUbikeStationResponse;

public interface APICommand {
    /**
     * Query names are sent exactly as written, so this endpoint gets "Lang" with a capital L while
     * the route calls send "lang".
     */
    @GET("rwd_api/ajax_ubikestation.jsp")
    Call<GetUbikeStationResponse> GetUbikeStation(
            @retrofit2.http.Query("id") String Id,
            @retrofit2.http.Query("goback") String goback,
            @retrofit2.http.Query("prj") String prj,
            @retrofit2.http.Query("Lang") String Lang);

    @GET("rwd_api/ajax_ubikesInfo.jsp")
    Call<GetUbikeInfoByYoubikeIDResponse> GetUbikeInfoByYoubikeID(
            @retrofit2.http.Query("ubikeId") String yubikeID,
            @retrofit2.http.Query("prj") String prj);

    /**
     * Same page as GetAttachRouteStationInfo, which sends subid instead of id and goback.
     */
    @GET("rwd_api/ajax_routeinfo.jsp")
    Call<GetAttachRouteListResponse> GetAttachRouteList(
            @retrofit2.http.Query("id") String Id,
            @retrofit2.http.Query("goback") String goback,
            @retrofit2.http.Query("lang") String lang,
            @retrofit2.http.Query("prj") String prj);

    /**
     * Shares its page with GetUbikeInfoByYoubikeID and differs only in sending stopId rather than
     * ubikeId.
     */
    @GET("rwd_api/ajax_ubikesInfo.jsp")
    Call<GetUbikeInfoByStationIDResponse> GetUbikeInfoByStationID (
            @retrofit2.http.Query("stopId") String stopId,
            @retrofit2.http.Query("prj") String prj);

    /**
     * The body is a JSON array, decoded into a list; the route value goes in the path parameter.
     */
    @GET("ReadText.ashx")
    Call<ArrayList<GetMainRoutePathResponse>> GetMainRoutePath(
            @retrofit2.http.Query("path") String HROUTE);

    /**
     * Same page and response type as GetUbikeStation, keyed by subid rather than id.
     */
    @GET("rwd_api/ajax_ubikestation.jsp")
    Call<GetUbikeStationResponse> GetAttachRouteUbikeInfo(
            @retrofit2.http.Query("subid") String subid,
            @retrofit2.http.Query("goback") String goback,
            @retrofit2.http.Query("prj") String prj,
            @retrofit2.http.Query("Lang") String Lang);

    @GET("ReadText.ashx")
    Call<ArrayList<GetAttachRoutePathResponse>> GetAttachRoutePath(
            @retrofit2.http.Query("path") String CROUTE,
            @retrofit2.http.Query("prj") String prj);

    @GET("rwd_api/GoAndBackWithTimeV4.jsp")
    Call<ArrayList<GetMainRouteStationInfoResponse>> GetMainRouteStationInfo(
            @retrofit2.http.Query("id") String HROUTE,
            @retrofit2.http.Query("Lang") String lang);

    /**
     * This call sends the project value under prjID, not prj.
     */
    @GET("rwd_api/ajax_routeinfo.jsp")
    Call<GetAttachRouteStationInfoResponse> GetAttachRouteStationInfo(
            @retrofit2.http.Query("subid") String subid,
            @retrofit2.http.Query("lang") String lang,
            @retrofit2.http.Query("prjID") String prjID);

}
