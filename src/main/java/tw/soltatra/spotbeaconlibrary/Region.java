package tw.soltatra.spotbeaconlibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 *  註冊此 App 所需要關注的 Beacon 的 UUID、Major、Minor，
 *  並且用此 ID 來監測範圍內的 Beacon 有沒有與註冊的 Region 符合
 *
 *  增加了 mask 來過濾 UUID、Major、Minor 是否要確認相符或是忽略
 *
 */
public class Region implements Constants {
    public String shortUUID = null;     //短的 UUID

    public String regionID;             //Region ID
    public UUID proximityID;            //BLE beacon UUID
    public int majorID;
    public int minorID;

    private int IDMask;
    private byte[] IDInfo = null;

    public Region(String regionID, UUID proximityID) {
        this.regionID = regionID;
        this.proximityID = proximityID;
        this.IDMask = 0;
        this.IDInfo = transferIDInfoToBytes();
    }

    public Region(String regionID, UUID proximityID, int majorID) {
        this.regionID = regionID;
        this.proximityID = proximityID;
        this.majorID = majorID;
        // -65536 is 0xFFFF0000: the upper 16 bits are set and the lower 16 are clear. A mask of 0
        // keeps only the UUID and -1 keeps all 32 bits.
        this.IDMask = -65536;
        this.IDInfo = transferIDInfoToBytes();
    }

    public Region(String regionID, UUID proximityID, int majorID, int minorID) {
        this.regionID = regionID;
        this.proximityID = proximityID;
        this.majorID = majorID;
        this.minorID = minorID;
        this.IDMask = -1;
        this.IDInfo = transferIDInfoToBytes();
    }

    private byte[] transferIDInfoToBytes() {
        // Layout is 20 bytes: bytes 0 to 15 hold the UUID big-endian, 16 and 17 hold major, 18 and
        // 19 hold minor. If proximityID is null, bytes 0 to 15 stay zero.
        byte[] IDInfo = new byte[20];

        // UUID 長度為 16 bytes，long 為 8 bytes，所以需要 Long*2
        if (proximityID != null) {
            ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
            bb.putLong(proximityID.getMostSignificantBits());
            bb.putLong(proximityID.getLeastSignificantBits());
            System.arraycopy(bb.array(), 0, IDInfo, 0, 16);
        }

        // Major 取後 2 byte
        IDInfo[16] = (byte) ((majorID >> 8) & (IDMask >> 24));
        IDInfo[17] = (byte) (majorID & (IDMask >> 16));

        // Minor 取後 2 byte
        IDInfo[18] = (byte) ((minorID >> 8) & (IDMask >> 8));
        IDInfo[19] = (byte) (minorID & IDMask);

        return IDInfo;
    }

    public void setMappingShortUUID(String shortUUID) {
        this.shortUUID = shortUUID;
    }

    public int getIDMask() {
        return IDMask;
    }

    public byte[] getIDInfo() {
        return IDInfo;
    }

    /**
     * Works on a clone, so the caller's array is never modified. It throws on null input.
     */
    public boolean compareIDInfo(byte[] beaconIDInfo) {
        // Compare UUID、Major、Minor
        beaconIDInfo = beaconIDInfo.clone();
        // Bytes 16 to 19 of the copy are ANDed with the big-endian mask bytes, so only the masked
        // major/minor bits come from the beacon. The result is true only when all 20 bytes equal
        // the stored IDInfo.
        byte[] maskBytes = ByteBuffer.wrap(new byte[4]).putInt(IDMask).array();
        for (int i = 0; i < 4; i++) {
            beaconIDInfo[16 + i] &= maskBytes[i];
        }
        return Arrays.equals(beaconIDInfo, this.IDInfo);
    }
}
