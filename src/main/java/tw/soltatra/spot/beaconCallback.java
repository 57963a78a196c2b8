/*
 * Receives each raw ranging pass as a JSON string with its beacon count.
 */
package tw.soltatra.spot;

public interface beaconCallback
{
    void updateBeaconFromBackround(String beaconInfo, int size);
}
