package tms.tw.api.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson target for the YouBike stations near the stops of a route: one dataInfo per stop, each
 * holding the stations near that stop. The list starts empty so getData never returns null when
 * the key is absent, unless the payload sends an explicit null.
 */
public class GetUbikeStationResponse extends baseResponse {
    @SerializedName("data")
    private ArrayList<dataInfo> data = new ArrayList<>();

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<dataInfo> getData() {
        return data;
    }

    /**
     * Static, so a station list can be built and passed on without a response instance.
     */
    public static class dataInfo {
        @SerializedName("stopId")
        private String stopId;
        @SerializedName("ubikesInfo")
        private ArrayList<ubikesInfo> ubikesInfo = new ArrayList<>();

        public String getStopId() {
            return stopId;
        }

        public ArrayList<ubikesInfo> getUbikesInfo() {
            return ubikesInfo;
        }

        /**
         * Serializable and static, because station lists travel between screens in an Intent
         * Bundle. Every value is kept as text; Gson also reads a JSON number into these fields.
         */
        public static class ubikesInfo implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * Compared as text with the int id of GetUbikeInfoByStationIDResponse.dataInfo.
             */
            @SerializedName("id")
            private String id;
            @SerializedName("name")
            private String name;
            @SerializedName("lat")
            private String lat;
            @SerializedName("lon")
            private String lon;
            /**
             * Distance from the stop, shown as it arrives.
             */
            @SerializedName("distance")
            private String distance;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getLat() {
                return lat;
            }

            public String getLon() {
                return lon;
            }

            public String getDistance() {
                return distance;
            }
        }
    }
}
