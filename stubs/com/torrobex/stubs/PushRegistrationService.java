package com.torrobex.stubs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

/**
 * Stand-in for the push service's registration (the platform's
 * com.google.android.c2dm.intent.REGISTER), which can't be had here. It is not the real push
 * service: it answers a registration request with a REGISTRATION broadcast to the asking app,
 * carrying a new registration id for the sender, or the error INVALID_SENDER when the request
 * names none.
 */
public class PushRegistrationService extends Service {

	@Override
	public int onStartCommand(Intent request, int flags, int startId) {
		PendingIntent app = request.getParcelableExtra("app");
		String sender = request.getStringExtra("sender");
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		if (app != null) {
			answer.setPackage(app.getCreatorPackage());
		}
		if (sender == null || sender.isEmpty()) {
			answer.putExtra("error", "INVALID_SENDER");
		} else {
			answer.putExtra("registration_id", sender + ":" + UUID.randomUUID());
		}
		sendBroadcast(answer);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
