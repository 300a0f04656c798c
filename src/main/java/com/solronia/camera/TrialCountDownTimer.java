/*
 * Ten-second countdown with one-second ticks, bound to the holder's activity. Each tick updates
 * the trial dialog's message with the seconds left. The finish clears trialRunning, dismisses the
 * dialog and, for a camera activity, reruns configuration handling with null. If the activity is
 * destroyed, a tick or the finish ends it and exits the process.
 */
package com.solronia.camera;

import android.os.CountDownTimer;
import android.util.Log;

import com.solronia.snap.cn.R;

@SuppressWarnings("synthetic-access")
final class TrialCountDownTimer extends CountDownTimer {
	final ActivityHolder holder;

	TrialCountDownTimer(final ActivityHolder holder) {
		super(10000L, 1000);
		this.holder = holder;
	}

	@Override
	public void onFinish() {
		Log.i("ActivityBase", "onFinish");
		if (holder.activity.destroyed) {
			holder.activity.finish();
			System.exit(0);
		}

		holder.activity.trialRunning = false;
		if (holder.activity.trialDialog != null) {
			holder.activity.trialDialog.dismiss();
		}
		if (holder.activity instanceof CameraActivity) {
			((CameraActivity) holder.activity).onConfigurationChanged(null);
		}
	}

	@Override
	public void onTick(final long millisUntilFinished) {
		Log.i("ActivityBase", "onTick" + millisUntilFinished);
		if (holder.activity.destroyed) {
			holder.activity.finish();
			System.exit(0);
		}
		if (holder.activity.trialDialog != null) {
			// The seconds shown are millisUntilFinished / 1000 truncated, so 9400 ms shows 9.
			holder.activity.trialDialog
					.setMessage(holder.activity.getResources().getString(
							R.string.trial_dialog_body)
							+ "\n\n"
							+ holder.activity.getResources().getString(R.string.please_wait)
							+ ":" + millisUntilFinished / 1000);
		}
	}
}
