/*
 * Connects the phone side to the camera, flight controller and gimbal over one packet link, and
 * keeps all of the link state in static fields. recvPackParse sorts each incoming packet in one of
 * three ways. Pushed data is cached in DataManager. Replies to callback commands go to doCallBack.
 * Everything else goes into the CamHolderCtr message queue, where block_GetResponse polls for it
 * on behalf of synSendCmd. The Timer methods send polling requests, and the replies fill the cache
 * and the fields that the getters such as getCraft_info read. camVer decides isVisionPlus, which
 * chooses whether gimbal commands go to the gimbal or the controller. m_camera_info and
 * m_camera_mode shape every photo and record command.
 */
package dji.sdk.tcp.vision;

import dji.sdk.api.Camera.DJICameraFileNamePushInfo;
import dji.sdk.api.Camera.DJICameraTypeDef;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJICameraFileNameInfoCallBack;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.tcp.QueueBase;
import dji.sdk.tcp.RecvPack;
import dji.sdk.tcp.RequestCallBackModel;
import dji.sdk.tcp.SendPack;
import dji.sdk.tcp.record.DataRecordModel;
import dji.sdk.util.BytesUtil;
import dji.sdk.util.DateUtils;
import dji.sdk.util.DjiLocationCoordinate2D;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class VisionCmd {
    /**
     * Periods in milliseconds for the polling timers below; each timer starts 100 ms after
     * creation and then repeats at its span.
     */
    private static final int HEART_SPAN = 1000;
    private static final int GET_CONTROL_SPAN = 300;
    private static final int GET_CONTROL_STATE_SPAN = 3000;
    private static final int GET_POW_SPAN = 500;
    private static final int GET_SYS_SPAN = 500;
    /**
     * The heartbeat timer repeats at HEART_SPAN, so this is the 1000 ms period handed to
     * send_wifi_heart's schedule call.
     */
    private static final int HEART_TIMEOUT = HEART_SPAN;
    private static final int DATA_RECORD_SPAN = 2000;

    protected static boolean heartStateInner = true;
    protected static boolean heartStateOuter = true;

    /**
     * Total number of attempts synSendCmd makes. It recurses with repeatTimes - 1 and stops when
     * that reaches 0, so 3 means one send plus up to two resends.
     */
    private static final int defaultRepeatTimes = 3;
    /**
     * Default wait per attempt in milliseconds, so an unanswered synchronous request blocks the
     * caller for roughly 3 × 1000 ms plus polling slack.
     */
    private static final int timeOut = 1000;

    private static int times = 0;
    private static int maxTimes = defaultRepeatTimes;


    /**
     * Camera firmware version text, set from a camera-target 0x41 reply. Until that reply arrives
     * it is empty, so isVisionPlus is false and every g-type branch is off.
     */
    private static String camVer = "";
    private static String controllerVer = "";
    private static String controllerSN = "";
    /**
     * Camera status bit flags, replaced by each 0x40 reply. Bit 0x04 feeds is_sync_time, bits
     * 0x08, 0x10 and 15 feed IsTakingPhotoState, and bit 16 feeds IsTakingRawPhotoState; -1 marks
     * it as unknown after resetGeneData.
     */
    private static int m_camera_info = 0;
    /**
     * Time in milliseconds of the last packet from the control target, or -1 before any has
     * arrived; lastRecvControlResponse measures from it.
     */
    private static long m_control_last_response = -1;
    private static byte[] m_gimbal_info = new byte[21];//飞控Id97返回 21个字节
    /**
     * Replaced by the payload of each successful 0x70 reply; getSmartBatteryInfo reads it only
     * after m_bGet_Smartbattey_info is set and only if it holds at least 23 bytes.
     */
    private static byte[] m_smart_battery_info = new byte[23];
    /**
     * Byte sent with the take-photo command. It starts at 1, setMutiPhotoCount sets it to 2 and
     * setCameraContinuePara sets it to 3, each only after the camera accepts the change.
     */
    private static int m_camera_mode = 1;//相机模式
    /**
     * Stays -1 until a successful 0x54 reply with exactly 4 bytes of payload arrives.
     */
    private static int m_new_power_state = -1;

    private static boolean m_bGet_Smartbattey_info = false;
    /**
     * setGohomeCmd sets these two before it waits, so recvPackParse forwards to the sync queue
     * only the successful 0x70 reply whose seq matches; the periodic battery-query replies only
     * refresh the battery cache.
     */
    private static boolean SyncSetGoHomeFlag = false;
    private static short SyncSetGoHomeSeq = 0;
    /**
     * Replaced only with a non-null callback by setDJICameraFileNameInfoCallBack.
     */
    private static DJICameraFileNameInfoCallBack mCameraFileNameInfoCallBack=null;
    /**
     * Created on the first file-name push and then reused, so the callback receives the same
     * instance each time with its fields overwritten.
     */
    private static DJICameraFileNamePushInfo mCameraFileNamePushInfo = null;

    /**
     * Decodes one raw buffer and routes it. If the RecvPack constructor throws, the stack trace is
     * printed and the packet is dropped with nothing else done.
     */
    protected static void recvPackParse(byte[] buffer) {
        RecvPack recvPack = null;
        try {
            recvPack = new RecvPack(buffer, true);
        } catch (Exception e) {
            e.printStackTrace();
            recvPack = null;
        }
        if (recvPack != null) {
            byte[] data = recvPack.data;
            // A 0x37 packet is parsed a second time with the constructor flag false, and the rest
            // of the method, including the push-cache check, uses that second parse.
            if (recvPack.cmd == (byte)0x37) {//55
                recvPack = new RecvPack(buffer, false);
                data = recvPack.data;
            }
            // Successful push-type packets are cached under their command id for getters such as
            // getControlInfo and getPowerInfo. This runs before the switch, so a pushed packet can
            // also reach the message queue through the default branch.
            if (DataManager.getDataType(recvPack.cmd) == DataManager.DATA_TYPE.PUSH && recvPack.ccode == 0x00) {
                DataManager.getInstance().put(recvPack.cmd, recvPack.data);
            }
            // Any packet from the control target refreshes the timestamp that getCraft_info(12)
            // reports as elapsed milliseconds.
            if (recvPack.cmdType == Commend.TARGET_CONTROL) {
                m_control_last_response = System.currentTimeMillis();
            }
            switch (recvPack.cmd) {
                // Handed on to VisionGsCmd only when the completion code is zero; failed replies
                // are dropped.
                case (byte) 0x81:
                    if (recvPack.ccode == 0x00) {
                        VisionGsCmd.parserGsData(recvPack.data);
                    }
                    break;
                // These three ids are the ones sent with a result callback (photo, record and
                // save-config), so their replies are resolved through doCallBack and never enter
                // the sync queue.
                case (byte) 0x01:
                case (byte) 0x34:
                case (byte) 0x02:
                    doCallBack(recvPack);
                    break;
                // On g-type products the gimbal's 0x24 reply is stored under 0x25, the same slot
                // the non-g controller reply fills, so getCamAng reads one place for both.
                // Payloads longer than 8 bytes are ignored.
                case (byte) 0x24:
                    if (isVisionPlus()) {
                        if (BytesUtil.getInt(recvPack.ccode) == 0x00 && data.length <= 0x08) {
                            DataManager.getInstance().put((byte) 0x25, data);
                        }
                    }
                    break;
                case (byte) 0x37://相机文件名推送
                    // Only 15- or 30-byte pushes are handled. Byte 0 is the capture type, bytes
                    // 1-2 are the folder index and bytes 3-14 are the file name; pushes of any
                    // other size get no ack.
                    if (recvPack.data != null && (data.length == 15 || data.length == 30)) {
                        if(mCameraFileNamePushInfo == null)
                            mCameraFileNamePushInfo = new DJICameraFileNamePushInfo();
                        // Type codes 1 to 4 map to single, multi, continuous and video; any other
                        // code maps to the unknown type.
                        int mFilePashType = BytesUtil.getInt(data[0]);
                        if(mFilePashType == 1) {
                            mCameraFileNamePushInfo.type = DJICameraTypeDef.CameraFileNamePushType.Camera_Single_Capture;
                        }
                        else if (mFilePashType == 2) {
                            mCameraFileNamePushInfo.type = DJICameraTypeDef.CameraFileNamePushType.Camera_Multi_Capture;
                        }
                        else if (mFilePashType == 3) {
                            mCameraFileNamePushInfo.type = DJICameraTypeDef.CameraFileNamePushType.Camera_Continous_Capture;
                        }
                        else if (mFilePashType == 4) {
                            mCameraFileNamePushInfo.type = DJICameraTypeDef.CameraFileNamePushType.Camera_Take_Video;
                        }
                        else mCameraFileNamePushInfo.type = DJICameraTypeDef.CameraFileNamePushType.Camera_Unkown;

                        byte[] TempData1 = BytesUtil.readBytes(data,1,2);
                        int mIndex = BytesUtil.getShort(TempData1);
                        // The folder index becomes the folder name, so an index of 100 gives the
                        // path DCIM\100MEDIA.
                        mCameraFileNamePushInfo.filePath = "DCIM\\"+mIndex+"MEDIA";
                        byte[] TempData2 = BytesUtil.readBytes(data,3,12);
                        mCameraFileNamePushInfo.fileName = BytesUtil.getString(TempData2);
                        if(mCameraFileNameInfoCallBack != null){
                            mCameraFileNameInfoCallBack.onResult(mCameraFileNamePushInfo);
                        }
                        // The ack carries one zero byte and echoes the push's seq, so the camera
                        // can match it to this push.
                        byte[] ack_data = new byte[1];
                        VisionCmd.asynSendCmd(Commend.mobile_ack_camera((byte) 0x37, ack_data, recvPack.seq));
                    }
                    break;
                case (byte) 0x40:
                    // The whole status word is overwritten, so the bits that startTakePhoto and
                    // startRecord OR in locally last only until the next 0x40 reply.
                    m_camera_info = BytesUtil.getInt(data);
                    break;
                case (byte) 0x41:
                    // Id 0x41 is shared. The camera target carries the camera version, and the
                    // control target carries a 16-byte version optionally followed by an 11-byte
                    // serial (27 bytes in all). Any other target goes to the sync queue.
                    if (recvPack.cmdType == Commend.TARGET_CAMERA) {
                        //相机ver
                        camVer = BytesUtil.getString(data);
                    } else if (recvPack.cmdType == Commend.TARGET_CONTROL) {
                        //控制器ver sn
                        if (data.length == 16) {
                            // A version-only reply clears any serial stored earlier; a control
                            // payload that is neither 16 nor 27 bytes leaves both fields
                            // unchanged.
                            controllerVer = BytesUtil.getString(data);
                            controllerSN = "";
                        } else if (data.length == 27) {
                            byte[] TempData1 = BytesUtil.readBytes(data, 0, 16);
                            byte[] TempData2 = BytesUtil.readBytes(data, 16, 11);
                            controllerVer = BytesUtil.getString(TempData1);
                            controllerSN = BytesUtil.getString(TempData2);
                        }
                    } else {
                        CamHolderCtr.getinstance().getQueue().setMsg(recvPack);
                    }
                    break;
                case (byte) 0x54://电池状况
                    if (recvPack.ccode == 0x00) {
                        if (recvPack.data.length == 4) {
                            m_new_power_state = BytesUtil.getInt(data);
                        }
                    }
                    break;
                case (byte)0x70:
                    if(recvPack.ccode == 0x00 ) {
                        // Any successful 0x70 reply refreshes the battery cache, whether it came
                        // from the periodic query or from setGohomeCmd.
                        m_smart_battery_info = data;
                        m_bGet_Smartbattey_info = true;
                    }
                    if(SyncSetGoHomeFlag)//setGohomeCmd 同步请求的应答
                    {
                        // A reply that fails or has another seq leaves the flag set, so
                        // setGohomeCmd receives nothing from this path and times out.
                        if(recvPack.ccode == 0x00 && recvPack.seq == SyncSetGoHomeSeq) {
                            SyncSetGoHomeFlag = false;
                            CamHolderCtr.getinstance().getQueue().setMsg(recvPack);
                        }
                    }
                    break;
                default:
                    // Every other id lands in the message queue, where block_GetResponse finds it
                    // by command id.
                    CamHolderCtr.getinstance().getQueue().setMsg(recvPack);
                    break;
            }
        }
    }

    /**
     * Looks up the callback registered under this seq and command id. It reports the completion
     * code as errorCode together with its description, then removes the entry, so a duplicate
     * reply finds nothing and is ignored.
     */
    private static void doCallBack(RecvPack recvPack) {
        Object mCall = CamHolderCtr.getinstance().getRequestCallBackQueue().getCallBack(recvPack.seq, recvPack.cmd);
        if (mCall != null) {
            DJIError mErr = new DJIError();
            mErr.errorCode = BytesUtil.getInt(recvPack.ccode);
            mErr.errorDescription = DJIError.getErrorDescriptionByErrcode(mErr.errorCode);
            ((DJIExecuteResultCallback)mCall).onResult(mErr);
            CamHolderCtr.getinstance().getRequestCallBackQueue().removeItem(recvPack.seq, recvPack.cmd);
        }
    }


    /******************* 握手后 定时发送数据设置 start ****************************/
    protected static void resetGeneData() {
        // Empties the data cache, sets m_camera_info to -1 so is_sync_time reports unsynced, and
        // clears camVer so isVisionPlus stays false until the next camera version reply.
        DataManager.getInstance().remove((byte) 0x49);//移除实时数据记录
        DataManager.getInstance().remove((byte) 0x52);
        DataManager.getInstance().remove((byte) 0x61);
        DataManager.getInstance().clear();
        m_camera_info = -1;
        camVer = "";
    }


    /**
     * Each tick only writes a log line with the current time. The caller owns the returned Timer
     * and must cancel it to stop the ticks.
     */
    protected static Timer send_wifi_heart() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CamHolderCtr.getinstance().LOGD("wifi heart====> in system time=" + System.currentTimeMillis());
            }
        }, 100, HEART_TIMEOUT);
        return timer;
    }

    /**
     * Builds a 0x49 record from getCraft_info: speed (7), height (6), remote longitude (11) and
     * latitude (10), error code (16), satellite count (2) and battery level (1). It records only
     * while moving above ground with a non-zero remote fix, which itself needs more than five
     * satellites.
     */
    private static void recordAircraftInfo() {
        float mSpeed = (float) VisionCmd.getCraft_info(7);
        float mAltitude = (float) VisionCmd.getCraft_info(6);
        double mLontitude = VisionCmd.getCraft_info(11);
        double mLattitude = VisionCmd.getCraft_info(10);
        short level = (short) VisionCmd.getCraft_info(1);
        short gps_num = (short) VisionCmd.getCraft_info(2);
        short errCode = (short) VisionCmd.getCraft_info(16);
        if (mSpeed > 0.0f && mAltitude > 0.0f && mLontitude != 0 && mLattitude != 0 && level >= 0 && gps_num >= 0) {
            DataRecordModel mRecord = new DataRecordModel();
            mRecord.type = "RECV";
            mRecord.id = (byte) 0x49;
            mRecord.date = DateUtils.getSystemTime();
            // The bytes are appended in this order: speed, altitude, longitude, latitude, error
            // code, satellite count, level.
            byte[] data = BytesUtil.getBytes(mSpeed);
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(mAltitude));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(mLontitude));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(mLattitude));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(errCode));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(gps_num));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(level));
            mRecord.data = data;
            CamHolderCtr.getinstance().getDataRecordQueue().addItem(mRecord);
        }
    }

    /**
     * Repeats every 2000 ms, and its task returns at once when the link is down. The caller owns
     * the returned Timer.
     */
    protected static Timer send_data_record() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!CamHolderCtr.getinstance().isConnected()) {
                    return;
                }
            }
        }, 100, DATA_RECORD_SPAN);
        return timer;
    }

    /**
     * The reply is handled by the camera-target branch of the 0x41 case in recvPackParse, which
     * sets camVer. The power timer calls this every 500 ms.
     */
    private static void sendGetCamVer() {
        byte[] data = new byte[1];
        asynSendCmd(Commend.mobile_request_camera((byte) 0x41, data));
    }

    public static void setDJICameraFileNameInfoCallBack(DJICameraFileNameInfoCallBack mCb){
        // A null argument is ignored and the previous callback kept; the callback is invoked from
        // inside recvPackParse.
        if(mCb != null)
            mCameraFileNameInfoCallBack = mCb;
    }

    public static boolean getCameraConnectionIsOk() {
        return CamHolderCtr.getinstance().isOK();
    }

    /**
     * 开始拍照
     */
    public static void startTakePhoto(DJIExecuteResultCallback mCall) {
        // Sets 0x08 locally so IsTakingPhotoState is true before the camera's next status. While
        // m_camera_info is -1 the OR leaves it at -1, so is_sync_time still reports unsynced.
        m_camera_info = m_camera_info | 0x08;
        // The time sync is a blocking request of up to three attempts, so this call can stall
        // before the photo command goes out.
        if (!is_sync_time()) {
            int ret = sync_time();
            CamHolderCtr.getinstance().LOGD("takePhoto 进行同步时间" + ret);
        }
        CamHolderCtr.getinstance().LOGD("takePhoto m_camera_mode=" + m_camera_mode);
        // The mode byte is 1 by default, 2 after setMutiPhotoCount and 3 after
        // setCameraContinuePara.
        byte[] data = new byte[]{(byte) m_camera_mode};
        SendPack mSendPack = Commend.mobile_request_camera((byte) 0x01, data);
        // The callback is queued under the packet's seq before sending, so a fast reply still
        // finds it in doCallBack.
        RequestCallBackModel mItem = new RequestCallBackModel();
        mItem.cmdID = 0x01;
        mItem.seqIdendify = mSendPack.seq;
        mItem.mCallBack = mCall;
        CamHolderCtr.getinstance().getRequestCallBackQueue().addItem(mItem);
        asynSendCmd(mSendPack);
    }

    /**
     * 停止拍照
     */
    public static void stopTakePhoto(DJIExecuteResultCallback mCall) {
        if (!is_sync_time()) {
            sync_time();
        }
        // Stopping reuses command 0x01 with a zero byte, and the callback is keyed under 0x01 just
        // as for starting.
        byte[] data = new byte[1];
        SendPack mSendPack = Commend.mobile_request_camera((byte) 0x01, data);
        RequestCallBackModel mItem = new RequestCallBackModel();
        mItem.cmdID = 0x01;
        mItem.seqIdendify = mSendPack.seq;
        mItem.mCallBack = mCall;
        CamHolderCtr.getinstance().getRequestCallBackQueue().addItem(mItem);
        asynSendCmd(mSendPack);
    }

    /**
     * 开始录像
     */
    public static void startRecord(DJIExecuteResultCallback mCall) {
        if (!is_sync_time()) {
            sync_time();
        }
        // The flag is always false here, so the 0x80 bit is never added; had it been true, the
        // byte sent would be 0x81 instead of 0x01.
        boolean isDisConnStop = false;
        m_camera_info = m_camera_info | 0x20;
        //录像:0x01开始录像; 0x00关闭录像
        int sendData = 0x01;
        if (isDisConnStop) {
            sendData = sendData | 0x80;
        }
        // Only the first byte of the encoded int is sent as the one-byte payload.
        byte[] data = new byte[]{BytesUtil.getBytes(sendData)[0]};
        CamHolderCtr.getinstance().LOGD("startRecord data=" + BytesUtil.byte2hex(data));
        SendPack mSendPack = Commend.mobile_request_camera((byte) 0x02, data);
        RequestCallBackModel mItem = new RequestCallBackModel();
        mItem.cmdID = 0x02;
        mItem.seqIdendify = mSendPack.seq;
        mItem.mCallBack = mCall;
        CamHolderCtr.getinstance().getRequestCallBackQueue().addItem(mItem);
        asynSendCmd(mSendPack);
    }

    /**
     * 停止录像
     */
    public static void stopRecord(DJIExecuteResultCallback mCall) {
        if (!is_sync_time()) {
            sync_time();
        }
        // Stopping reuses command 0x02 with a zero byte; the reply reaches the callback through
        // doCallBack.
        byte[] data = new byte[1];
        SendPack mSendPack = Commend.mobile_request_camera((byte) 0x02, data);
        RequestCallBackModel mItem = new RequestCallBackModel();
        mItem.cmdID = 0x02;
        mItem.seqIdendify = mSendPack.seq;
        mItem.mCallBack = mCall;
        CamHolderCtr.getinstance().getRequestCallBackQueue().addItem(mItem);
        asynSendCmd(mSendPack);
    }


    public static void send_getSD_info() {
        // The reply is not awaited; getSDCardInfo later reads whatever DataManager holds under
        // 0x44.
        byte[] data = new byte[1];
        asynSendCmd(Commend.mobile_request_camera((byte) 0x44, data));
    }

    /**
     * Every 500 ms requests the camera status (0x40, which refreshes m_camera_info) and SD card
     * info. The caller owns and cancels the Timer.
     */
    public static Timer send_getCam_sys() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] data = new byte[1];
                asynSendCmd(Commend.mobile_request_camera((byte) 0x40, data));
                //轮询 SD卡信息
                send_getSD_info();
            }
        }, 100, GET_SYS_SPAN);
        return timer;
    }

    public static String getCamVer() {
        return camVer;
    }

    private static boolean IsTakingRawPhotoState() {
        // True when bit 16 of the status word is set.
        return (m_camera_info & (0x1 << 16)) != 0;
    }

    private static boolean IsTakingPhotoState() {
        // True if bit 15, 0x10 or 0x08 is set; for example, status 0x0C has 0x08 set and gives
        // true.
        return (m_camera_info & (0x1 << 15)) != 0 || (m_camera_info & 0x10) != 0 || (m_camera_info & 0x08) != 0;
    }

    /**
     * @return true  g型产品
     */
    public static boolean isVisionPlus() {
        // Matches a lowercase "g" anywhere in the version text, case-sensitively; it is false
        // while camVer is still empty.
        return camVer.contains("g");
    }


    /**
     * 第二部分：相机配置参数管理
     */

    /**
     * formatSdcardProgress   0x46
     */
    private static int getFormatSdcardProgress() {
        byte[] data = new byte[1];
        // Returns the short at the start of the reply payload, or -1 when there is no reply, an
        // error code or an empty payload; getCraft_info(18) exposes it.
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x46, data));
        int value = -1;
        if (recvPack != null && recvPack.ccode == 0x00 && recvPack.data.length > 0) {
            value = BytesUtil.getShort(recvPack.data);
        }
        return value;
    }

    /**
     * 设置相机模式
     *
     * @param value 0 或 1
     * @return
     */
    public static int setCameraMode(int value) {
        // Returns -1 for an out-of-range value without sending, -2 when no reply arrives, and
        // otherwise the completion code, with 0 meaning accepted. m_camera_mode is not changed
        // here.
        int i = -1;
        if (value >= 0 && value <= 1) {
            if (value == 0) {
                i = 0;
            } else {
                i = 1;
            }
            RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x03, new byte[]{(byte) i}));
            i = (short) (recvPack != null ? BytesUtil.getInt(recvPack.ccode) : -2);
        }
        return i;
    }

    /**
     * 获取SD卡信息
     *
     * @return
     */
    public static byte[] getSDCardInfo() {
        // Returns null while the camera link is not OK; otherwise it returns the cached 0x44
        // bytes, which may also be null.
        return !CamHolderCtr.getinstance().isOK() ? null : getSdcardInfo();
    }

    public static int getCameraSystemStateInfo() {
        // Returns -1 while the link is not OK, and also -1 after resetGeneData until the next
        // status reply.
        return !CamHolderCtr.getinstance().isOK() ? -1 : m_camera_info;
    }


    private static int setSettingCmd(int cmd, int iValue) {
        // Sends only the low byte of iValue and returns the completion code as a short, with 0
        // meaning success, or -2 after every attempt times out.
        int i = -1;
        byte[] data = new byte[]{(byte) iValue};
        int mTimeOut = timeOut;
        // Formatting gets 3000 ms per attempt instead of 1000, so up to about 9 s in total across
        // three attempts.
        if ((byte) cmd == 0x45)//格式化SDCARD  返回时间比较长
            mTimeOut = 3000;
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) cmd, data), mTimeOut);
        if (recvPack == null)
            i = -2;
        else {
            CamHolderCtr.getinstance().LOGD("setSettingCmd " + recvPack.toString());
            i = (short) BytesUtil.getInt(recvPack.ccode);
        }
        return i;
    }

    private static int getSettingCmd(int cmd) {
        // Returns the first payload byte on success, the completion code when the camera reports
        // an error or sends an empty payload, and -2 when nothing arrives.
        int value = -1;
        byte[] data = new byte[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) cmd, data));
        if (recvPack != null) {
            if (recvPack.ccode == 0x00 && recvPack.data.length > 0)
                value = BytesUtil.getInt(recvPack.data[0]);
            else value = BytesUtil.getInt(recvPack.ccode);
        } else value = -2;
        return value;
    }


    private static void set_camera_mode(int mode) {
        m_camera_mode = mode;
    }

    private static int get_camera_mode() {
        return m_camera_mode;
    }


    //16拍照尺寸
    public static int setCameraPhotoSize(int value) {
        // Every setter below follows one pattern: reject out-of-range input with -1 without
        // sending, and on success remove the cached copy of the matching getter id. The removal
        // matters because synSendCmd answers LOCAL-type ids from the cache, and without it the
        // getter would keep returning the old value.
        int iRet = -1;
        if (value >= 0 && value <= 4) {
            iRet = setSettingCmd((byte) 0x10, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 0x11);
            }
        }
        return iRet;
    }

    public static int getCameraPhotoSize() {
        return getSettingCmd((byte) 0x11);
    }

    //0x12 ISO
    public static int setCameraIsoPara(int value) {
        int iRet = -1;
        // ISO accepts 0 to 3; on success the cached 0x13 reading is dropped.
        if (value >= 0 && value <= 3) {
            iRet = setSettingCmd((byte) 0x12, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 0x13);
            }
        }
        return iRet;
    }

    public static int getCameraIsoPara() {
        return getSettingCmd((byte) 0x13);
    }

    //0x14 白平衡
    public static int setCameraWhiteBalance(int value) {
        int iRet = -1;
        // White balance accepts 0 to 3; on success the cached 0x15 reading is dropped.
        if (value >= 0 && value <= 3) {
            iRet = setSettingCmd((byte) 0x14, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 0x15);
            }
        }
        return iRet;
    }

    public static int getCameraWhiteBalance() {
        return getSettingCmd((byte) 0x15);
    }


    //0x1a 照片格式
    public static int setCameraPictureFormat(int value) {
        int iRet = -1;
        // Picture format accepts 0 to 2; on success the cached 0x1b reading is dropped.
        if (value >= 0 && value <= 2) {
            iRet = setSettingCmd((byte) 0x1a, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 0x1b);
            }
        }
        return iRet;
    }

    public static int getCameraPictureFormat() {
        return getSettingCmd((byte) 0x1b);
    }


    //0x16 测光
    public static int setCameraExposureMetering(int value) {
        int iRet = -1;
        // Metering accepts 0 to 2; on success the cached 0x17 reading is dropped.
        if (value >= 0 && value <= 2) {
            iRet = setSettingCmd((byte) 0x16, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 0x17);
            }
        }
        return iRet;
    }

    public static int getCameraExposureMetering() {
        return getSettingCmd((byte) 0x17);
    }

    //0x1c 曝光补偿
    public static int setCameraExposureCompensation(int value) {
        int iRet = -1;
        // Exposure compensation takes an index from 0 to 13, which is sent as one byte.
        if (value >= 0 && value <= 13) {
            iRet = setSettingCmd((byte) 0x1c, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 0x1d);
            }
        }
        return iRet;
    }

    public static int getCameraExposureCompensation() {
        return getSettingCmd((byte) 0x1d);
    }

    //0x1e 防频闪
    public static int setCameraAntiFlicker(int value) {
        int iRet = -1;
        // Anti-flicker accepts 0 to 2; on success the cached 0x1f reading is dropped.
        if (value >= 0 && value <= 2) {
            iRet = setSettingCmd((byte) 0x1e, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 0x1f);
            }
        }
        return iRet;
    }

    public static int getCameraAntiFlicker() {
        return getSettingCmd((byte) 0x1f);
    }

    //0x28 sharpness
    public static int setCameraSharpness(int value) {
        int iRet = -1;
        if (value >= 0 && value <= 2) {
            // Decimal 40 and 41 are the same ids as 0x28 and 0x29, so this setter and its getter
            // use the pair named in the comment.
            iRet = setSettingCmd((byte) 40, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 41);
            }
        }
        return iRet;
    }

    public static int getCameraSharpness() {
        return getSettingCmd((byte) 0x29);
    }

    //0x2a contrast
    public static int setCameraContrast(int value) {
        int iRet = -1;
        // Contrast accepts 0 to 2; on success the cached 0x2b reading is dropped.
        if (value >= 0 && value <= 2) {
            iRet = setSettingCmd((byte) 0x2a, value);
            if (iRet == 0) {
                DataManager.getInstance().remove((byte) 0x2b);
            }
        }
        return iRet;
    }

    public static int getCameraContrast() {
        return getSettingCmd((byte) 0x2b);
    }


    /*******************
     * ***0x27 	恢复默认设置
     * ***0x45  	格式化SDCARD
     *****************/

    //恢复默认设置
    public static int setCameraSettingRestore() {
        // Unlike the individual setters, this removes no cached setting from DataManager.
        return setSettingCmd((byte) 0x27, 0x00);
    }

    //格式化SDCARD
    public static int setCameraFormatSdcard() {
        // Goes through setSettingCmd's longer 3000 ms per-attempt wait for id 0x45.
        return setSettingCmd((byte) 0x45, 0x00);
    }


    public static class ContinueParam {
        public int interval = 0;
        public int count = 0;//张数
    }

    //0x2e 连续拍摄(定时拍摄)最大255,最小1
    public static int setCameraContinuePara(int count, int interval) {
        // Count 1..255 fits in one unsigned byte. An interval above 32767 becomes negative when
        // cast to short, but its two bytes still carry the same bits. For example, count 10 and
        // interval 5 send 0x00, 0x0A, then the two bytes of 5.
        if (count < 1 || count > 255 || interval < 1 || interval > 65535) return -1;
        int i;
        byte[] data = new byte[4];
        data[0] = 0x00;
        data[1] = (byte) count;
        byte[] data2 = BytesUtil.getBytes((short) interval);
        data[2] = data2[0];
        data[3] = data2[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x2e, data));
        if (recvPack != null) {
            // On acceptance the photo mode becomes 3, so the next startTakePhoto sends the
            // continuous mode.
            if (recvPack.ccode == (byte) 0x00) set_camera_mode(3);
            i = (short) BytesUtil.getInt(recvPack.ccode);
        } else i = -2;
        return i;
    }

    public static ContinueParam getCameraContinuePara() {
        // On any failure it returns an object with count 0 and interval 0 rather than null. Byte 0
        // of the reply is skipped, count is read from byte 1 and the interval from bytes 2-3.
        ContinueParam item = new ContinueParam();
        byte[] data = new byte[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x2f, data), timeOut);
        if (recvPack != null) {
            if (recvPack.ccode == 0x00 && recvPack.data.length > 0) {
                item.count = BytesUtil.getInt(recvPack.data[1]);
                item.interval = BytesUtil.getInt(BytesUtil.getShort(BytesUtil.readBytes(recvPack.data, 2, 2)));
            }
        }
        return item;
    }


    public static class RecParam {
        public int type = 0;
        public int fov = 0;//FOV
    }

    //0x18 录像参数
    public static int setCameraRecordPara(int type, int fov) {
        int i = -1;
        // Checks type 0..8 and fov 0..2 and sends them as two bytes; returns -1 when out of range,
        // -2 on no reply, and otherwise the completion code.
        if (type >= 0 && type <= 8 && fov >= 0 && fov <= 2) {
            byte[] data = new byte[2];
            data[0] = (byte) type;
            data[1] = (byte) fov;
            RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x18, data));
            i = (short) (recvPack != null ? BytesUtil.getInt(recvPack.ccode) : -2);
        }
        return i;
    }

    public static RecParam getCameraRecordPara() {
        // Returns null on no reply or an error code; otherwise type and fov come from bytes 0 and
        // 1 as signed bytes.
        RecParam item = new RecParam();
        byte[] data = new byte[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera( (byte) 0x19, data));
        if (recvPack != null) {
            if (recvPack.ccode == 0x00) {
                item.type = recvPack.data[0];
                item.fov = recvPack.data[1];
            } else item = null;
        } else item = null;
        return item;
    }

    //0x32 同步相机GPS数据
    public static int setCameraGps(DjiLocationCoordinate2D value) {
        int i = -1;
        // Degrees are converted to radians before sending, longitude first; for example, 90° is
        // sent as about 1.5708. Null or invalid input returns -1 without sending.
        if (value != null && value.IsValid()) {
            byte[] data = BytesUtil.getBytes(value.longitude * Math.PI / 180.0);
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(value.latitude * Math.PI / 180.0));
            RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x32, data));
            i = (short) (recvPack != null ? BytesUtil.getInt(recvPack.ccode) : -2);
        }
        return i;
    }


    //0x33 获取相机GPS同步数据
    public static DjiLocationCoordinate2D getCameraGps() {
        byte[] data = new byte[1];
        // Reverses setCameraGps, reading longitude then latitude from two 8-byte radian values;
        // returns null on no reply, an error code or fewer than 16 bytes.
        DjiLocationCoordinate2D mCameraGpsPoint = new DjiLocationCoordinate2D(0.0,0.0);
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x33, data));
        if (recvPack != null) {
            if (recvPack.ccode == 0x00 && recvPack.data.length >= 16) {
                int it = 0;
                mCameraGpsPoint.longitude  =  BytesUtil.getDouble(BytesUtil.readBytes(recvPack.data, it, 8)) * 180.0 / Math.PI;
                it += 8;
                mCameraGpsPoint.latitude  =  BytesUtil.getDouble(BytesUtil.readBytes(recvPack.data, it, 8)) * 180.0 / Math.PI;
            } else mCameraGpsPoint = null;
        } else mCameraGpsPoint = null;
        return mCameraGpsPoint;
    }


    //0x2c 多张拍摄 3,5
    public static int setMutiPhotoCount(int value) {
        int i = -1;
        // Accepts only 3 or 5; on acceptance the photo mode becomes 2, so startTakePhoto then
        // sends the multi-capture mode.
        if (value == 3 || value == 5) {
            byte[] data = new byte[1];
            data[0] = (byte) value;
            RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x2c, data));
            if (recvPack != null) {
                if (recvPack.ccode == 0x00) set_camera_mode(2);
                i = (short) BytesUtil.getInt(recvPack.ccode);
            } else i = -2;
        }
        return i;
    }

    public static int getMutiPhotoCount() {
        byte[] data = new byte[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x2d, data));
        int result;
        if (recvPack != null) {
            // The success value is the raw signed first byte; a failure returns the completion
            // code, or -2 when nothing arrives.
            if (recvPack.ccode == 0x00) result = recvPack.data[0];
            else result = BytesUtil.getInt(recvPack.ccode);
        } else result = -2;
        return result;
    }

    //0x30 断电记录操作
    public static int setCameraWhenBreakState(int value) {
        int i = -1;
        // Accepts 0 to 2 and syncs the camera clock first if its status shows the clock unsynced.
        if (value >= 0 && value <= 2) {
            if (!is_sync_time()) {
                sync_time();
            }
            byte[] data = new byte[1];
            data[0] = (byte) value;
            RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x30, data));
            i = (short) (recvPack != null ? BytesUtil.getInt(recvPack.ccode) : -2);
        }
        return i;
    }

    public static int getCameraWhenBreakState() {
        byte[] data = new byte[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte) 0x31, data));
        int result;
        if (recvPack != null) {
            // Gives the first payload byte on success, the completion code on failure, and -2 when
            // nothing arrives.
            if (recvPack.ccode == 0x00)
                result = BytesUtil.getInt(recvPack.data[0]);
            else result = BytesUtil.getInt(recvPack.ccode);
        } else result = -2;
        return result;
    }

    //0x34	保存参数
    public static void saveCameraConfig(DJIExecuteResultCallback mCall) {
        // Sent without waiting; because 0x34 is in the doCallBack case list, the callback fires
        // when the camera replies.
        byte[] data = new byte[1];
        data[0] = (byte) 0x01;
        SendPack mSendPack = Commend.mobile_request_camera((byte) 0x34, data);
        RequestCallBackModel mItem = new RequestCallBackModel();
        mItem.cmdID = 0x34;
        mItem.seqIdendify = mSendPack.seq;
        mItem.mCallBack = mCall;
        CamHolderCtr.getinstance().getRequestCallBackQueue().addItem(mItem);
        asynSendCmd(mSendPack);
    }
    //0x35	设置文件名前缀
    public static int setCameraFilePrefix(String mPrefix){
        // The prefix is sent as UTF-8 bytes; this method does not limit its length.
        byte[] data = BytesUtil.getBytes(mPrefix,"utf-8");
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte)0x35,data));
        int result;
        if (recvPack != null) {
            result = BytesUtil.getInt(recvPack.ccode);
        }
        else result = -2;
        return result;
    }
    //0x36	获取文件名前缀
    public static String getCameraFilePrefix(){
        byte[] data = new byte[1];
        String result = "";
        RecvPack recvPack = synSendCmd(Commend.mobile_request_camera((byte)0x36,data));
        if (recvPack != null) {
            // Returns an empty string unless the reply succeeds with exactly 4 bytes of payload.
            if(recvPack.ccode == 0x00 && recvPack.data.length == 4)
                result = BytesUtil.getString(recvPack.data);
        }
        return result;
    }
    /*****************第三部分：云台角度
     * ***0x24 	设置云台角度
     * ************************/
    private static void set_cam_ang(boolean yaw, boolean y_dir, boolean y_type, int y_angle,
                                    boolean pitch, boolean p_dir, boolean p_type, int p_angle,
                                    boolean roll, boolean r_dir, boolean r_type, int r_angle) {
        // Packs each axis into one word: the angle in the low bits, bit 15 enable, bit 13 from the
        // direction argument and bit 12 from the type argument. Angles must stay below 4096 or
        // they overlap the flag bits. For example, pitch enabled with direction set and angle 100
        // gives 0x8000 | 0x2000 | 100 = 0xA064.
        int axisWord = 0;

        byte[] data = new byte[6];

        CamHolderCtr.getinstance().LOGD("24 yaw  " + pitch);
        CamHolderCtr.getinstance().LOGD("24 yaw  " + p_dir);
        CamHolderCtr.getinstance().LOGD("24 yaw  " + p_type);
        CamHolderCtr.getinstance().LOGD("24 yaw  " + p_angle);
        axisWord = p_angle;
        axisWord |= pitch ? 0x01 << 15 : 0;
        axisWord |= p_dir ? 0x01 << 13 : 0;
        axisWord |= p_type ? 0x01 << 12 : 0;

        CamHolderCtr.getinstance().LOGD("24 yaw  " + axisWord);

        BytesUtil.getBytes(axisWord);
        byte[] axisBytes = BytesUtil.getBytes(axisWord);

        // The first two bytes of each encoded word are used, in the order pitch, roll, yaw across
        // the six payload bytes.
        data[0] = axisBytes[0];
        data[1] = axisBytes[1];

        axisWord = r_angle;
        axisWord |= roll ? 0x01 << 15 : 0;
        axisWord |= r_dir ? 0x01 << 13 : 0;
        axisWord |= r_type ? 0x01 << 12 : 0;

        BytesUtil.getBytes(axisWord);
        axisBytes = BytesUtil.getBytes(axisWord);

        data[2] = axisBytes[0];
        data[3] = axisBytes[1];

        axisWord = y_angle;
        axisWord |= yaw ? 0x01 << 15 : 0;
        axisWord |= y_dir ? 0x01 << 13 : 0;
        axisWord |= y_type ? 0x01 << 12 : 0;

        axisBytes = BytesUtil.getBytes(axisWord);

        data[4] = axisBytes[0];
        data[5] = axisBytes[1];

        CamHolderCtr.getinstance().LOGD("24 yaw  " + BytesUtil.byte2hex(data));

        // g-type products address the gimbal directly; all others route command 0x24 through the
        // flight controller.
        if (isVisionPlus()) {
            asynSendCmd(Commend.mobile_request_gimbal((byte) 0x24, data));
        } else {
            asynSendCmd(Commend.mobile_request_control((byte) 0x24, data));
        }
    }

    public static void setGimbalAttitude(boolean yaw_enable,/*水平角度*/ boolean yaw_direction, boolean yaw_type,
                                         int yaw_angle, boolean pitch_enable/*竖直角度*/, boolean pitch_direction, boolean pitch_type,
                                         int pitch_angle, boolean roll_enable/*滚转角度*/, boolean roll_direction, boolean roll_type,
                                         int roll_angle) {
        // On non-g products, an enabled non-negative pitch is doubled (45 becomes 90) and sent. A
        // disabled pitch of 0 sends all-zero words, and an enabled yaw sends again with the
        // already-scaled pitch, so one call can emit up to three packets.
        if (!isVisionPlus()) {
            if (pitch_enable && pitch_angle >= 0) {
                pitch_angle = (int) (pitch_angle * 2.0);
                set_cam_ang(yaw_enable, yaw_direction, yaw_type, yaw_angle,
                        pitch_enable, pitch_direction, pitch_type, pitch_angle,
                        roll_enable, roll_direction, roll_type, roll_angle);
            }
            if (!pitch_enable && pitch_angle == 0) {
                set_cam_ang(false, false, false, 0,
                        false, false, false, 0,
                        false, false, false, 0);
            }
            if (yaw_enable && yaw_angle >= 0) {
                set_cam_ang(yaw_enable, yaw_direction, yaw_type, yaw_angle,
                        pitch_enable, pitch_direction, pitch_type, pitch_angle,
                        roll_enable, roll_direction, roll_type, roll_angle);
            }
        } else {
            // The current gimbal yaw from getCraft_info(21) is put back into the yaw word, so a
            // pitch-only move keeps the gimbal's heading.
            int currentYaw = (int) getCraft_info(21);
            int i = (int) getCraft_info(17);
            if (pitch_enable && pitch_angle >= 0) {
                // The g-type pitch scale is 0.9 with truncation, so 100 becomes 90;
                // getCraft_info(17) divides by 0.9 to undo it.
                pitch_angle = (int) (pitch_angle * 0.9);
                // When pitch_type is set, both words carry it as the direction bit with the type
                // bit clear. Otherwise pitch_direction is placed in the pitch word's type bit, and
                // the yaw word keeps both flags clear.
                if (pitch_type) {
                    set_cam_ang(true,
                            pitch_type, false, currentYaw,
                            pitch_enable, pitch_type, false, pitch_angle,
                            false, false, false, 0);
                } else {
                    if (pitch_direction) {
                        set_cam_ang(true,
                                pitch_type, false, currentYaw,
                                pitch_enable, pitch_type, pitch_direction, pitch_angle,
                                false, false, false, 0);
                    } else {
                        set_cam_ang(true,
                                pitch_type, pitch_direction, currentYaw,
                                pitch_enable, pitch_type, pitch_direction, pitch_angle,
                                false, false, false, 0);
                    }
                }
            }

            // Unlike the non-g path, a disabled zero pitch here sends yaw and pitch as enabled
            // with zero angles.
            if (!pitch_enable && pitch_angle == 0) {
                set_cam_ang(true, false, false, 0,
                        true, false, false, 0,
                        false, false, false, 0);
            }

            // Both branches send the same words: yaw_direction goes into the yaw word's type bit,
            // and pitch is enabled at angle 0.
            if (yaw_enable && yaw_angle >= 0) {
                if (yaw_direction) {
                    set_cam_ang(true,
                            false, yaw_direction, yaw_angle,
                            true, false, false, 0,
                            false, false, false, 0);
                } else {
                    set_cam_ang(true,
                            false, yaw_direction, yaw_angle,
                            true, false, false, 0,
                            false, false, false, 0);
                }
            }
        }
    }

    public static int getGimbalPitchMaxAngle() {
        // A fixed value, the same for every product type.
        return 1000;
    }

    public static int getGimbalPitchMinAngle() {
        if (isVisionPlus()) {
            return 0;
        } else
            return 0;
    }

    //////////////////////
    //g型产品才有
    public static int getGimbalState() {
        // Returns -4 on non-g products. On success the settings are cached under 0x61 and 0 is
        // returned; on failure the cache is removed, which makes setGimbalState and
        // setGimbalFpvMode return -4 until a later read succeeds.
        short info = -1;
        if (!isVisionPlus()) return -4;
        byte[] data = new byte[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte) 0x61, data));
        if (recvPack != null) {
            if (recvPack.ccode == 0x00) {
                DataManager.getInstance().put((byte) 0x61, recvPack.data);
                info = 0;
            } else {
                DataManager.getInstance().remove((byte) 0x61);
                info = (short) (BytesUtil.getInt(recvPack.ccode));
            }
        } else {
            DataManager.getInstance().remove((byte) 0x61);
            info = -2;
        }
        return info;
    }

    public static int setGimbalState(boolean b) {
        if (!isVisionPlus()) return -4;
        if (!isGettedGimbal()) return -4;
        byte[] value = DataManager.getInstance().get((byte) 0x61);
        // Changes the cached array in place, touching only bit 1 of byte 0: 0x05 becomes 0x07 when
        // enabling, and 0x07 becomes 0x05 when disabling. Any failure, including an error code, is
        // reported as -2.
        if (b) {
            value[0] = (byte) ((value[0] & 0xfd) | 0x02);
        } else {
            value[0] = (byte) (value[0] & 0xfd);
        }
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte) 0x60, value));
        return (recvPack != null && recvPack.ccode == 0x00) ? 0 : -2;
    }

    public static int setGimbalFpvMode(boolean b) {
        if (!isVisionPlus()) return -4;
        if (!isGettedGimbal()) return -4;
        byte[] value = DataManager.getInstance().get((byte) 0x61);
        // The FPV flag sits in byte 20, so a cached block shorter than 21 bytes returns -4 without
        // sending; otherwise the raw completion code is returned.
        if (value.length < 21) {
            return -4;
        } else {
            if (b == true) value[20] = 0x01;
            else value[20] = 0x00;
        }
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte) 0x60, value));
        return recvPack != null ? BytesUtil.getInt(recvPack.ccode) : -2;
    }

    private static void send_get_smart_battery()
    {
        // The query carries selector 0 followed by two reserved ints, the same layout setGohomeCmd
        // sends with 0x80 or 0x81.
        int user_gohome_select = 0;
        int resv_1 = 0;
        int resv_2 = 0;
        byte[] data = new byte[1];
        data[0] = BytesUtil.getByte(user_gohome_select);
        data = BytesUtil.arrayComb(data,BytesUtil.getBytes(resv_1));
        data = BytesUtil.arrayComb(data,BytesUtil.getBytes(resv_2));

        asynSendCmd(Commend.mobile_request_control((byte)0x70, data));
    }

    private static void send_get_new_battery_state() {
        // Sent without waiting; a 4-byte successful reply refreshes m_new_power_state in
        // recvPackParse.
        byte[] data = new byte[1];
        asynSendCmd(Commend.mobile_request_control((byte) 0x54, data));
    }
    /**
     * 获取电池状态
     *
     * @return
     */
    public static int getNewBatteryState() {
        // The last value reported by the 0x54 poll, or -1 before one has arrived.
        return m_new_power_state;
    }
    //获取电池历史表
    public static int[] getNewBatteryHistoryRecord(){
        // The payload must be a non-empty multiple of 4 bytes, and each 4-byte group becomes one
        // int: 12 bytes give 3 entries. Anything else returns null.
        int[] result = null;
        byte[] data = new byte[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte)0x55, data));
        if (recvPack != null) {
            if(recvPack.ccode == 0x00 && recvPack.data != null&&recvPack.data.length>=4 &&recvPack.data.length%4==0){
                int count  = recvPack.data.length/4;
                result = new int[count];
                for(int i=0 ;i<count;i++){
                    result[i] = BytesUtil.getInt(BytesUtil.readBytes(recvPack.data,i*4,4));
                }
                return result;
            }
        }
        return result;
    }


    /***************第四部分：飞机参数******************/

    public static String getControllerVer() {
        // Empty until a control-target 0x41 reply arrives.
        return controllerVer;
    }

    /**
     * Empty until a 27-byte control 0x41 reply arrives, and cleared again by a 16-byte one.
     */
    public static String getControllerlSN() {
        return controllerSN;
    }

    /**
     * Every 300 ms requests the gimbal angle, the forbid-area data, controller info 0x49 and the
     * controller version 0x41. The 0x49 data is what getCraft_info and the private getters decode.
     */
    public static Timer send_getControll_info() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                send_get_cam_ang();
                send_get_forbid_area();
                byte[] data = new byte[1];
                asynSendCmd(Commend.mobile_request_control((byte) 0x49, data));
                asynSendCmd(Commend.mobile_request_control((byte) 0x41, data));
            }
        }, 100, GET_CONTROL_SPAN);
        return timer;
    }

    /**
     * g-type products ask the gimbal with 0x24, and recvPackParse stores that reply under 0x25;
     * other products ask the controller for 0x25 directly.
     */
    public static void send_get_cam_ang() {
        if (isVisionPlus()) {
            byte[] data = new byte[6];
            asynSendCmd(Commend.mobile_request_gimbal((byte) 0x24, data));
        } else {
            byte[] data = new byte[1];
            asynSendCmd(Commend.mobile_request_control((byte) 0x25, data));
        }
    }

    /**
     * Every 500 ms requests the 0x53 power data, the camera version, the smart-battery block and
     * the battery state. The caller owns and cancels the Timer.
     */
    public static Timer send_get_power() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] data = new byte[1];
                asynSendCmd(Commend.mobile_request_control((byte) 0x53, data));
                sendGetCamVer();
                send_get_smart_battery();
                send_get_new_battery_state();
            }
        }, 100, GET_POW_SPAN);
        return timer;
    }

    /**
     * Every 3000 ms requests the 0x52 controller state that getCraft_info(13) and
     * getCraft_info(16) read.
     */
    public static Timer send_get_fly_contrl_state() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] data = new byte[1];
                asynSendCmd(Commend.mobile_request_control((byte) 0x52, data));
            }
        }, 100, GET_CONTROL_STATE_SPAN);
        return timer;
    }

    private static boolean isGettedControlInfo() {
        // Every getter that decodes controller info is guarded by this check, which returns -1
        // when the 0x49 data is absent.
        return DataManager.getInstance().isExisted((byte) 0x49);
    }

    private static boolean isGettedControlState() {
        return DataManager.getInstance().isExisted((byte) 0x52);
    }

    private static boolean isGettedGimbal() {
        return DataManager.getInstance().isExisted((byte) 0x61);
    }

    private static byte[] getControlInfo() {
        return DataManager.getInstance().get((byte) 0x49);
    }

    private static byte[] getControlState() {
        return DataManager.getInstance().get((byte) 0x52);
    }

    private static byte[] getSdcardInfo() {
        return DataManager.getInstance().get((byte) 0x44);
    }

    private static byte[] getPowerInfo() {
        return DataManager.getInstance().get((byte) 0x53);
    }


    private static byte[] getCamAng() {
        return DataManager.getInstance().get((byte) 0x25);
    }

    private static byte[] getForbidAreaData() {
        return DataManager.getInstance().get((byte) 0x65);
    }


    private static int get_batery_level() {
        int level;
        if (!isGettedControlInfo()) {
            level = -1;
        } else {
            // The battery level is bits 1-3 of byte 51: a byte of 0x0B gives (0x0B >> 1) & 0x07 =
            // 5. Bit 0 of the same byte is read by is_flying.
            level = (getControlInfo()[51] >> 1) & 0x07;
        }
        return level;
    }

    private static int get_batery_remain_power() {
        int power;
        if (!isGettedControlInfo()) {
            power = -1;
        } else {
            // The remaining power is the short at bytes 49-50 of the 0x49 data.
            byte[] value = BytesUtil.readBytes(getControlInfo(), 49, 2);
            power =  BytesUtil.getShort(value);
        }
        return power;
    }

    public static int get_power_info(int type) {
        // Needs at least 15 bytes of 0x53 data. Types 1-5 read shorts at offsets 0, 2, 4, 6 and 8,
        // type 8 reads the short at 13, and types 0, 6 and 7 read the signed bytes at 11, 10 and
        // 12. An unknown type returns -1, the same as missing data.
        int value = -1;

        byte[] m_power_info = getPowerInfo();

        if (m_power_info == null) return -1;

        if (m_power_info.length < 15) return -1;

        switch (type) {
            case 0:
                value = m_power_info[11];
                break;
            case 1:
                value = BytesUtil.getShort(BytesUtil.readBytes(m_power_info, 0, 2));
                break;
            case 2:
                value = BytesUtil.getShort(BytesUtil.readBytes(m_power_info, 2, 2));
                break;
            case 3:
                value = BytesUtil.getShort(BytesUtil.readBytes(m_power_info, 4, 2));
                break;
            case 4:
                value = BytesUtil.getShort(BytesUtil.readBytes(m_power_info, 6, 2));
                break;
            case 5:
                value = BytesUtil.getShort(BytesUtil.readBytes(m_power_info, 8, 2));
                break;
            case 6:
                value = m_power_info[10];
                break;
            case 7:
                value = m_power_info[12];
                break;
            case 8:
                value = BytesUtil.getShort(BytesUtil.readBytes(m_power_info, 13, 2));
                break;
            default:
                value = -1;
                break;
        }
        return value;
    }

    private static int get_gps_num() {
        byte num;
        if (!isGettedControlInfo()) {
            num = -1;
        } else {
            // The satellite count is byte 0 of the 0x49 data, or -1 when that data is absent.
            num = getControlInfo()[0];
        }
        return num;
    }

    /**
     * 同步相机系统时间
     *
     * @return
     */
    public static int sync_time() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so 1 is added to send the month in 1..12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        CamHolderCtr.getinstance().LOGD("takePhoto year=" + year + " month" + month + " day" + day +
                " hour" + hour + " minute" + minute + " second" + second);

        byte[] data = new byte[7];
        // The year is sent as its last two digits first and its century second, each in BCD.
        data[0] = parser_bcd(year % 100);
        data[1] = parser_bcd(year / 100);
        data[2] = parser_bcd(month);
        data[3] = parser_bcd(day);
        data[4] = parser_bcd(hour);
        data[5] = parser_bcd(minute);
        data[6] = parser_bcd(second);
        SendPack sendPack = Commend.mobile_request_camera((byte) 0x20, data);
        CamHolderCtr.getinstance().LOGD("takePhoto " + sendPack.toString());
        // Waits with the default timeout and retries; returns -2 when nothing arrives, and
        // otherwise the completion code, with 0 meaning the camera accepted the time.
        RecvPack recvPack = synSendCmd(sendPack, timeOut);
        int i = -1;
        if (recvPack == null) {
            i = -2;
        } else {
            CamHolderCtr.getinstance().LOGD("takePhoto " + recvPack.toString());
            i = (short) BytesUtil.getInt(recvPack.ccode);
        }
        return i;
    }

    /**
     * 是否同步时间
     *
     * @return
     */
    private static boolean is_sync_time() {
        // An unknown status word of -1 counts as unsynced, so the callers resync the clock.
        if (-1 == m_camera_info) return false;
        CamHolderCtr.getinstance().LOGD("is_sync_time " + (m_camera_info & 0x04));
        return (m_camera_info & 0x04) != 0;
    }

    private static byte parser_bcd(int t) {
        // Packs the tens digit into the high nibble and the units into the low nibble, valid for
        // 0..99: 59 gives 5 × 16 + 9 = 89 = 0x59.
        return (byte) ((t / 10) * 16 + t % 10);
    }


    /******************第五部分：飞机位置与姿态*****************/
    public static class StLocationCoordinate2D {
        /**
         * Holds degrees after conversion; the methods that fill it leave 0.0 in both fields when
         * no data is decoded.
         */
        public double latitude;
        public double longitude;
    }

    private static StLocationCoordinate2D get_local_location() {
        StLocationCoordinate2D loc = new StLocationCoordinate2D();
        loc.latitude = 0.0;
        loc.longitude = 0.0;
        // Any cached 0x49 data passes this check, even with 0 satellites. Bytes 1-8 hold longitude
        // and bytes 9-16 hold latitude, both in radians and converted to degrees here.
        if (get_gps_num() > -1) {
            byte[] b1 = new byte[8];
            for (int i = 0; i < b1.length; i++) {
                b1[i] = getControlInfo()[i + 1];
            }

            double lon, lat;
            lon = BytesUtil.getDouble(b1);

            b1 = new byte[8];
            for (int i = 0; i < b1.length; i++) {
                b1[i] = getControlInfo()[i + 9];
            }

            lat = BytesUtil.getDouble(b1);
            loc.longitude = 180.0 * lon / Math.PI;
            loc.latitude = 180.0 * lat / Math.PI;
        }
        return loc;
    }

    private static StLocationCoordinate2D get_remote_location() {
        StLocationCoordinate2D loc = new StLocationCoordinate2D();
        loc.latitude = 0.0;
        loc.longitude = 0.0;
        // Requires more than five satellites. Bytes 17-24 hold longitude and bytes 25-32 hold
        // latitude in radians; otherwise 0.0, 0.0 is returned.
        if (get_gps_num() > 5) {
            byte[] b1 = new byte[8];
            for (int i = 0; i < b1.length; i++) {
                b1[i] = getControlInfo()[i + 17];
            }

            double lon, lat;
            lon = BytesUtil.getDouble(b1);

            b1 = new byte[8];
            for (int i = 0; i < b1.length; i++) {
                b1[i] = getControlInfo()[i + 25];
            }
            lat = BytesUtil.getDouble(b1);
            loc.longitude = 180.0 * lon / Math.PI;
            loc.latitude = 180.0 * lat / Math.PI;
        }
        return loc;
    }

    private static int get_speedx() {
        int v = -1;
        if (!isGettedControlInfo()) {
            v = -1;
        } else {
            // The x speed is the short at bytes 33-34; y and z follow at 35 and 37 in the next two
            // getters.
            byte[] value = BytesUtil.readBytes(getControlInfo(), 33, 2);
            v = BytesUtil.getShort(value);
        }
        return v;
    }

    private static int get_speedy() {
        int v = -1;
        if (!isGettedControlInfo()) {
            v = -1;
        } else {
            byte[] value = BytesUtil.readBytes(getControlInfo(), 35, 2);
            v = BytesUtil.getShort(value);
        }
        return v;
    }


    private static int get_speedz() {
        int v = -1;
        if (!isGettedControlInfo()) {
            v = -1;
        } else {
            byte[] value = BytesUtil.readBytes(getControlInfo(), 37, 2);
            v = BytesUtil.getShort(value);
        }
        return v;
    }


    private static int get_speedA() {
        int speedA = 0;
        if (!isGettedControlInfo()) {
            speedA = -1;
        } else {
            int speedX = get_speedx();
            int speedY = get_speedy();
            // Horizontal speed, truncated to an int: x = 30 and y = 40 give 50. getCraft_info(19)
            // then divides by 10.
            speedA = (int) Math.sqrt(speedX * speedX + speedY * speedY);
        }
        return speedA;
    }

    private static float get_height() {
        if (!isGettedControlInfo()) return -1.0f;

        // The height is the float at bytes 39-42 of the 0x49 data.
        byte[] value = BytesUtil.readBytes(getControlInfo(), 39, 4);
        return BytesUtil.getFloat(value);
    }

    private static short get_ang_pitch() {
        if (!isGettedControlInfo()) return -1;
        byte[] value = BytesUtil.readBytes(getControlInfo(), 43, 2);
        // The raw value carries a +180 offset, so a raw 200 becomes 20. A raw 179 therefore also
        // yields -1, the same value as missing data. Roll at bytes 45-46 and yaw at bytes 47-48
        // use the same offset.
        return (short) (BytesUtil.getShort(value) - 180);
    }


    private static short get_ang_roll() {
        if (!isGettedControlInfo()) return -1;
        byte[] value = BytesUtil.readBytes(getControlInfo(), 45, 2);
        return (short) (BytesUtil.getShort(value) - 180);
    }

    private static short get_ang_yaw() {
        if (!isGettedControlInfo()) return -1;
        byte[] value = BytesUtil.readBytes(getControlInfo(), 47, 2);
        return (short) (BytesUtil.getShort(value) - 180);
    }

    private static int is_flying() {
        return (!isGettedControlInfo() ? -1 : (getControlInfo()[51] & 0x01));
    }

    private static long lastRecvControlResponse() {
        // Before any control packet the stored time is -1, so this returns the current time plus
        // 1, which is far larger than any real gap.
        return System.currentTimeMillis() - m_control_last_response;
    }

    private static double getSpeed() {
        // Three-axis speed divided by 10: x = 30, y = 40 and z = 0 give 50 / 10 = 5.0.
        int speedX = get_speedx();
        int speedY = get_speedy();
        int speedZ = get_speedz();
        return Math.sqrt(speedX * speedX + speedY * speedY + speedZ * speedZ) / 10.0;
    }

    /**
     * 获取飞机信息
     *
     * @param type
     * @return
     */
    public static double getCraft_info(int type) {
        // Every type returns -1 while the 0x49 data is absent, including types whose values come
        // from other sources (12, 17, 18, 21, 26). An unknown type also gives -1.
        if (!isGettedControlInfo()) return -1;

        double item = -1;
        switch (type) {
            case 1:
                item = get_batery_level();
                break;
            case 2:
                item = get_gps_num();
                break;
            case 3:
                item = get_ang_pitch();
                break;
            case 4:
                item = get_ang_roll();
                break;
            case 5:
                item = get_ang_yaw();
                break;
            case 6:
                item = get_height();
                break;
            case 7:
                item = getSpeed();
                break;
            case 8: {
                StLocationCoordinate2D point = get_local_location();
                item = point.latitude;
            }
            break;
            case 9: {
                StLocationCoordinate2D point = get_local_location();
                item = point.longitude;
            }
            break;
            case 10: {
                StLocationCoordinate2D point = get_remote_location();
                item = point.latitude;
            }
            break;
            case 11: {
                StLocationCoordinate2D point = get_remote_location();
                item = point.longitude;
            }
            break;
            case 12:
                item = lastRecvControlResponse();
                break;
            case 13:
                //0x52
                item = isGettedControlState() ? getControlState()[0] : -1;
                break;
            case 14:
                item = is_flying();
                break;
            case 15:
                item = isGettedControlInfo() ? 0 : -1;
                break;
            case 16:
                //0x52
                if (isGettedControlState()) {
                    // The int at bytes 1-4 of 0x52; recordAircraftInfo stores it as the error
                    // code.
                    byte[] value = BytesUtil.readBytes(getControlState(), 1, 4);
                    item = BytesUtil.getInt(value);
                } else item = -1;
                break;
            case 17://云台俯仰角度
            {
                // Returns 0 when no angle is cached. The compound division truncates to an int and
                // undoes setGimbalAttitude's scaling: a raw 90 gives 100 on g-type, and a raw 91
                // gives 45 otherwise.
                int pitch = 0;
                if (getCamAng() == null) return 0;
                if (getCamAng().length >= 2) {
                    byte[] value = BytesUtil.readBytes(getCamAng(), 0, 2);
                    pitch = BytesUtil.getShort(value);
                }
                if (isVisionPlus())
                    pitch /= 0.9;
                else pitch /= 2.0;
                item = pitch;
            }
            break;
            case 18:
                // Unlike the other types, this one sends a blocking request, which can take about
                // three seconds when unanswered.
                item = getFormatSdcardProgress();
                break;
            case 19:
                item = get_speedA() / 10.0;
                break;
            case 20:
                item = get_speedz() / 10.0;
                break;
            case 21://云台yaw角度
            {
                // Yaw comes from bytes 4-5 of the cached angle; with fewer than 6 bytes it returns
                // 0.
                int yaw = 0;
                if (getCamAng() == null) return 0;
                if (getCamAng().length >= 6) {
                    byte[] value = BytesUtil.readBytes(getCamAng(), 4, 2);
                    yaw = BytesUtil.getShort(value);
                }
                item = yaw;
            }
            break;
            case 22:
                item = get_speedx();
                break;
            case 23:
                item = get_speedy();
                break;
            case 24:
                item = get_speedz();
                break;
            case 25:
                item = get_batery_remain_power();
                break;
            case 26://云台横滚角度
            {
                // Roll comes from bytes 2-3 of the cached angle; with fewer than 4 bytes it
                // returns 0.
                int roll = 0;
                if (getCamAng() == null) return 0;
                if (getCamAng().length >= 4) {
                    byte[] value = BytesUtil.readBytes(getCamAng(), 2, 2);
                    roll = BytesUtil.getShort(value);
                }
                item = roll;
            }
            break;
            default:
                break;
        }
        return item;
    }

    //获取智能电池信息
    public static double getSmartBatteryInfo(int type) {
        // Returns -2 until a successful 0x70 reply arrives, for a payload under 23 bytes, or for
        // any type outside 1..7. Types 1-5 read shorts at offsets 0 to 8, type 6 reads the float
        // at 10-13, and type 7 reads byte 14.
        double item = -2;
        if(m_bGet_Smartbattey_info == false) return item;

        if(m_smart_battery_info.length < 23) return item;

        switch (type) {
            case 1:
            {
                byte[] value = BytesUtil.readBytes(m_smart_battery_info, 0, 2);
                item = BytesUtil.getShort(value);
            }
            break;
            case 2:
            {
                byte[] value = BytesUtil.readBytes(m_smart_battery_info, 2, 2);
                item = BytesUtil.getShort(value);
            }
            break;
            case 3:
            {
                byte[] value = BytesUtil.readBytes(m_smart_battery_info, 4, 2);
                item = BytesUtil.getShort(value);
            }
            break;
            case 4:
            {
                byte[] value = BytesUtil.readBytes(m_smart_battery_info, 6, 2);
                item = BytesUtil.getShort(value);
            }
            break;
            case 5:
            {
                byte[] value = BytesUtil.readBytes(m_smart_battery_info, 8, 2);
                item = BytesUtil.getShort(value);
            }
            break;
            case 6:
            {
                byte[] value = BytesUtil.readBytes(m_smart_battery_info, 10, 4);
                item = BytesUtil.getFloat(value);
            }
            break;
            case 7:
            {
                item = BytesUtil.getInt(m_smart_battery_info[14]);
            }
            break;
        }

       return item;
    }

    /**
     * 智能电池 GOHOME 设置：0x81 是 GOHOME，0x80 否
     * @param value
     * @return
     */
    public static boolean setGohomeCmd(boolean value) {
        byte[] data = new byte[1];
        int user_gohome_select = value?0x81:0x80;
        int resv_1 = 0;
        int resv_2 = 0;
        data[0] = BytesUtil.getByte(user_gohome_select);
        data = BytesUtil.arrayComb(data,BytesUtil.getBytes(resv_1));
        data = BytesUtil.arrayComb(data,BytesUtil.getBytes(resv_2));
        SendPack sendPack = Commend.mobile_request_control((byte) 0x70, data);
        // The flag and seq are stored before sending, so recvPackParse can tell this reply apart
        // from the periodic 0x70 queries and forward it to the waiting queue.
        SyncSetGoHomeFlag = true;
        SyncSetGoHomeSeq = sendPack.seq;
        RecvPack recvPack = synSendCmd(sendPack);
        return (recvPack != null && recvPack.ccode == 0x00);
    }

    public static int get_smart_battery_gohome_flag()
    {
        byte[] data = new byte[1];
        // Returns the first payload byte on success and -2 on any failure, error codes included.
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte)0x73,data));
        int result = -2;
        if (recvPack != null) {
            if(recvPack.ccode == 0x00 && recvPack.data.length >= 1)
            {
                result = BytesUtil.getInt(recvPack.data[0]);
            }
        }

        return result;
    }

    public static boolean set_smart_battery_gohome_flag(boolean flag)
    {
        byte[] data = new byte[1];
        data[0] = flag?BytesUtil.getByte(1):BytesUtil.getByte(0);
        // Sends 1 or 0 and returns true only for a reply with completion code 0.
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte)0x72,data));
        return (recvPack != null && recvPack.ccode == 0x00);
    }

    public static boolean set_start_compass_calibration() {
        byte[] data = new byte[1];
        data[0] = BytesUtil.getByte(0x01);
        // Sends the single byte 0x01 and reports true only when the controller replies with
        // completion code 0.
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte)0x90,data));
        return (recvPack != null && recvPack.ccode == 0x00);
    }

    /**
     * 设置飞机家的位置（辅助gohome返回）
     * @return
     */
    public static int setAircraftHomeGps(double latitude,double longitude) {
        // Degrees are converted to radians, longitude first: 30° is sent as about 0.5236. Returns
        // the completion code, or -2 when nothing arrives.
        byte[] data = BytesUtil.getBytes(longitude * Math.PI / 180.0);
        data = BytesUtil.arrayComb(data, BytesUtil.getBytes(latitude* Math.PI / 180.0));
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte) 0x4B, data));
        return (recvPack != null ? BytesUtil.getInt(recvPack.ccode) : -2);
    }

    /**
     * 获取飞机家的位置（辅助gohome返回）
     * @return
     */
    public static StLocationCoordinate2D getAircraftHomeGps() {
        byte[] data = new byte[1];
        // Reverses setAircraftHomeGps; returns null on no reply, an error code or fewer than 16
        // bytes.
        StLocationCoordinate2D mGpsPoint = new StLocationCoordinate2D();
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte) 0x4A, data));
        if (recvPack != null) {
            if (recvPack.ccode == 0x00 && recvPack.data.length >= 16) {
                int it = 0;
                mGpsPoint.longitude = BytesUtil.getDouble(BytesUtil.readBytes(recvPack.data, it, 8)) * 180.0 / Math.PI;
                it += 8;
                mGpsPoint.latitude = BytesUtil.getDouble(BytesUtil.readBytes(recvPack.data, it, 8)) * 180.0 / Math.PI;
            } else mGpsPoint = null;
        } else mGpsPoint = null;
        return mGpsPoint;
    }


    public static boolean set_gohome_attitude(float mAttitude){
        // Sends the float as given, with no unit conversion, and returns true only on completion
        // code 0.
        byte[] data = BytesUtil.getBytes(mAttitude);
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control( (byte) 0x92, data));
        return (recvPack != null && recvPack.ccode == 0x00);
    }

    public static float get_gohome_attitude() {
        byte[] data = new byte[1];
        // Returns -1.0f on no reply, an error code or a payload of fewer than 4 bytes.
        float item = -1.0f;
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte)0x93, data));
        if (recvPack != null) {
            if (recvPack.ccode == 0x00 && recvPack.data.length >= 4) {
                item = BytesUtil.getFloat(recvPack.data);
            }
        }
        return item;
    }

    public static boolean set_gohome_attitude_fpv(float mAttitude){
        // Same shape as set_gohome_attitude, using the 0x94 id for the FPV variant.
        byte[] data = BytesUtil.getBytes(mAttitude);
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control( (byte) 0x94, data));
        return (recvPack != null && recvPack.ccode == 0x00);
    }

    public static float get_gohome_attitude_fpv() {
        byte[] data = new byte[1];
        // Same shape as get_gohome_attitude, using the 0x95 id for the FPV variant.
        float item = -1.0f;
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte)0x95, data));
        if (recvPack != null) {
            if (recvPack.ccode == 0x00 && recvPack.data.length >= 4) {
                item = BytesUtil.getFloat(recvPack.data);
            }
        }
        return item;
    }

    // 设置禁飞高度
    public static class ForbidFly {
        /**
         * The fields are sent in this order: a flag byte, then height, then distance as shorts.
         */
        public boolean isForbid = false;
        public short height = 0;
        public short distance = 0;
    }


    public static boolean setForbidFly(ForbidFly object) {
        byte[] data = new byte[1];
        // isForbid becomes 1 or 0 in the first byte, followed by the encoded height and distance.
        data[0] = object.isForbid?BytesUtil.getByte(1):BytesUtil.getByte(0);
        byte[] data1 = BytesUtil.arrayComb(data, BytesUtil.getBytes(object.height));
        data1 = BytesUtil.arrayComb(data1, BytesUtil.getBytes(object.distance));

        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte) 0x62, data1));
        return (recvPack != null && recvPack.ccode == 0x00);
    }


    public static ForbidFly getForbidFly() {
        // Returns null on no reply or an error code. Byte 0 equal to 1 means forbidden, and the
        // shorts at bytes 1-2 and 3-4 are height and distance.
        ForbidFly item = null;
        byte[] data = new byte[1];
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte) 0x63, data));
        if (recvPack != null) {
            if (recvPack.ccode == 0x00) {
                item = new ForbidFly();
                int it = 0;
                item.isForbid = recvPack.data[it] == 0x01;
                it += 1;
                item.height = BytesUtil.getShort(BytesUtil.readBytes(recvPack.data, it, 2));
                it += 2;
                item.distance = BytesUtil.getShort(BytesUtil.readBytes(recvPack.data, it, 2));
            } else item = null;
        } else item = null;
        return item;
    }

    // 获取禁飞区域信息
    public static class ForbidArea {
        /**
         * num is fixed at 1 and is sent first by setForbidArea; status and countdown are only
         * filled by getForbidArea.
         */
        private byte num = 1;
        public double longitude = 0.0f;
        public double latitude = 0.0f;
        public byte status = 0x00;
        public byte countdown = 0x00;
    }


    public static boolean setForbidArea(ForbidArea object) {
        // The coordinates are sent as given, with no degree-to-radian conversion, unlike
        // setCameraGps and setAircraftHomeGps.
        byte[] data = new byte[1];
        data[0] = object.num;
        data = BytesUtil.arrayComb(data, BytesUtil.getBytes(object.longitude));
        data = BytesUtil.arrayComb(data, BytesUtil.getBytes(object.latitude));
        RecvPack recvPack = synSendCmd(Commend.mobile_request_control((byte) 0x64, data));
        return (recvPack != null && recvPack.ccode == 0x00);
    }


    public static ForbidArea getForbidArea() {
        // Reads whatever DataManager holds under 0x65, which the control timer requests every 300
        // ms. Byte 0 is the status, byte 1 the countdown, and bytes 2-9 and 10-17 the longitude
        // and latitude doubles, so at least 18 bytes are needed.
        ForbidArea item = new ForbidArea();
        int it = 0;
        byte[] m_forbid_area = getForbidAreaData();
        if (m_forbid_area == null) {
            item = null;
        } else if (m_forbid_area.length < 18) {
            item = null;
        } else {
            item.status = m_forbid_area[it];
            it++;
            item.countdown = m_forbid_area[it];
            it++;
            item.longitude = BytesUtil.getDouble(BytesUtil.readBytes(m_forbid_area, it, 8));
            it += 8;
            item.latitude = BytesUtil.getDouble(BytesUtil.readBytes(m_forbid_area, it, 8));
        }
        return item;
    }

    public static void send_get_forbid_area() {
        // Sent without waiting; getForbidArea reads the result from the cache.
        byte[] data = new byte[1];
        asynSendCmd(Commend.mobile_request_control((byte) 0x65, data));
    }

    /**
     * 同步发送，超时后重发
     */
    private static RecvPack synSendCmd(SendPack sendPack, int timeOut, int repeatTimes) {
        // Returns null without sending while the link is down. LOCAL-type ids are answered from
        // the cache when present; otherwise the packet is sent, its id registered in the message
        // queue, and the reply awaited.
        RecvPack result = null;
        if (CamHolderCtr.getinstance().isConnected()) {
            boolean islocal = DataManager.getDataType(sendPack.cmd) == DataManager.DATA_TYPE.LOCAL;
            if (islocal && DataManager.getInstance().isExisted(sendPack.cmd)) {
                //本地缓存的数据直接返回
                result = new RecvPack(DataManager.getInstance().get(sendPack.cmd), true);
            } else {
                CamHolderCtr.getinstance().sendmessage(sendPack);
                CamHolderCtr.getinstance().getQueue().addMsg(BytesUtil.getInt(sendPack.cmd));
                QueueBase.stMsg reSponse = block_GetResponse(sendPack, timeOut);
                if (reSponse != null) {
                    result = (RecvPack) reSponse.pack;
                    if (islocal) {
                        // A LOCAL-type reply's raw buffer is cached, and the next call rebuilds a
                        // RecvPack from it without touching the link; the setters remove these
                        // entries after a change.
                        DataManager.getInstance().put(sendPack.cmd, result.buffer);
                    }
                } else {
                    CamHolderCtr.getinstance().LOGD("同步接收超时 开始重发  剩余重发次数="
                            + repeatTimes + "次 cmd=" + (int) sendPack.cmd);
                    // Retries count down: starting at 3 gives attempts with 3, 2 and 1, and at 1
                    // the next count is 0, so the method returns null after the third timeout.
                    int i = repeatTimes - 1;
                    if (i > 0) {
                        result = synSendCmd(sendPack, timeOut, i);
                    }
                }
            }
        }
        return result;
    }

    private static RecvPack synSendCmd(SendPack sendPack, int timeOut) {
        return synSendCmd(sendPack, timeOut, defaultRepeatTimes);
    }

    private static RecvPack synSendCmd(SendPack sendPack) {
        return synSendCmd(sendPack, timeOut);
    }

    private static void asynSendCmd(SendPack sendPack) {
        // Fire-and-forget: the reply, if any, is handled later by recvPackParse.
        CamHolderCtr.getinstance().sendmessage(sendPack);
    }

    //轮询等待应答，直到超时
    private static QueueBase.stMsg block_GetResponse(SendPack pack, int timeOut) {
        // Polls the message queue by command id every 200 ms until a message flagged as a response
        // appears. Because of the sleep, the wait can overrun the timeout by up to 200 ms. An
        // interrupt is only logged and the polling continues.
        long startTime = System.currentTimeMillis();
        QueueBase.stMsg msg;
        do {
            msg = CamHolderCtr.getinstance().getQueue().getMeg(BytesUtil.getInt(pack.cmd));
            if (msg != null && msg.isResponse) {
                return msg;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (System.currentTimeMillis() < timeOut + startTime);
        return null;
    }
}
