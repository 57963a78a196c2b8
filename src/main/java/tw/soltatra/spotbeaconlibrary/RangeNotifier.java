/*
 * Callback interface that receives a collection of BeaconDevice objects.
 */
package tw.soltatra.spotbeaconlibrary;

import java.util.Collection;

// 監聽 Beacon 範圍內狀態
public interface RangeNotifier {
    public void didRangeBeaconsInRegion(Collection<BeaconDevice> beacons);
}
