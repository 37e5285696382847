/*
 * onBind returns null, so clients can only start this service, never bind to it.
 */
package com.ixrerel.picsayfree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while TaskManager has tasks, so that the process is kept while it works in the background.
 */
public class ProcessingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
