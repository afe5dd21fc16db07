/*
 * Bridges IronSource rewarded videos to native game code. Static methods run SDK calls on the UI
 * thread. A listener instance turns SDK events into ordinals of the enum below and posts them to
 * the GL thread through ironSourceCallback. A reward is not reported when it arrives; it is held
 * until the video closes and then reported as CLOSE_AND_GET_AWARD.
 */
package com.sylelor;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class GSIronSource implements RewardedVideoListener {
	/**
	 * Native code receives these ordinals, from NONE as 0 to CLOSE_AND_GET_AWARD as 6. Reordering
	 * the constants changes what native code receives.
	 */
	enum GSIronSourceEnum {
        NONE,
        AD_NOT_AVAILABLE,   // 無影片
        AD_IS_AVAILABLE,    // 有影片
        FAILED_TO_START_AD, // 顯示失敗
        START_AD,           // 顯示
        CLOSE,              // 關閉
        CLOSE_AND_GET_AWARD // 顯示完成
    }
	
	private Placement mPlacement = null;
	
	/**
	 * The listener is registered before init so no early availability event is missed.
	 */
	public static void init( final String apiKeyStr ){
		final Activity activity = GSGameInstance.getSharedInstance().getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Current Interface set RewardedVideoListener
				IronSource.setRewardedVideoListener(new GSIronSource());
				IronSource.init(activity, apiKeyStr, IronSource.AD_UNIT.REWARDED_VIDEO);
				IronSource.shouldTrackNetworkState(activity,true);
			}
		});
	}
	
	public static void showRewardedVideo(){
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    IronSource.showRewardedVideo();
			}
		});
	}
	
	/**
	 * Blocks until the UI thread answers. If called on the UI thread, runOnUiThread runs the task
	 * at once. Any exception or interruption returns false.
	 */
	public static boolean getHaveRewardedVideo(){
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		// 在UI執行緒查詢是否有廣告, 並等待結果
		FutureTask<Boolean> availabilityTask=new FutureTask<Boolean>(
			    new Callable<Boolean>() {
			      public Boolean call() throws Exception {
			          return IronSource.isRewardedVideoAvailable();
			      }
			});    
		activity.runOnUiThread(availabilityTask);
		try {
			return availabilityTask.get();
		} catch(Exception exception){}
		return false;
	}
	
	public static void onResume( Activity activity ){
		IronSource.onResume(activity);
	}
	
	public static void onPause( Activity activity ){
		IronSource.onPause(activity);
	}

	@Override
	public void onRewardedVideoAvailabilityChanged(boolean bAvailable) {
		if(bAvailable){
			// -1 is passed when there is no error code.
			callbackToC(GSIronSourceEnum.AD_IS_AVAILABLE, -1);
		}else{
			callbackToC(GSIronSourceEnum.AD_NOT_AVAILABLE, -1);
		}
	}
	
	@Override
	public void onRewardedVideoAdOpened() {
	}

	
	/*! @BRIEF 當影片顯示失敗的時候會call這個backcall */
	@Override
	public void onRewardedVideoAdShowFailed(IronSourceError error) {
		callbackToC(GSIronSourceEnum.FAILED_TO_START_AD, error.getErrorCode());
	}
	
	
	/*! @BRIEF 當影片開始顯示的時候會call這個backcall */
	@Override
	public void onRewardedVideoAdStarted() {
		callbackToC(GSIronSourceEnum.START_AD, -1);				
	}

	/*! @BRIEF 當影片結束的時候, 會call這個backcall */
	@Override
	public void onRewardedVideoAdEnded() {}

	
	/*! @BRIEF 如果點到影片会call這個backcall */
	@Override
	public void onRewardedVideoAdClicked(Placement placement) {
	}

	
	/*! @BRIEF 當影片關閉的時候, 會call這個backcall  <-- 所以如果影片關閉之後要做事, 要寫在這邊, 不是寫在返回獎金的地方*/
	@Override
	public void onRewardedVideoAdClosed() {
		// A reward counts only if onRewardedVideoAdRewarded ran before this close. Clearing
		// mPlacement makes the next close without a reward report plain CLOSE.
		if(mPlacement != null){
			callbackToC(GSIronSourceEnum.CLOSE_AND_GET_AWARD, -1);
			mPlacement = null;
		}else{
			callbackToC(GSIronSourceEnum.CLOSE, -1);				
		}
	}

	
	/*! @BRIEF 當影片結束之後, 我們不該發獎金, 不先把獎金記起來, 等到影片結束. 
	@PARAM SP , SP是iron source的一種模型代號, 並不是award業的意思.*/
	@Override
	public void onRewardedVideoAdRewarded(Placement SP) {
		mPlacement = SP;
	}
	
	/**
	 * Native code is always called on the game's GL thread, never on the SDK's calling thread.
	 */
	private void callbackToC(final GSIronSourceEnum type, final int errorCode){
		GSGameInstance.getSharedInstance().runOnGLThread(new Runnable(){
	        public void run(){
	        	ironSourceCallback(type.ordinal(), errorCode);
	        }
		});
	}
	
	private static native void ironSourceCallback(int type, int errorCode);
}
