/*
 * Polls aircraft telemetry from VisionCmd on a Timer and pushes it to callbacks, and sends
 * flight-controller commands on AsyncTask background threads. Each timer tick refreshes one shared
 * DJIMainControllerSystemState from numbered craft-info slots, then maps one slot to a
 * DJIMCUErrorType, and hands each to its registered callback. The error, system state and both
 * callbacks are static, so every instance shares them, while the Timer belongs to one instance.
 * Most public methods do nothing unless DJIDrone.getLevel() is at least 1. Register callbacks,
 * then call startUpdateTimer; stopUpdateTimer or destroy ends polling.
 */
package dji.sdk.api.MainController;

import android.os.AsyncTask;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteBooleanResultCallback;
import dji.sdk.interfaces.DJIExecuteFloatResultCallback;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIMcuErrorCallBack;
import dji.sdk.interfaces.DJIMcuUpdateStateCallBack;
import dji.sdk.tcp.vision.VisionCmd;

import java.util.Timer;
import java.util.TimerTask;

public class DJIPhantomMainController extends DJIMainController
{
	/**
	 * True for any level of 1 or more. Nearly every public method and the timer task use it as
	 * their gate.
	 */
	private static boolean checkLevel1IsValid()
	{
		boolean result = false;
		if (DJIDrone.getLevel() >= 1)
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Unlike the level-1 check, this passes only when the level is exactly 2, so a level of 3
	 * fails.
	 */
	private static boolean checkLevel2IsValid()
	{
		boolean result = false;
		if (DJIDrone.getLevel() == 2)
		{
			result = true;
		}
		return result;
	}
	/**
	 * Converts degrees to radians, e.g. 90 becomes PI*90/180, about 1.5708.
	 */
	private static double Radian(double x)
	{
		return (Math.PI * x / 180);
	}
	
	/**
	 * Converts radians to degrees, e.g. PI becomes 180.
	 */
	private static double Degree(double x)
	{
		
		return (180 * x / Math.PI);
	}

	/**
	 * Static, so the last error mapped is shared by all instances.
	 */
	private static DJIMainControllerTypeDef.DJIMCUErrorType mDjiMcuError;
	/**
	 * Created by the constructor and set to null by destroy. While it is null, the state update
	 * skips its callback.
	 */
	private static DJIMainControllerSystemState mDjiMcuSystemState;
	private static DJIMcuErrorCallBack mMcuErrorCallBack;
	private static DJIMcuUpdateStateCallBack mMcuUpdateStateCallBack;
	public static final String TAG = "DJIPhantomMainController"; 
	
	/**
	 * Non-null only while polling runs. startUpdateTimer uses it to refuse a second timer.
	 */
	private Timer mTimer;
    
	/**
	 * Runs on the Timer thread, so the callback is invoked off the UI thread. The same state
	 * object is filled again on every tick and passed to the callback, so a callback that keeps
	 * the reference will see later values.
	 */
	private void updateMcuSystemState()
	{
		if (checkLevel1IsValid()&&mMcuUpdateStateCallBack != null && mDjiMcuSystemState != null)
		{
		    // -1 means no craft info is available yet
		    if(VisionCmd.getCraft_info(1)==-1)
	        {
	            return;
	        }
		    
		    // The slot numbers do not follow the field order; each field reads its own fixed slot
		    // index.
		    mDjiMcuSystemState.satelliteCount = VisionCmd.getCraft_info(2);
		    mDjiMcuSystemState.homeLocationLatitude = VisionCmd.getCraft_info(8);
		    mDjiMcuSystemState.homeLocationLongitude = VisionCmd.getCraft_info(9);
		    mDjiMcuSystemState.phantomLocationLatitude = VisionCmd.getCraft_info(10);
		    mDjiMcuSystemState.phantomLocationLongitude = VisionCmd.getCraft_info(11);
		    mDjiMcuSystemState.velocityX = VisionCmd.getCraft_info(22);
		    mDjiMcuSystemState.velocityY = VisionCmd.getCraft_info(23);
		    mDjiMcuSystemState.velocityZ = VisionCmd.getCraft_info(24);
		    mDjiMcuSystemState.speed = VisionCmd.getCraft_info(7);
		    mDjiMcuSystemState.altitude = VisionCmd.getCraft_info(6);
		    mDjiMcuSystemState.pitch = VisionCmd.getCraft_info(3);
		    mDjiMcuSystemState.roll = VisionCmd.getCraft_info(4);
		    mDjiMcuSystemState.yaw = VisionCmd.getCraft_info(5);
		    mDjiMcuSystemState.remainPower = VisionCmd.getCraft_info(25);
		    // Remaining fly time and all no-fly fields are always reported as 0, not read from the
		    // craft.
		    mDjiMcuSystemState.remainFlyTime = 0;
		    mDjiMcuSystemState.powerLevel = VisionCmd.getCraft_info(1);
		    // Any nonzero value in slot 14 counts as flying.
		    mDjiMcuSystemState.isFlying = (VisionCmd.getCraft_info(14) == 0) ? false:true;
		    mDjiMcuSystemState.noFlyStatus = 0;
		    mDjiMcuSystemState.noFlyZoneCenterLatitude = 0;
		    mDjiMcuSystemState.noFlyZoneCenterLongitude = 0;
		    mDjiMcuSystemState.noFlyZoneRadius = 0;
		    mMcuUpdateStateCallBack.onResult(mDjiMcuSystemState);
		    
		    
		}
	}
	
	/**
	 * Reads the error code from slot 16. Like slot 1 above, -1 there means nothing is available
	 * yet, and the callback is skipped.
	 */
	private void updateMcuErrorState()
	{
		if (checkLevel1IsValid()&&mMcuErrorCallBack != null)
		{
		    int err_code;
		    if(VisionCmd.getCraft_info(16)==-1)
	        {
		        return;
	        }
		    else
		    {
		        // The cast drops any fractional part, e.g. -3.0 becomes -3.
		        err_code = (int) VisionCmd.getCraft_info(16);
		    }
		    
		    // Codes -2, -3, -8, -9 and -10 all collapse to MCU_CONFIG_ERROR. Any code not listed,
		    // such as -4 or a positive value, becomes MCU_UNKOWN_ERROR.
		    switch(err_code)
		    {
		    case 0:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_NO_ERROR;
		        break;
		    case -2:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_CONFIG_ERROR;
		        break;
		    case -3:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_CONFIG_ERROR;
		        break;
                
		    case -8:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_CONFIG_ERROR;
		        
		        break;
		        
		    case -9:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_CONFIG_ERROR;
		        
		        break;
		        
		    case -10:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_CONFIG_ERROR;
		        
		        break;
		        
		    case -7:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_IMU_ERROR;
		        
		        break;
		        
		    case -5:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_SERIALNUM_ERROR;
		        
		        break;
		        
		    case -11:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_X1_ERROR;
		        
		        break;
		    case -12:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_X2_ERROR;
		        
		        break;
		    case -14:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_PMU_ERROR;
		        
		        break;
		    case -15:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_TRANSMITTER_ERROR;
		        
		        break;
		    case -16:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_COMPASS_ERROR;

		        break;
		        
		    case -31:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_INVALID_BATTERY_ERROR;                

		        break;
		        
		    case -25:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_SENSOR_ERROR;                

		        break;
		    case -26:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_IMU_CALIBRATION_ERROR;                

		        break;
		    case -27:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_COMPASS_CALIBRATION_ERROR;                

		        break;
		    case -29:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_TRANSMITTER_CALIBRATION_ERROR;                

		        break;
		    case -32:
		        mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_INVALID_BATTERY_COMMUNICATION_ERROR;                

		        break;
		        default:
		        	mDjiMcuError = DJIMainControllerTypeDef.DJIMCUErrorType.MCU_UNKOWN_ERROR;		    
		    }
		    // Fires on every tick that has a code, including code 0, so listeners receive
		    // MCU_NO_ERROR repeatedly while all is well.
		    mMcuErrorCallBack.onError(mDjiMcuError);	
		}

	}

	/**
	 * An inner (non-static) class so it can call this instance's update methods. State is
	 * refreshed before the error on each tick, and only while the camera connection reports OK.
	 */
	class PhantomMCTimeTask extends TimerTask
	{
		@Override
		public void run()
		{
			if(checkLevel1IsValid()&&VisionCmd.getCameraConnectionIsOk())
			{
				updateMcuSystemState();
				updateMcuErrorState();	
			}
		}
		   
	}
	
	/**
	 * Returns false if the level check fails or a timer already runs; the interval is not changed
	 * in that case.
	 */
	@Override
	public boolean startUpdateTimer(int intervel)
	{
		boolean started = false;
		
		if (checkLevel1IsValid())
		{
			if(mTimer ==null)
			{
	            // interval is at least one second
	            if(intervel<1000)
	                intervel = 1000;
			
				mTimer = new Timer();
				PhantomMCTimeTask mWorkTask = new PhantomMCTimeTask();
				// A delay of 0 makes the first update run at once; later runs are spaced by the
				// interval after each one.
				mTimer.schedule(mWorkTask, 0, intervel);
				started = true;
			}	
		}
		return started;
	}
	
	/**
	 * Returns true only if a running timer was actually stopped.
	 */
	@Override
	public boolean stopUpdateTimer()
	{
		boolean stopped = false;
		
		if (checkLevel1IsValid())
		{
			if(mTimer != null)
			{
	            if (mTimer != null)
	            {
	                // cancel stops future ticks and purge removes the cancelled task. Nulling the
	                // field lets startUpdateTimer create a new timer later.
	                mTimer.cancel();
	                mTimer.purge();
	                mTimer = null;
	            }
	            stopped = true;
			}
		}
		
		return stopped;
	}

	/**
	 * Because the state field is static, constructing another instance replaces the state object
	 * used by every instance.
	 */
	public DJIPhantomMainController()
	{
		mDjiMcuSystemState = new DJIMainControllerSystemState();
	}
	
	
	/**
	 * Not gated by level. Nulling the shared state silences state callbacks for all instances
	 * until a new one is constructed. The static callbacks remain registered.
	 */
	@Override
	public void destroy()
	{

		if(mTimer != null){
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		mDjiMcuSystemState = null;
	}

	@Override
	public DJIMcuErrorCallBack getMcuErrorCallBack()
	{
		// Below level 1 this reports no callback even if one was set earlier.
		if (!checkLevel1IsValid())
		{
			return null;
		}
		return mMcuErrorCallBack;
	}

	@Override
	public void setMcuErrorCallBack(DJIMcuErrorCallBack mCallBack)
	{
		// Below level 1 the new callback is ignored. Passing null removes error reporting.
		if (checkLevel1IsValid())
		{
			mMcuErrorCallBack = mCallBack;
		}
		else
		{
			return;
		}
		return;
	}
	
	@Override
	public DJIMcuUpdateStateCallBack getMcuUpdateStateCallBack()
	{
		if (!checkLevel1IsValid())
		{
			return null;
		}

		return mMcuUpdateStateCallBack;
	}

	@Override
	public void setMcuUpdateStateCallBack(DJIMcuUpdateStateCallBack mCallBack)
	{
		// Same rule as the error setter: passing null stops state reports, and the call is ignored
		// below level 1.
		if (checkLevel1IsValid())
		{
			mMcuUpdateStateCallBack = mCallBack;
		}
		return;
	}
	
	public String getMcuVersion()
	{
		// Returns an empty string below level 1 instead of querying the controller.
		if (!checkLevel1IsValid())
		{
			return "";
		}
		return VisionCmd.getControllerVer();
	}	
	
	/**
	 * Below level 1 the callback is never invoked. A missing connection or null zone reports false
	 * synchronously on the caller's thread. Otherwise the result arrives on the UI thread through
	 * onPostExecute.
	 */
	@Override
	public void setNoFlyZone(final DJIPhantomNoFlyZone zone, final DJIExecuteBooleanResultCallback mCallBack)
	{
		if (checkLevel1IsValid())
		{
			if (!VisionCmd.getCameraConnectionIsOk()||zone == null)
			{
		        mCallBack.onResult(false);
			}
			else
			{
				new AsyncTask<Void, Void, Boolean>()
				{
					@Override
					protected void onPreExecute()
					{

					}

					@Override
					protected Boolean doInBackground(Void... params)
					{

						VisionCmd.ForbidArea mForbidArea = new VisionCmd.ForbidArea();
						// The command takes radians, so the zone's degrees are converted, e.g.
						// 22.5 becomes about 0.3927. Only the centre coordinates are copied.
						mForbidArea.longitude = Radian(zone.zoneCenterLongitude);
						mForbidArea.latitude = Radian(zone.zoneCenterLatitude);
                        
						return VisionCmd.setForbidArea(mForbidArea);
					}

					@Override
					protected void onPostExecute(Boolean result)
					{
						super.onPostExecute(result);
						mCallBack.onResult(result);
					}
				}.execute();
			}
		}
		return;
	}

	/**
	 * Same gating and threading as setNoFlyZone. The limit values are copied without unit
	 * conversion.
	 */
	@Override
	public void setFlyLimitParameter(final DJIPhantomFlyLimitParameter para, final DJIExecuteBooleanResultCallback mCallBack)
	{
		if (checkLevel1IsValid())
		{
			if (!VisionCmd.getCameraConnectionIsOk()||para == null)
			{
				mCallBack.onResult(false);
			}
			else
			{
				new AsyncTask<Void, Void, Boolean>()
				{
					@Override
					protected void onPreExecute()
					{

					}

					@Override
					protected Boolean doInBackground(Void... params)
					{
						VisionCmd.ForbidFly mForbidFly = new VisionCmd.ForbidFly();
						mForbidFly.isForbid = para.isLimited;
						mForbidFly.height = para.heightLimit;
						mForbidFly.distance = para.distanceLimit;
						return VisionCmd.setForbidFly(mForbidFly);
					}

					@Override
					protected void onPostExecute(Boolean result)
					{
						super.onPostExecute(result);
						mCallBack.onResult(result);
					}
				}.execute();
			}
		}
		return;
	}

	/**
	 * Below level 1 the callback is never invoked. Otherwise it reports false when disconnected,
	 * or the command's result on the UI thread.
	 */
	@Override
	public void setGohomeCmd(final boolean goHome, final DJIExecuteBooleanResultCallback mCallBack)
	{
		if (checkLevel1IsValid())
		{
			if(!VisionCmd.getCameraConnectionIsOk())
			{
				mCallBack.onResult(false);
			}
			else
			{
				new AsyncTask<Void, Void, Boolean>()
				{
					@Override
					protected void onPreExecute()
					{

					}

					@Override
					protected Boolean doInBackground(Void... params)
					{
						return VisionCmd.setGohomeCmd(goHome);
					}

					@Override
					protected void onPostExecute(Boolean result)
					{
						super.onPostExecute(result);
						mCallBack.onResult(result);
					}
				}.execute();
			}
		}
	}
    
    /**
     * Reports false when disconnected as well as when the flag is off, so a false result does not
     * tell these cases apart.
     */
    @Override
    public void getSmartBatteryGohomeFlag(final DJIExecuteBooleanResultCallback mCallBack)
    {
        if(checkLevel1IsValid())
        {
            if(!VisionCmd.getCameraConnectionIsOk())
            {
                mCallBack.onResult(false);
            }
            else
            {
                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected void onPreExecute()
                    {
                        
                    }

                    @Override
                    protected Boolean doInBackground(Void... params)
                    {
                        boolean result = false;
                        int value= VisionCmd.get_smart_battery_gohome_flag();
                        // Any positive value means set; 0 or negative means not set.
                        if(value>0)
                        {
                            result = true;
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        super.onPostExecute(result);
                        mCallBack.onResult(result);
                    }
                }.execute();
            }
        }
        
    }
    
    /**
     * Same pattern as setGohomeCmd: false when disconnected, else the command's result.
     */
    @Override
    public void SetSmartBatteryGohomeFlag(final boolean flag, final DJIExecuteBooleanResultCallback mCallBack)
    {
        if(checkLevel1IsValid())
        {
            if(!VisionCmd.getCameraConnectionIsOk())
            {
                mCallBack.onResult(false);
            }
            else
            {
                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected void onPreExecute()
                    {
                        
                    }

                    @Override
                    protected Boolean doInBackground(Void... params)
                    {
                        return VisionCmd.set_smart_battery_gohome_flag(flag);
                    }

                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        super.onPostExecute(result);
                        mCallBack.onResult(result);
                    }
                }.execute();
            }
        }
    }
    
    /**
     * Only reports whether starting calibration succeeded; it does not wait for the calibration
     * itself to finish.
     */
    @Override
    public void setStartCompassCalibration(final DJIExecuteBooleanResultCallback mCallBack)
    {
        if(checkLevel1IsValid())
        {
            if(!VisionCmd.getCameraConnectionIsOk())
            {
                mCallBack.onResult(false);
            }
            else
            {
                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected void onPreExecute()
                    {
                        
                    }

                    @Override
                    protected Boolean doInBackground(Void... params)
                    {
                        return VisionCmd.set_start_compass_calibration();
                    }

                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        super.onPostExecute(result);
                        mCallBack.onResult(result);
                    }
                }.execute();
            }
        }
    }

	/**
	 * Reports a DJIError rather than a boolean. The connection is checked first (code -5), then
	 * the range (code -1), before anything is sent.
	 */
	@Override
	public void setAircraftHomeGpsLocation(final double latitude, final double longitude, final DJIExecuteResultCallback mCallBack)
	{
		if (checkLevel1IsValid())
		{
            if(!VisionCmd.getCameraConnectionIsOk())
            {
                DJIError mErr = new DJIError();
                mErr.errorCode = -5;
                mErr.errorDescription = DJIError.getErrorDescriptionByErrcode(mErr.errorCode);
                mCallBack.onResult(mErr);
                
            }
			else
			{
                // Bounds are inclusive, e.g. latitude 90 passes and 90.1 fails. Unlike
                // setNoFlyZone, degrees are sent without conversion to radians.
                if(!(latitude>=-90&&latitude<=90&&longitude>=-180&&longitude<=180))
                {
                    DJIError mErr = new DJIError();
                    mErr.errorCode = -1;
                    mErr.errorDescription = DJIError.getErrorDescriptionByErrcode(mErr.errorCode);
                    mCallBack.onResult(mErr);
                }
                else
                {
    				new AsyncTask<Void, Void, Integer>()
    				{
    					@Override
    					protected void onPreExecute()
    					{
    
    					}
    
    					@Override
    					protected Integer doInBackground(Void... params)
    					{
                            return VisionCmd.setAircraftHomeGps(latitude, longitude);
    					}
    
    					@Override
    					protected void onPostExecute(Integer result)
    					{
    						super.onPostExecute(result);
    						DJIError mErr = new DJIError();
    						// The native integer result becomes the error code directly, and its
    						// description is looked up from that code.
    						mErr.errorCode = result;
                            mErr.errorDescription = DJIError.getErrorDescriptionByErrcode(mErr.errorCode);
    						mCallBack.onResult(mErr);
    					}
    				}.execute();
                }
				
			}
		}
		return;
	}

	@Override
	public void setGohomeAltitude(final float altitude, final DJIExecuteBooleanResultCallback mCallBack)
	{
		if (checkLevel1IsValid())
		{
            // Accepts 20 to 500 inclusive, e.g. 19.9 or 500.5 reports false without sending
            // anything.
            if(!VisionCmd.getCameraConnectionIsOk()||altitude<20||altitude>500)
            {
                mCallBack.onResult(false);
            }
			else
			{
				new AsyncTask<Void, Void, Boolean>()
				{
					@Override
					protected void onPreExecute()
					{

					}

					@Override
					protected Boolean doInBackground(Void... params)
					{
						return VisionCmd.set_gohome_attitude(altitude);
					}

					@Override
					protected void onPostExecute(Boolean result)
					{
						super.onPostExecute(result);
						mCallBack.onResult(result);
					}
				}.execute();

			}
		}
		return;
	}

	@Override
	public void getGohomeAltitude(final DJIExecuteFloatResultCallback mCallBack)
	{
		if (checkLevel1IsValid())
		{
			if(!VisionCmd.getCameraConnectionIsOk())
			{
				// -1 stands for "unavailable" when disconnected. Below level 1 the callback is not
				// invoked at all.
				mCallBack.onResult(-1);
			}
			else
			{
				new AsyncTask<Void, Void, Float>()
				{
					@Override
					protected void onPreExecute()
					{

					}

					@Override
					protected Float doInBackground(Void... params)
					{
						return VisionCmd.get_gohome_attitude();
					}

					@Override
					protected void onPostExecute(Float result)
					{
						super.onPostExecute(result);
						mCallBack.onResult(result);
					}
				}.execute();
			}

		}
		return;
	}	

}
