/*
 * Starts from an intent that carries a call id, looks the call up through the call manager, and
 * runs one active call per service instance. Local user actions arrive as package-scoped
 * broadcasts and peer signals arrive through process. Both are funnelled onto the main-looper
 * handler, where every state change and listener callback happens, while outgoing signals go out
 * on the core service's connection thread. The ring timer, the one-second duration tick and the
 * delayed stop are all handler callbacks that end cancels or schedules. A call has to be set up by
 * onStartCommand before any of the action methods has an effect.
 */
package com.brivirio.messenger.module.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.CallStatus;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.extension.VCXepExtension;
import com.brivirio.messenger.core.manager.CallManager;
import com.brivirio.messenger.utils.ContactsUtil;

import host.media.CallMedia;

import org.bradarex.apprtc.CallActivity;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Runs one call, outgoing or incoming, as a foreground service, and drives its signalling over
 * XMPP (the vcxep message extension). No media flows: the service keeps the state, the duration
 * and the call row, and tells its listeners (the call screen) about every change.
 *
 * Outgoing: REQUESTING (request sent) -> GRANTED (peer reachable, call sent) -> IN_PROCESS
 * (ringing) -> ACCEPTED (talking) -> FINISHED. The peer may answer forbidden (FORBIDDEN, busy) or
 * reject (REJECTED); no answer in time gives TIMEOUT.
 * Incoming: WAITING (ringing) -> ACCEPTED -> FINISHED, or REJECTED / TIMEOUT.
 */
public class CallService extends Service {

    /**
     * isEnded treats FINISHED, REJECTED, TIMEOUT and FORBIDDEN as terminal. Once one of them is
     * set, onSignal and onTimeout ignore further input and hangUp just stops the service.
     */
    public enum CallState {
        WAITING, IN_PROCESS, REQUESTING, GRANTED, FORBIDDEN, REJECTED, ACCEPTED, TIMEOUT, FINISHED
    }

    private static final Logger logger = LoggerProvider.getLogger(CallService.class);
    private static final String ARG_KEY_INCOMING = "arg_key_incoming";
    private static final String ARG_START_TIME_MS = "arg_start_time_ms";
    private static final String CALL_CHANNEL = "call_channel";
    /**
     * Every startForeground call uses this one id, so a refused second call re-posts the single
     * ongoing notification instead of adding another.
     */
    private static final int CALL_NOTIFICATION_ID = 7301;
    /**
     * How long a call may ring or wait for the peer before it ends as TIMEOUT.
     */
    private static final long RING_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);
    /**
     * How long a finished call stays on screen before the service stops.
     */
    private static final long STOP_DELAY_MS = 1500;

    /**
     * Set in onCreate and cleared in onDestroy; volatile, so other threads calling getInstance see
     * the current value.
     */
    private static volatile CallService sInstance;

    /**
     * Copy-on-write, so a listener may add or remove itself while a loop over the list is running;
     * addCallListener keeps the entries unique.
     */
    private final List<CallListener> mCallListeners = new CopyOnWriteArrayList<>();
    /**
     * Everything the service posts runs on the main looper, which serialises onSignal, the
     * timeout, the ticks and the stop.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CallManager mCallManager;
    private CoreService mCoreService;
    private Call mActiveCall;
    private CallState mCallState;
    private Date mCallStartDate;
    private boolean mIncoming;
    private boolean mVideoEnabled;
    private CallMedia mMedia;

    /**
     * Posted once per call in onStartCommand and removed by startTalking and end; if it is still
     * pending after RING_TIMEOUT_MS, it ends the call.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    /**
     * Reposts itself every second only while the state is ACCEPTED, so the chain stops by itself
     * once the state changes.
     */
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCallStartDate != null && CallState.ACCEPTED.equals(mCallState)) {
                // The duration is measured from mCallStartDate rather than counted, so a late tick
                // does not drift; for example, 65,400 ms after the start the listeners receive 65.
                long seconds = (System.currentTimeMillis() - mCallStartDate.getTime()) / 1000;
                for (CallListener listener : mCallListeners) {
                    listener.onActiveCallTick(seconds);
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * end posts this after STOP_DELAY_MS, and onStartCommand removes it when a new call arrives in
     * that window, so the service stays alive for the new call.
     */
    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    /**
     * Answers of the local user, sent by CallManager.callAccepted / callDecline / callFinished.
     */
    private final BroadcastReceiver mUserActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String callId = intent.getStringExtra(CallManager.ARG_CALL_ID);
            // Broadcasts for another call id, or ones that arrive with no active call, are
            // dropped, so a stale notification action cannot touch the current call.
            if (mActiveCall == null || callId == null || !callId.equals(mActiveCall.getCallId())) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Actions are matched by suffix; the filter in onCreate admits only these three, each
            // prefixed with the package name.
            if (action.endsWith(".ANSWER_CALL")) {
                accept();
            } else if (action.endsWith(".DECLINE_CALL")) {
                decline();
            } else if (action.endsWith(".END_CALL")) {
                hangUp();
            }
        }
    };

    /**
     * The running service, or null when no call is going on.
     */
    public static CallService getInstance() {
        return sInstance;
    }

    /**
     * The intent of the call screen for this call.
     */
    public static Intent prepareCallActivity(Context context, Call call) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(CallManager.ARG_CALL_ID, call.getCallId());
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before any start command arrives, so getInstance already works
        // while the service is being set up.
        sInstance = this;
        mCoreService = BriviRioApplication.getInstance().getCoreService();
        mCallManager = mCoreService.getCallManager();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".ANSWER_CALL");
        filter.addAction(getPackageName() + ".DECLINE_CALL");
        filter.addAction(getPackageName() + ".END_CALL");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUserActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUserActionReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no call id to run, so the service stops; START_NOT_STICKY
        // keeps the system from restarting it without one.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String callId = intent.getStringExtra(CallManager.ARG_CALL_ID);
        // A missing or unknown id stops the service, so the call row must exist in the call
        // manager before the service is started.
        Call call = callId == null ? null : mCallManager.getCallById(callId);
        if (call == null) {
            logger.error("onStartCommand: no call for id {}", callId);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (mActiveCall != null && !isEnded()) {
            // One call at a time; the first one keeps the service. startForeground is still due
            // for every start of a foreground service.
            logger.error("onStartCommand: call {} ignored, {} is active", callId, mActiveCall.getCallId());
            startForeground(CALL_NOTIFICATION_ID, buildNotification());
            return START_NOT_STICKY;
        }
        // A call that just ended and waits for the service to stop gives way to the new one.
        mHandler.removeCallbacks(mStopRunnable);
        // The per-call fields are cleared before the new call is stored, because this instance may
        // already have served an earlier call.
        mCallStartDate = null;
        mVideoEnabled = false;
        mMedia = null;
        mActiveCall = call;
        // ARG_KEY_INCOMING defaults to false, so a start intent without it is handled as an
        // outgoing call.
        mIncoming = intent.getBooleanExtra(ARG_KEY_INCOMING, false);
        // buildNotification reads mActiveCall and mIncoming, so both must be set before the
        // service goes to the foreground.
        startForeground(CALL_NOTIFICATION_ID, buildNotification());

        // An incoming call only rings and opens the call screen; an outgoing call sends the
        // request and then waits for granted or forbidden.
        if (mIncoming) {
            setState(CallState.WAITING);
            startActivity(prepareCallActivity(this, call));
        } else {
            setState(CallState.REQUESTING);
            send(CallEnum.request);
        }
        // The 30-second timer runs in both directions; for an outgoing call it covers the wait for
        // granted as well as the wait for the peer's accept.
        mHandler.postDelayed(mTimeoutRunnable, RING_TIMEOUT_MS);

        // Signals that came before the service existed are replayed in their order.
        List<Pair<CallEnum, String>> buffered = mCallManager.getData().remove(callId);
        // The replay runs after the first state and the timer are set, so a buffered granted moves
        // REQUESTING on to IN_PROCESS and a buffered reject ends the call before this method
        // returns.
        if (buffered != null) {
            for (Pair<CallEnum, String> pair : buffered) {
                onSignal(pair.first);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing every pending callback keeps a tick, timeout or stop from running on a
        // destroyed service.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mUserActionReceiver);
        mCallListeners.clear();
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Call getActiveCall() {
        return mActiveCall;
    }

    public CallState getCallState() {
        return mCallState;
    }

    /**
     * When the call was accepted; null before.
     */
    public Date getCallStartDate() {
        return mCallStartDate;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    /**
     * True once both sides have exchanged their session descriptions (see stubs: no media flows).
     */
    public boolean isMediaConnected() {
        // mMedia is created only in startTalking, so this is false until the call has been
        // accepted.
        return mMedia != null && mMedia.isConnected();
    }

    public void addCallListener(CallListener listener) {
        // A listener that attaches again, for example on resume, is kept once and so is notified
        // once per event.
        if (!mCallListeners.contains(listener)) {
            mCallListeners.add(listener);
        }
    }

    public void detachCallListener(CallListener listener) {
        mCallListeners.remove(listener);
    }

    /**
     * Brings the call screen of this call to the front.
     */
    public void startCallActivity(Context context, Call call) {
        context.startActivity(prepareCallActivity(context, call));
    }

    /**
     * Handles a vcxep message of the active call, delivered by CallManager.
     */
    public void process(Message message) {
        VCXepExtension extension = message.getExtension(VCXepExtension.ELEMENT_NAME, VCXepExtension.NAMESPACE);
        String type = VCXepExtension.getType(extension);
        // The type must match a CallEnum constant name exactly; a missing or unknown type is
        // dropped.
        if (type == null) {
            return;
        }
        final CallEnum callEnum;
        try {
            callEnum = CallEnum.valueOf(type);
        } catch (IllegalArgumentException e) {
            logger.error("process: unknown type {}", type);
            return;
        }
        // The handling is posted to the main looper, so process may be called from the connection
        // thread and the signal is still handled in order with the service's other events.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onSignal(callEnum);
            }
        });
    }

    /**
     * Accepts the ringing incoming call.
     */
    public void accept() {
        // Only an incoming call that is still ringing can be accepted; a second tap, or a late
        // broadcast after the call ended, does nothing.
        if (!mIncoming || !CallState.WAITING.equals(mCallState)) {
            return;
        }
        // Sending accept first lets the caller start talking and make its offer; this side makes
        // no offer, because startTalking offers only for outgoing calls.
        send(CallEnum.accept);
        startTalking();
    }

    /**
     * Declines the ringing incoming call.
     */
    public void decline() {
        // Outside the ringing state a decline acts as a hang-up, so an outgoing or accepted call
        // ends under hangUp's rules.
        if (!CallState.WAITING.equals(mCallState)) {
            hangUp();
            return;
        }
        send(CallEnum.reject);
        // A declined incoming call is stored as CANCELLED, not MISSED, and the screen shows
        // REJECTED.
        end(CallState.REJECTED, CallStatus.CANCELLED);
    }

    /**
     * Ends the call from this side, whatever its state.
     */
    public void hangUp() {
        // With no state the start never got that far, and an ended call is already waiting for its
        // delayed stop, so the service stops at once.
        if (mCallState == null || isEnded()) {
            stopSelf();
            return;
        }
        // Only an accepted call is stored as SUCCESS. Before acceptance, a reject is sent so the
        // peer stops ringing or waiting, and the row is stored as CANCELLED; in every case the
        // screen shows FINISHED.
        if (CallState.ACCEPTED.equals(mCallState)) {
            send(CallEnum.finished);
            end(CallState.FINISHED, CallStatus.SUCCESS);
        } else if (mIncoming) {
            send(CallEnum.reject);
            end(CallState.FINISHED, CallStatus.CANCELLED);
        } else {
            send(CallEnum.reject);
            end(CallState.FINISHED, CallStatus.CANCELLED);
        }
    }

    /**
     * Tells the peer that this side's camera was switched; there is no video stream behind it.
     */
    public void setVideoEnabled(boolean enabled) {
        // The flag is stored even when there is no call, so isVideoEnabled reflects the last
        // choice; the signal goes out only for an active call.
        mVideoEnabled = enabled;
        if (mActiveCall == null) {
            return;
        }
        if (enabled) {
            mCallManager.sendVideoEnabled(mActiveCall);
        } else {
            mCallManager.sendVideoDisabled(mActiveCall);
        }
    }

    private boolean isEnded() {
        // A null state, meaning no call has started yet, counts as not ended, as do WAITING,
        // ACCEPTED and the outgoing steps.
        return CallState.FINISHED.equals(mCallState) || CallState.REJECTED.equals(mCallState)
                || CallState.TIMEOUT.equals(mCallState) || CallState.FORBIDDEN.equals(mCallState);
    }

    private void onSignal(CallEnum signal) {
        // Signals for an ended call are dropped, so a late reject or finished cannot overwrite the
        // stored outcome.
        if (mActiveCall == null || isEnded()) {
            return;
        }
        logger.debug("onSignal {} in state {}", signal, mCallState);
        switch (signal) {
            case granted:
                // Only an outgoing call still in REQUESTING reacts: listeners see GRANTED, the
                // call signal goes out, and the state moves straight on to IN_PROCESS, so a
                // repeated granted sends no second call.
                if (!mIncoming && CallState.REQUESTING.equals(mCallState)) {
                    setState(CallState.GRANTED);
                    send(CallEnum.call);
                    setState(CallState.IN_PROCESS);
                }
                break;
            case forbidden:
                // Forbidden answers this side's request, so an incoming call ignores it.
                if (!mIncoming) {
                    end(CallState.FORBIDDEN, CallStatus.CANCELLED);
                }
                break;
            case accept:
                // The peer's accept matters only for an outgoing call; an incoming call already
                // started talking in accept().
                if (!mIncoming) {
                    startTalking();
                }
                break;
            case reject:
                // notifyMissedIfRinging and the status choice both read the state before end
                // replaces it. An accepted call gives SUCCESS, an incoming call that was never
                // accepted gives MISSED, and an outgoing one gives CANCELLED. For example, if the
                // caller gives up while this side still rings, the missed-call notice is shown and
                // the row becomes MISSED.
                notifyMissedIfRinging();
                end(CallState.REJECTED, CallState.ACCEPTED.equals(mCallState) ? CallStatus.SUCCESS
                        : (mIncoming ? CallStatus.MISSED : CallStatus.CANCELLED));
                break;
            case finished:
                // Follows the same status rule as reject; only the final state shown differs,
                // FINISHED instead of REJECTED.
                notifyMissedIfRinging();
                end(CallState.FINISHED, CallState.ACCEPTED.equals(mCallState) ? CallStatus.SUCCESS
                        : (mIncoming ? CallStatus.MISSED : CallStatus.CANCELLED));
                break;
            case en_video:
                // Video toggles from the peer are only passed on to listeners; the call state
                // stays as it is.
                for (CallListener listener : mCallListeners) {
                    listener.onVideoEnabled(mActiveCall);
                }
                break;
            case dis_video:
                for (CallListener listener : mCallListeners) {
                    listener.onVideoDisabled(mActiveCall);
                }
                break;
            case offerData:
            case answerData:
                // A description is handled only after startTalking has created mMedia, and earlier
                // ones are dropped. Listeners that also implement CallConnectionListener are told
                // the connection is up as soon as a remote description arrives.
                if (mMedia != null) {
                    mMedia.onRemoteDescription(signal);
                    for (CallListener listener : mCallListeners) {
                        if (listener instanceof CallConnectionListener) {
                            ((CallConnectionListener) listener).onIceConnected();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The caller gave up while this side was still ringing.
     */
    private void notifyMissedIfRinging() {
        // This must run before end, which replaces the WAITING state this check depends on.
        if (mIncoming && CallState.WAITING.equals(mCallState)) {
            mCoreService.getNotificationManager().showMissedCall(mActiveCall.getContact(), mActiveCall.getStart());
        }
    }

    private void startTalking() {
        // Removing the timeout first keeps a pending ring timer from ending an accepted call.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mCallStartDate = new Date();
        setState(CallState.ACCEPTED);
        // Removing any queued tick before posting keeps a single tick chain running; the first
        // tick runs right away and reports 0 seconds.
        mHandler.removeCallbacks(mTickRunnable);
        mHandler.post(mTickRunnable);
        // The media object's outgoing descriptions go out through sendData on the connection
        // thread.
        mMedia = new CallMedia(mActiveCall.getCallId(), new CallMedia.Signalling() {
            @Override
            public void send(CallEnum type, String description) {
                sendData(type, description);
            }
        });
        // Only the caller makes the offer; the callee's CallMedia receives that offer later
        // through onSignal.
        if (!mIncoming) {
            mMedia.offer();
        }
    }

    private void onTimeout() {
        // These checks keep the timer from acting on a call that has already ended or been
        // accepted.
        if (mActiveCall == null || isEnded() || CallState.ACCEPTED.equals(mCallState)) {
            return;
        }
        // An unanswered incoming call becomes a missed call and shows a notice. For an outgoing
        // call the peer never answered, finished is sent to the peer and the call is stored as
        // CANCELLED.
        if (mIncoming) {
            mCoreService.getNotificationManager().showMissedCall(mActiveCall.getContact(), mActiveCall.getStart());
            end(CallState.TIMEOUT, CallStatus.MISSED);
        } else {
            send(CallEnum.finished);
            end(CallState.TIMEOUT, CallStatus.CANCELLED);
        }
    }

    /**
     * Stores the outcome in the call row, shows the final state, and stops the service shortly
     * after.
     */
    private void end(CallState state, CallStatus status) {
        // Both timers are stopped before the state changes, so neither a tick nor a timeout fires
        // for the ended call.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mTickRunnable);
        // The row is written with its status and end time before listeners see the final state;
        // every caller reaches this point only with an active call.
        mActiveCall.setStatus(status);
        mActiveCall.setEnd(new Date());
        mCallManager.updateCall(mActiveCall);
        setState(state);
        // stopForeground(true) removes the call notification at once, while the service itself
        // lives STOP_DELAY_MS, that is 1.5 s, longer for the final screen.
        stopForeground(true);
        mHandler.postDelayed(mStopRunnable, STOP_DELAY_MS);
    }

    private void setState(CallState state) {
        // The state is stored before the listeners run, so a listener that calls getCallState sees
        // the new value.
        mCallState = state;
        for (CallListener listener : new ArrayList<>(mCallListeners)) {
            listener.onStateChanged(mActiveCall, state);
        }
    }

    private void send(final CallEnum type) {
        // The call is captured now, so the message goes to this call's contact even if a new call
        // replaces mActiveCall before the connection thread runs the task.
        final Call call = mActiveCall;
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    mCoreService.getMessageManager().processSendVCXepMessage(call.getContact(), type, call.getCallId());
                } catch (Exception e) {
                    logger.error("send " + type, e);
                    // Only a failed request reports an error to listeners and ends the call, back
                    // on the main looper; failures of other signals are only logged. The isEnded
                    // check covers a call that ended while the failure was on its way.
                    if (CallEnum.request.equals(type)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (CallListener listener : mCallListeners) {
                                    listener.onError(call, getString(R.string.not_available));
                                }
                                if (!isEnded()) {
                                    end(CallState.FINISHED, CallStatus.CANCELLED);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public String getLogString() {
                return "CallService: send " + type;
            }
        }, 0);
    }

    private void sendData(final CallEnum type, final String data) {
        // The call is captured for the same reason as in send; descriptions go through the call
        // manager's encrypted send, and a failure is only logged while the call goes on.
        final Call call = mActiveCall;
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    mCallManager.sendEncryptedDataSync(call.getContact(), type, call.getCallId(), data);
                } catch (Exception e) {
                    logger.error("sendData " + type, e);
                }
            }

            @Override
            public String getLogString() {
                return "CallService: sendData " + type;
            }
        }, 0);
    }

    private Notification buildNotification() {
        // Creating the channel with the same id on every build does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CALL_CHANNEL, getString(R.string.calls),
                    android.app.NotificationManager.IMPORTANCE_HIGH);
            android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        // From API 23 the pending intent is marked immutable; FLAG_UPDATE_CURRENT refreshes an
        // existing pending intent with this call's id extra.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 3, prepareCallActivity(this, mActiveCall), flags);
        // Only incoming calls get the full-screen intent, which can bring the call screen up over
        // other apps; outgoing calls show a plain ongoing notification.
        return new NotificationCompat.Builder(this, CALL_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(ContactsUtil.getContactName(mActiveCall.getContact()))
                .setContentText(getString(mIncoming ? R.string.call_incoming : R.string.call_outgoing))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setFullScreenIntent(mIncoming ? contentIntent : null, mIncoming)
                .build();
    }
}
