/*
 * Handles incoming push messages. processMessageWithType first acts on the data map and decides
 * whether the XMPP connection is still needed. When it is not, the connection manager is only
 * marked as woken by push. Otherwise the service forces a disconnect if the client asks for one,
 * then picks a path from the connection, foreground and online state: a scheduled job plus a
 * connect attempt when disconnected, nothing when connected and visibly online, or an
 * offline-message fetch in every other case. All state is reached through the application's
 * CoreService.
 */
package com.brivirio.messenger.module.push;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.pubsub.PubSubGroupChatManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.slf4j.Logger;

public class BrivirioFirebaseMessagingService extends FirebaseMessagingService {

    final private Logger logger = LoggerProvider.getLogger(getClass());

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CoreService coreService = BriviRioApplication.getInstance().getCoreService();
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            boolean needConnectToServer = processMessageWithType(data);
            logger.debug("processMessageWithType needConnectToServer {}", needConnectToServer);
            // False means the push was fully handled locally (an update notice, or a payload the
            // message manager consumed), so no connection work follows.
            if (!needConnectToServer) {
                coreService.getConnectionManager().setWakenByPush(true);
                return;
            }
        }

        boolean needForceDisconnect = coreService.getXmppClient().isNeedForceDisconnect();
        // The disconnect runs before isConnected is read below, so a forced disconnect sends the
        // flow into the reconnect branch.
        if (needForceDisconnect) {
            coreService.getXmppClient().disconnect(true);
        }

        boolean onlineStatus = coreService.getActivityManager().getOnlineStatus();
        boolean connected = coreService.getXmppClient().isConnected();
        boolean foreground = coreService.getBriviRioApplication().isForeground();
        boolean dozing = AndroidUtil.isDozing(this);
        logger.debug("From: {}, onlineStatus {}, connected {}, foreground {}, dozing {}, needForceDisconnect {}", remoteMessage.getFrom(), onlineStatus, connected, foreground, dozing, needForceDisconnect);

        // A disconnected client always takes the long path, whatever the foreground or online
        // state. The short fetch runs only when connected while the app is in the background or
        // the user is not online.
        if (!connected) {
            scheduleLongJob(dozing);
        } else if (foreground && onlineStatus) {
            logger.debug("do nothing");
        } else {
            doShortJob();
        }
    }

    private boolean processMessageWithType(@NonNull Map<String, String> data) {
        CoreService coreService = BriviRioApplication.getInstance().getCoreService();
        MessageManager messageManager = coreService.getMessageManager();
        PubSubGroupChatManager pubSubGroupChatManager = coreService.getPubSubGroupChatManager();

        for (String key : data.keySet()) {
            logger.debug("received key {}, value {}", key, data.get(key));
        }

        // True means a connection is needed. Types v, cm and sm always need it, u and fu are
        // handled with notifications only, and any other or missing type falls through to the
        // final true.
        String type = data.get("type");
        if ("v".equals(type)) {
            return true;
        }
        if ("cm".equals(type)) {
            return true;
        }
        if ("sm".equals(type)) {
            return true;
        }
        if ("u".equals(type)) {
            coreService.getNotificationManager().showUpdateNotification();
            return false;
        }
        if ("fu".equals(type)) {
            coreService.getUpdateManager().checkVersion(false);
            coreService.getNotificationManager().showForceUpdateNotification();
            return false;
        }
        // For cmp and smp the XMPP stanza travels inside the payload. It is parsed and handed
        // synchronously to the message manager, and a groupchat stanza is first converted to MUC
        // format.
        if ("cmp".equals(type) || "smp".equals(type)) {
            String payload = data.get("payload");
            logger.debug("received type {}, payload {}", type, payload);
            if (!TextUtils.isEmpty(payload)) {
                boolean payloadConsumed = false;
                try {
                    final org.jivesoftware.smack.packet.Message xmppMessage = PacketParserUtils
                            .parseMessage(PacketParserUtils.getParserFor(payload));
                    if (org.jivesoftware.smack.packet.Message.Type.groupchat.equals(xmppMessage.getType())) {
                        pubSubGroupChatManager.convertMessageToMUCFormat(xmppMessage);
                    }
                    payloadConsumed = messageManager.receivedNewMessageSync(xmppMessage, false, true);
                } catch (Exception e) {
                    logger.error("processMessageWithType error, payload" + payload, e);
                }
                // A parse or handling exception leaves payloadConsumed false, so the caller falls
                // back to connecting. An empty payload also falls through to the final true.
                return !payloadConsumed;
            } else {
                logger.error("received type {} with empty payload", type);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
    }


    private void scheduleLongJob(boolean isDozing) {
        CoreService coreService = BriviRioApplication.getInstance().getCoreService();
        // The received-message job is queued first, and then a connection is attempted directly
        // from the push.
        coreService.getJobDispatcher().scheduleReceivedMessageJob();
        tryConnect();
    }

    private void tryConnect() {
        logger.debug("tryConnect");
        CoreService coreService = BriviRioApplication.getInstance().getCoreService();
        coreService.getConnectionManager().tryConnectFromPush();
    }

    private void doShortJob() {
        logger.debug("doShortJob");
        CoreService coreService = BriviRioApplication.getInstance().getCoreService();
        // Passes a caller tag that names this method.
        coreService.getXmppClient().fetchOfflineMessages("BrivirioFirebaseMessagingService.doShortJob");
    }
}
