package dji.sdk.tcp.record;

/** One line of the flight data record: when, which way (e.g. "RECV"), the command id and data. */
public class DataRecordModel {
    public String type;
    public byte id;
    public String date;
    public byte[] data;
}
