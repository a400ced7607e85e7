/*
 * Manages call records and call signaling. Call rows are stored through CallDao, and inserts and
 * updates post CallCreatedEvent or CallUpdatedEvent. Outgoing calls start CallService and
 * CallActivity. Incoming vcxep messages go through processVCXepMessage to processWithType, which,
 * depending on the message type, records a missed call, creates a call and replies granted or
 * forbidden, starts CallService, forwards the message to the running service, or buffers it in
 * mData. Attached listeners get a snapshot of the active call every second from a self-reposting
 * Handler runnable. allManagersCreated must run before any other method, because until then
 * mCallDao and every manager field are null.
 */
package com.brivirio.messenger.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.CallStatus;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.dao.CallDao;
import com.brivirio.messenger.core.CallPair;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.builder.CallBuilder;
import com.brivirio.messenger.core.event.call.CallCreatedEvent;
import com.brivirio.messenger.core.event.call.CallUpdatedEvent;
import com.brivirio.messenger.core.extension.VCXepExtension;
import com.brivirio.messenger.core.manager.notification.NotificationManager;
import com.brivirio.messenger.core.manager.security.EncryptionException;
import com.brivirio.messenger.core.manager.security.EncryptionNoDestinationException;
import com.brivirio.messenger.core.smack.SmackAckNotReceivedException;
import com.brivirio.messenger.module.call.CallEnum;
import com.brivirio.messenger.module.call.CallService;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.XmppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bradarex.apprtc.CallActivity;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class CallManager extends BaseManager {

	/**
	 * update calls showCallView on each listener once per tick. When there is no service or no
	 * active call it passes false, 0, null and false; otherwise visible is true, and isActive is
	 * true only when the listener was attached for the call's contact.
	 */
	public interface CallActivityListener {

		void showCallView(boolean visible, long callStartTime, Contact contact, boolean isActive);
	}

	/**
	 * 30000 ms. A request or call message dated t is treated as expired when processed after t +
	 * 30000, for example at t + 31000, and is then stored as a missed call.
	 */
	private static final long REQUEST_TTL = TimeUnit.SECONDS.toMillis(30);

	private BubbleManager mBubbleManager;
	private ActivityManager mActivityManager;
	private MessageManager mMessageManager;
	private NotificationManager mNotificationManager;
	private ContactsManager mContactsManager;
	private CallDao mCallDao;
	private com.brivirio.messenger.core.manager.security.SecurityManager mSecurityManager;

	/**
	 * mCallActivityListeners and mCallListenerMap are changed together in attach and detach.
	 * Attaching the same listener twice adds it twice to the list but keeps one map entry, and a
	 * detach then removes only one list occurrence.
	 */
	private List<CallActivityListener> mCallActivityListeners = new ArrayList<>();
	private Map<CallActivityListener, Contact> mCallListenerMap = new HashMap<>();
	/**
	 * Keyed by call id, this holds the (type, decrypted value) pairs that arrive while no
	 * CallService instance exists. It is only filled here and handed out through getData.
	 */
	private Map<String, List<Pair<CallEnum, String>>> mData = new HashMap<>();

	public static final String ARG_CALL_ID = "arg_call_id";

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
	 * update runs there. The runnable reposts itself every 1000 ms until stopRunnable removes it.
	 */
	private android.os.Handler mHandler = new android.os.Handler();
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			update();
			mHandler.postDelayed(this, 1000L);
		}
	};

	public CallManager(CoreService coreService) {
		super(coreService);
	}

	@Override
	public void allManagersCreated() {
		mCallDao = mCoreService.getDaoSession().getCallDao();

		mMessageManager = mCoreService.getMessageManager();
		mContactsManager = mCoreService.getContactsManager();
		mActivityManager = mCoreService.getActivityManager();
		mNotificationManager = mCoreService.getNotificationManager();
		mSecurityManager = mCoreService.getSecurityManager();
		mBubbleManager = mCoreService.getBubbleManager();
	}

	//region Operations onto the database that provide automatic event sending
	public synchronized void insertCall(Call call) {
		// The event is posted only after the insert, so subscribers can read the stored row.
		mCallDao.insert(call);
		mEventBus.post(new CallCreatedEvent(call));
	}

	public synchronized Call getCallById(String id) {
		// Returns the first row with a matching call id, or null when there is none.
		List<Call> calls = mCallDao.queryBuilder().where(CallDao.Properties.CallId.eq(id)).list();

		if (calls.isEmpty()) {
			return null;
		} else {
			return calls.get(0);
		}
	}

	public synchronized List<Call> getCalls() {
		return mCallDao.queryBuilder().list();
	}

	public synchronized void removeCall(Call call) {
		mCallDao.delete(call);
	}

	/**
	 * Deletes the main call and then each duplicate. Unlike insertCall, no event is posted.
	 */
	public synchronized void removeCallPair(CallPair callPair) {
		removeCall(callPair.getCall());

		for (Call duplicate : callPair.getDuplicates()) {
			removeCall(duplicate);
		}
	}

	public synchronized void removeCallPairs(List<CallPair> callPairs) {
		for (CallPair callPair : callPairs) {
			removeCallPair(callPair);
		}
	}
	//endregion

	public Map<String, List<Pair<CallEnum, String>>> getData() {
		return mData;
	}

	/**
	 * With no listeners it returns without asking CallService. This matters because polling only
	 * stops when the list empties, and a tick may still be queued.
	 */
	private void update() {
		if (mCallActivityListeners.isEmpty()) {
			return;
		}

		CallService callService = CallService.getInstance();

		if (callService == null) {
			for (CallActivityListener listener : mCallActivityListeners) {
				listener.showCallView(false, 0, null, false);
			}
			return;
		}

		Call call = callService.getActiveCall();
		if (call == null) {
			for (CallActivityListener listener : mCallActivityListeners) {
				listener.showCallView(false, 0, null, false);
			}
			return;
		}
		long recordTime = 0;
		Date startDate = callService.getCallStartDate();
		if (startDate != null) {
			// Elapsed milliseconds since the service's start date, or 0 when no start date is set.
			// For example, a start 65000 ms ago gives 65000.
			recordTime = new Date().getTime() - startDate.getTime();
		}

		for (CallActivityListener listener : mCallActivityListeners) {
			Contact listenerContact = mCallListenerMap.get(listener);

			// A listener attached for the caller gets its own contact and isActive true. Every
			// other listener is still shown the call, but with the call's contact and isActive
			// false.
			if (listenerContact != null && listenerContact.getId().equals(call.getContact().getId())) {
				listener.showCallView(true, recordTime, listenerContact, true);
			} else {
				listener.showCallView(true, recordTime, call.getContact(), false);
			}
		}
	}

	/**
	 * True only when there is an attached listener, a live service, an active call, and this
	 * listener's registered contact has the same id as the call's contact.
	 */
	public boolean hasCallFor(CallActivityListener listener) {
		if (mCallActivityListeners.isEmpty()) {
			return false;
		}

		CallService callService = CallService.getInstance();

		if (callService == null) {
			return false;
		}

		Call call = callService.getActiveCall();

		if (call == null) {
			return false;
		}

		Contact c = mCallListenerMap.get(listener);

		if (c != null && c.getId().equals(call.getContact().getId())) {
			return true;
		} else {
			return false;
		}
	}

	public void attachActiveCallListener(CallActivityListener activeCallActivityListener, Contact forWhichContact) {
		logger.debug("attachActiveCallListener {}", activeCallActivityListener);

		// A null contact is allowed here; update and hasCallFor then treat the listener as not
		// belonging to the call.
		mCallListenerMap.put(activeCallActivityListener, forWhichContact);
		mCallActivityListeners.add(activeCallActivityListener);

		// Polling starts on every attach. startRunnable clears pending posts first, so repeated
		// attaches keep a single chain of ticks.
		startRunnable();
	}

	public void detachActiveCallListener(CallActivityListener activeCallActivityListener) {
		logger.debug("detachActiveCallListener {}", activeCallActivityListener);

		mCallActivityListeners.remove(activeCallActivityListener);
		mCallListenerMap.remove(activeCallActivityListener);

		// Polling continues as long as any listener remains attached.
		if (mCallActivityListeners.isEmpty()) {
			stopRunnable();
		}
	}

	private void startRunnable() {
		// Because mRunnable reposts itself, removing pending posts before posting keeps at most
		// one tick scheduled.
		stopRunnable();
		mHandler.post(mRunnable);
	}

	private void stopRunnable() {
		mHandler.removeCallbacks(mRunnable);
	}

	public void startCallActivityFor(Context context, Contact contact) {
		if (!CallActivity.hasPermission(context)) {
			//request mandatory permissions needed for video call
			ActivityCompat.requestPermissions((Activity) context, CallActivity.MANDATORY_PERMISSIONS, 255);
			return;
		}

		CallService callService = CallService.getInstance();
		Call activeCall = callService != null ? callService.getActiveCall() : null;

		if (activeCall != null) {
			// With a call already active, only the same contact reopens the call screen; any other
			// contact just gets a toast.
			if (contact.getId().equals(activeCall.getContact().getId())) {
				callService.startCallActivity(context, activeCall);
			} else {
				Toast.makeText(context, "You have call with another user", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (!mXmppClient.isConnected()) {
				CommonUtil.showNeedInternet(context);
				return;
			}

			// An outgoing call gets a fresh random id and initiator true. It is stored before
			// CallService is started, so the service can look it up by ARG_CALL_ID.
			Call call = new CallBuilder().initDefaults()
										 .withContact(contact)
										 .withRandomUUID()
										 .withInitiator(true)
										 .withStartDate(new Date())
										 .build();

			insertCall(call);

			Intent serviceIntent = new Intent(context, CallService.class);
			serviceIntent.putExtra("arg_key_incoming", false);
			serviceIntent.putExtra(ARG_CALL_ID, call.getCallId());

			// From API 26 the service is started as a foreground service; older versions use
			// startService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(serviceIntent);
			} else {
				context.startService(serviceIntent);
			}

			Intent callActivityIntent = CallService.prepareCallActivity(getContext(), call);
			context.startActivity(callActivityIntent);
		}
	}

	/**
	 * Runs synchronously on the caller's thread and lets every send or encryption exception
	 * propagate. The contact's main single bubble is created if it doesn't exist.
	 */
	public void sendEncryptedDataSync(Contact contact, CallEnum vcxepType, String callId, String data)
			throws SmackException.NotConnectedException, EncryptionException, SmackException.NotLoggedInException, EncryptionNoDestinationException, SmackAckNotReceivedException {
		Bubble bubble = mBubbleManager.getOrCreateMainSingle(contact, false);
		mMessageManager.processSendVCXepMessageEncryptedWithData(bubble, contact, vcxepType, callId, data);
	}

	public void callAccepted(Call call) {
		// The action is the package name plus ".ANSWER_CALL", carrying only the call id. The
		// decline and end broadcasts below follow the same pattern.
		Intent callAcceptedIntent = new Intent(getContext().getPackageName() + ".ANSWER_CALL");
		callAcceptedIntent.putExtra(ARG_CALL_ID, call.getCallId());
		getContext().sendBroadcast(callAcceptedIntent);
	}

	public void callDecline(Call call) {
		Intent declinedIntent = new Intent(getContext().getPackageName() + ".DECLINE_CALL");
		declinedIntent.putExtra(ARG_CALL_ID, call.getCallId());
		getContext().sendBroadcast(declinedIntent);
	}

	public void callFinished(Call call) {
		Intent finishedIntent = new Intent(getContext().getPackageName() + ".END_CALL");
		finishedIntent.putExtra(ARG_CALL_ID, call.getCallId());
		getContext().sendBroadcast(finishedIntent);
	}

	public void sendGranted(Call call) {
		send(call, CallEnum.granted);
	}

	public void sendForbidden(Call call) {
		send(call, CallEnum.forbidden);
	}

	public void sendVideoEnabled(Call call){
		logger.debug("sendVideoEnabled");
		send(call, CallEnum.en_video);
	}
	public void sendVideoDisabled(Call call){
		logger.debug("sendVideoDisabled");
		send(call, CallEnum.dis_video);
	}
	/**
	 * Signaling is sent on the connection thread at HIGHEST priority. Send failures are only
	 * logged, so callers never learn of them.
	 */
	private void send(final Call call, final CallEnum callEnum) {
		mCoreService.runOnConnectionThread(new LogRunnable() {

			@Override
			public void run() {
				try {
					mMessageManager.processSendVCXepMessage(call.getContact(), callEnum, call.getCallId());

					// Only a granted reply is followed by a scheduled fetch of offline messages.
					if (CallEnum.granted.equals(callEnum)) {
						mXmppClient.scheduleFetchOfflineMessages(400);
					}
				} catch (SmackException.NotConnectedException e) {
					logger.error("send error", e);
				} catch (EncryptionException e) {
					logger.error("send error", e);
				} catch (SmackException.NotLoggedInException e) {
					logger.error("send error", e);
				} catch (SmackAckNotReceivedException e) {
					logger.error("send error", e);
				}
			}

			@Override
			public String getLogString() {
				return "CallManager: send";
			}
		}, JobPriority.HIGHEST);
	}

	private void processWithType(Message message, Bubble bubble) {
		VCXepExtension vcmeta = message.getExtension("vcxep", "com:brivirio:message:vcxep");

		String encryptedData = VCXepExtension.getValue(vcmeta);

		// Decryption runs only for a non-empty value. The decrypted value is used only when the
		// message is buffered into mData.
		if (!TextUtils.isEmpty(encryptedData)) {
			Contact contact = mContactsManager.findOrCreateContact(JidUtils.getUid(message.getFrom()), "");
			encryptedData = mSecurityManager.decrypt(contact, encryptedData, bubble);
		}

		Contact contact = mContactsManager.findOrCreateContact(JidUtils.getUid(message.getFrom()), "");

		String type = VCXepExtension.getType(vcmeta);
		String callId = VCXepExtension.getCallId(vcmeta);

		Date date = XmppUtils.getDate(message);
		logger.debug("processWithType {}, date {}, callId {}", type, date, callId);

		// valueOf throws IllegalArgumentException for an unknown type; processVCXepMessage catches
		// and logs it.
		CallEnum callEnum = CallEnum.valueOf(type);

		if (CallEnum.request.equals(callEnum)) {
			Date dateNow = new Date();

			if (dateNow.getTime() > date.getTime() + REQUEST_TTL) {
				logger.error("request expired, callId {}, now {}, date {}", callId, dateNow, new Date(date.getTime() + REQUEST_TTL));
				addMissedCall(contact, callId, date);
				return;
			}

			// If a CallService instance already exists, the new request is stored as missed and
			// answered with forbidden. Otherwise an incoming record is created with the sender's
			// call id and the message date, then answered with granted.
			if (CallService.getInstance() != null) {
				logger.debug("call service not null, send forbidden");
				Call call = addMissedCall(contact, callId, date);
				sendForbidden(call);
			} else {
				Call call = new CallBuilder().initDefaults()
											 .withContact(contact)
											 .withCallId(callId)
											 .withInitiator(false)
											 .withStartDate(date)
											 .build();

				insertCall(call);
				sendGranted(call);
			}
		} else if (CallEnum.call.equals(callEnum)) {
			Date dateNow = new Date();

			if (dateNow.getTime() > date.getTime() + REQUEST_TTL) {
				logger.error("call expired, callId {}, now {}, date {}", callId, dateNow, new Date(date.getTime() + REQUEST_TTL));
				addMissedCall(contact, callId, date);
				return;
			}
			logger.debug("call time {}, nowdate {}", date, new Date());

			// This looks up the record stored when the matching request was granted. The message
			// timestamp is passed to the service in milliseconds.
			Call call = getCallById(callId);

			Intent serviceIntent = new Intent(getContext(), CallService.class);
			serviceIntent.putExtra("arg_key_incoming", true);
			serviceIntent.putExtra("arg_start_time_ms", date.getTime());
			serviceIntent.putExtra(ARG_CALL_ID, call.getCallId());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getContext().startForegroundService(serviceIntent);
			} else {
				getContext().startService(serviceIntent);
			}

		} else {
			// Other types go to the running service when it has no active call or when the call
			// ids match. Data for a different call id is logged and dropped.
			CallService callService = CallService.getInstance();
			if (callService != null) {
				Call call = callService.getActiveCall();

				if (call == null) {
					callService.process(message);
				} else {
					if (call.getCallId().equals(callId)) {
						callService.process(message);
					} else {
						logger.error("received data from another call, ignore, id {}, data {}", callId, type);
					}
				}
			} else {
				logger.error("processWithType call service is null, callId {}, type {}, add to mData", callId, type);

				// On the first buffered item for a call id, an empty list is created, stored, and
				// read back.
				List<Pair<CallEnum, String>> list = mData.get(callId);

				if (list == null) {
					mData.put(callId, new ArrayList<Pair<CallEnum, String>>());
					list = mData.get(callId);
				}

				list.add(Pair.create(CallEnum.valueOf(type), encryptedData));
			}
		}
	}

	/**
	 * The row is inserted through insertCall, which posts CallCreatedEvent, and a missed-call
	 * notification is shown. The call is returned so the request branch can send forbidden for it.
	 */
	private Call addMissedCall(Contact contact, String callId, Date date) {
		Call call = new CallBuilder().initDefaults()
									 .withContact(contact)
									 .withCallId(callId)
									 .withInitiator(false)
									 .withStartDate(date)
									 .withStatus(CallStatus.MISSED)
									 .build();

		insertCall(call);
		mNotificationManager.showMissedCall(contact, date);
		return call;
	}

	/**
	 * processes a message with the vcxep extension if the extension carries a type
	 *
	 * @param message message to be processed
	 */
	public void processVCXepMessage(Message message, Bubble bubble) {
		try {

			// The activity manager is called before any parsing, on every incoming vcxep message.
			mActivityManager.fixSomeActivity("Process VCXep Message");

			DefaultExtensionElement vcmeta = message.getExtension("vcxep", "com:brivirio:message:vcxep");
			JidUtils.getUid(message.getFrom());

			String encryptedData = VCXepExtension.getValue((VCXepExtension) vcmeta);
			logger.debug("processVCXepMessage data {}", encryptedData);

			String type = VCXepExtension.getType((VCXepExtension) vcmeta);

			// Only extensions carrying a type are dispatched. The catch below logs every exception
			// from parsing or dispatch instead of throwing it to the caller.
			if (type != null) {
				processWithType(message, bubble);
			}
		} catch (Exception ex) {
			logger.error("processVCXepMessage", ex);
		}
	}

	public void updateCall(Call call) {
		// Unlike insertCall, this method is not synchronized. It posts CallUpdatedEvent after the
		// row is written.
		mCallDao.update(call);
		mEventBus.post(new CallUpdatedEvent(call));
	}
}
