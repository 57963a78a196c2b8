/*
 * Helpers that turn ranged beacons into a JSON array string and hash a string to MD5 hex.
 * beaconsToJSONString first sorts the caller's list in place with a comparator, then writes one
 * object per beacon that has a short ID.
 */
package tw.soltatra.spotbeaconlibrary;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconUtility {
    /**
     * Orders by short ID, then major ID, then minor ID. A null short ID sorts before any non-null
     * one in natural order. sortZoneASC true sets the factor to -1, which reverses that whole
     * order, so nulls then come last.
     */
    private static class BeaconDeviceComparator implements Comparator<BeaconDevice> {
        private int factor;

        public BeaconDeviceComparator(boolean sortZoneASC) {
            factor = 1;
            if (sortZoneASC) {
                factor = -1;
            }
        }

        @Override
        public int compare(BeaconDevice b0, BeaconDevice b1) {
            String s0 = b0.getShortID();
            String s1 = b1.getShortID();
            int ret = s0 == null ? (s1 == null ? 0 : -1) : (s1 == null ? 1 : s0.compareTo(s1));
            if (ret != 0) {
                return factor * ret;
            }

            ret = Integer.valueOf(b0.getMajorID()).compareTo(b1.getMajorID());
            if (ret != 0) {
                return factor * ret;
            }

            ret = Integer.valueOf(b0.getMinorID()).compareTo(b1.getMinorID());
            return factor * ret;
        }
    }

    /**
     * The list passed in is reordered by the sort. Beacons without a short ID are skipped, and
     * each id reads like "ab12-300-7" from short ID, major and minor.
     */
    public static String beaconsToJSONString(ArrayList<BeaconDevice> beacons, boolean sortZoneASC) {
        sortBeacons(beacons, sortZoneASC);

        JSONArray returnJsonArray = new JSONArray();
        for (BeaconDevice b : beacons) {
            String shortUUID = b.getShortID();
            if (shortUUID == null) {
                continue;
            }

            JSONObject jsonObject = new JSONObject();
            String id = String.format("%s-%d-%d", shortUUID, b.getMajorID(), b.getMinorID());
            try {
                jsonObject.put("id", id);
                jsonObject.put("px", b.getZone());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            returnJsonArray.put(jsonObject);
        }

        return returnJsonArray.toString();
    }

    private static void sortBeacons(ArrayList<BeaconDevice> beacons, boolean sortZoneASC) {
        Collections.sort(beacons, new BeaconDeviceComparator(sortZoneASC));
    }

    /**
     * Hashes the string's bytes in the platform's default charset, so the same text can hash
     * differently on platforms with different defaults; returns null when MD5 is unavailable.
     */
    public static String processMD5(String str) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(str.getBytes());
            byte[] hash = digester.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Two hex digits per byte, a leading zero included, as standard MD5 hex has.
                hexString.append(String.format("%02x", 0xFF & hash[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
