/*
 * Response for a bike-station query, extending baseResponse with a "data" list of per-station
 * records. Gson fills the list from JSON, and each dataInfo entry holds availability counts, a
 * service status, an id and a source time string. Callers read the records through getData and the
 * plain getters.
 */
package tms.tw.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetUbikeInfoByStationIDResponse extends baseResponse{
    /**
     * Initialized to an empty list, so when the JSON has no "data" key the field holds an empty
     * list rather than null; setData can still replace it with anything, including null.
     */
    @SerializedName("data")
    private ArrayList<dataInfo> data = new ArrayList<>();

    public ArrayList<dataInfo> getData() {
        return data;
    }

    public void setData(ArrayList<dataInfo> data) {
        this.data = data;
    }

    /**
     * One station record. The int fields default to 0 when their JSON key is absent, so a missing
     * count cannot be told apart from a real zero, while srcUtime stays null when absent.
     */
    public class dataInfo {
        @SerializedName("availReturnBikes")
        private int availReturnBikes;
        @SerializedName("serviceStatus")
        private int serviceStatus;
        @SerializedName("availRentBikes")
        private int availRentBikes;
        @SerializedName("generalBikes")
        private int generalBikes;
        @SerializedName("id")
        private int id;
        @SerializedName("electricBikes")
        private int electricBikes;
        /**
         * Kept as the raw string from the payload; no parsing or time-zone handling happens here.
         */
        @SerializedName("srcUtime")
        private String srcUtime;

        public int getAvailReturnBikes() {
            return availReturnBikes;
        }

        public void setAvailReturnBikes(int availReturnBikes) {
            this.availReturnBikes = availReturnBikes;
        }

        public int getServiceStatus() {
            return serviceStatus;
        }

        public void setServiceStatus(int serviceStatus) {
            this.serviceStatus = serviceStatus;
        }

        public int getAvailRentBikes() {
            return availRentBikes;
        }

        public void setAvailRentBikes(int availRentBikes) {
            this.availRentBikes = availRentBikes;
        }

        public int getGeneralBikes() {
            return generalBikes;
        }

        public void setGeneralBikes(int generalBikes) {
            this.generalBikes = generalBikes;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getElectricBikes() {
            return electricBikes;
        }

        public void setElectricBikes(int electricBikes) {
            this.electricBikes = electricBikes;
        }

        public String getSrcUtime() {
            return srcUtime;
        }

        public void setSrcUtime(String srcUtime) {
            this.srcUtime = srcUtime;
        }
    }

}
