/*
 * Runs XMPP chat commands on a dedicated background thread inside an Android service that clients
 * reach through XMPPBinder.getService. onCreate starts the HandlerThread, connection posts work to
 * it through executeCommand, and onDestroy disconnects the shared XTChatConnectionManager
 * connection and stops the thread, so commands only work between onCreate and onDestroy.
 */
package com.nordabex.velvetor.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.ui.MainActivity;

public class XMPPService extends Service {
	public static final String TAG = "XMPPService";

	/**
	 * Set in onCreate and cleared in onDestroy, so posting after onDestroy would hit a null
	 * handler.
	 */
	private Handler mHandler;
	private final Object lock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();

		// background thread so that commands run off the main UI thread

		HandlerThread handlerThread = new HandlerThread("__XMPPService_ht");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new XMPPBinder();
	}

	/**
	 * Tasks run one at a time, in posting order, on the handler thread; a null runnable is
	 * dropped.
	 */
	private void executeCommand(Runnable runnable) {
		if (runnable != null) {
			mHandler.post(runnable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// close XMPP connection
		if (XTChatConnectionManager.getInstance().getConnection() != null && XTChatConnectionManager.getInstance().getConnection().isConnected())
			XTChatConnectionManager.getInstance().getConnection().disconnect();

		// Pending tasks are dropped before the looper quits, so a queued connection attempt never
		// runs after teardown.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.getLooper().quit();
		mHandler = null;
	}

	public class XMPPBinder extends Binder {
		public final XMPPService getService() {
			return XMPPService.this;
		}
	}

	public void connection(final MainActivity activity, final String idUser, final String password, final String username, final XTChatVCard XTChatVcard) {
		executeCommand(() -> {
			synchronized (lock) {
				try {
					XTChatConnectionManager.getInstance().init(activity.getApplicationContext(), idUser, password, username, XTChatVcard);
				} catch (Exception e) {
					e.printStackTrace();
					activity.showChatConnectionAlert();
				}
			}
		});
	}
}
