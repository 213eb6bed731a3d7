/*
 * Base for the host's result listener: each method receives the Bundle from one status query and
 * by default only logs it, so a subclass overrides the ones it needs.
 */
package com.alvelia.sdk;

import android.os.Bundle;

import com.alvelia.sdk.utils.MakeLog;

public abstract class AlveliaSDKCallback {
	private static String TAG = AlveliaSDKCallback.class.getName();
	public void checkAlveliaStatusResult(Bundle bundle)
	{
		MakeLog.i(TAG, "call checkAlveliaStatusResult with bundle:"+bundle.toString());
	}
	
	public void checkSvipStatusResult(Bundle bundle)
	{
		MakeLog.i(TAG, "call checkSvipStatusResult with bundle:"+bundle.toString());
	}
	
	public void checkMessageAmountResult(Bundle bundle)
	{
		MakeLog.i(TAG, "call checkMessageAmountResult with bundle:"+bundle.toString());
	}
}
