package dji.sdk.tcp;

/** A request whose reply goes to a callback: its command id, seq and the callback. */
public class RequestCallBackModel {
    public int cmdID;
    public short seqIdendify;
    public Object mCallBack;
}
