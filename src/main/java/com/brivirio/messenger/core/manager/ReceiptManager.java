/*
 * Sends and receives XMPP delivery receipts by hand instead of leaving it to Smack, optionally
 * adding a decrypt-status extension. An outgoing receipt goes either as an API status call or as a
 * stanza; when sending fails, it is stored as an UnsentReceipt row. On each connect, every stored
 * row is sent again, and a row is removed after a successful send or after too many failed
 * attempts. Incoming receipts are passed to MessageManager with the sending contact.
 */
package com.brivirio.messenger.core.manager;

import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.UnsentReceipt;
import com.brivirio.messenger.common.db.dao.UnsentReceiptDao;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.APIFacade;
import com.brivirio.messenger.common.server.response.MessageStatusResponse;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.extension.DecryptStatusExtension;
import com.brivirio.messenger.core.smack.SmackAckNotReceivedException;
import com.brivirio.messenger.utils.JidUtils;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

public class ReceiptManager extends BaseManager {

    /**
     * A row is deleted only when its stored attempts are already above this value; for example, a
     * row at 3 becomes 4 on failure, and the next failure deletes it.
     */
    private static final int MAX_ATTEMPTS_COUNT = 3;
    private MessageManager mMessageManager;
    private ContactsManager mContactsManager;
    private APIFacade mAPIFacade;
    private UnsentReceiptDao mUnsentReceiptDao;

    public ReceiptManager(CoreService coreService) {
        super(coreService);
    }

    @Override
    public void allManagersCreated() {
        this.mMessageManager = mCoreService.getMessageManager();
        this.mContactsManager = mCoreService.getContactsManager();
        this.mAPIFacade = mCoreService.getApiFacade();
        mUnsentReceiptDao = getDaoSession().getUnsentReceiptDao();
        // With automatic receipts disabled, receipts go out only through sentReceiptFor, which is
        // what allows the decrypt-status extension to be attached.
        mXmppClient.getDeliveryReceiptManager().setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
    }

    @Override
    public void onConnected() {
        // Runs after the connection is up so that stored receipts can actually be sent; LOW
        // priority lets fresh work go first.
        this.mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                resendUnsentReceipts();
            }

            @Override
            public String getLogString() {
                return "resendDisplayed";
            }
        }, JobPriority.LOW);
    }

    /**
     * The contact lookup uses the main JID part with the domain suffix, while messageDelivered
     * gets the main part alone together with any decrypt status carried by the packet.
     */
    public void onReceiptReceived(DeliveryReceipt deliveryReceipt, Message packet, Date timeStamp) {
        String from = packet.getFrom();
        String receivedId = deliveryReceipt.getId();
        String jidFrom = JidUtils.jidMainFrom(packet.getFrom()) + "@messenger.example";
        Contact contact = mContactsManager.findOrCreateContact(jidFrom, null);
        this.mMessageManager.messageDelivered(receivedId, JidUtils.jidMainFrom(from), timeStamp, DecryptStatusExtension.get(packet), contact);
    }

    /**
     * Queued at MAX priority under the "sent_receipt" group; the JID used comes from extractJid.
     */
    public void sentReceiptFor(Message message, boolean encrypted, boolean decrypted, String decryptError, String decryptErrorDetails, boolean sendDecryptStatusExtension, boolean sendReceiptByApi) {
        logger.debug("try to add task for send receipt for {}, encrypted {}, decrypted {}, sendDecryptStatusExtension {}, sendReceiptByApi {}",
                message.getStanzaId(), encrypted, decrypted, sendDecryptStatusExtension, sendReceiptByApi);
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                logger.debug("try to send receipt for {}, encrypted {}, decrypted {}, sendDecryptStatusExtension {}, sendReceiptByApi {}",
                        message.getStanzaId(), encrypted, decrypted, sendDecryptStatusExtension, sendReceiptByApi);
                // The API path sends only the decrypt error strings; if the call fails, the
                // receipt is stored and later sent again as a stanza, not through the API.
                if (sendReceiptByApi) {
                    String from = extractJid(message);
                    String toUid = JidUtils.getUid(from);
                    mAPIFacade.sendMessageStatus(message.getStanzaId(), toUid, decryptError, decryptErrorDetails, new FacadeCallback<MessageStatusResponse>() {
                        @Override
                        public void onSuccess(MessageStatusResponse response) {
                            logger.debug("successfully sent receipt for {}", message.getStanzaId());
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error("error when send receipt by api for " + message.getStanzaId(), e);
                            addForResend(message, encrypted, decrypted, decryptError, decryptErrorDetails, sendDecryptStatusExtension);
                        }
                    });
                } else {
                    String jid = extractJid(message);
                    Message messageReceipt = new Message(jid);
                    messageReceipt.addExtension(new DeliveryReceipt(message.getStanzaId()));

                    // The decrypt-status extension is added only for encrypted messages whose
                    // caller asked for it.
                    if (sendDecryptStatusExtension && encrypted) {
                        DecryptStatusExtension.add(decrypted, messageReceipt, decryptError, decryptErrorDetails);
                    }
                    // Only these three send failures store the receipt for resending; any other
                    // exception leaves this block without storing it.
                    try {
                        mXmppClient.throwIfNotAuthenticated();
                        mMessageManager.sendStanza(messageReceipt, true);
                    } catch (SmackException.NotConnectedException e) {
                        logger.error("Error send receipt message ", e);
                        addForResend(message, encrypted, decrypted, decryptError, decryptErrorDetails, sendDecryptStatusExtension);
                    } catch (SmackException.NotLoggedInException e) {
                        logger.error("Error send receipt message ", e);
                        addForResend(message, encrypted, decrypted, decryptError, decryptErrorDetails, sendDecryptStatusExtension);
                    } catch (SmackAckNotReceivedException e) {
                        logger.error("Error send receipt message ", e);
                        addForResend(message, encrypted, decrypted, decryptError, decryptErrorDetails, sendDecryptStatusExtension);
                    }
                }
            }

            @Override
            public String getGroup() {
                return "sent_receipt";
            }

            @Override
            public String getLogString() {
                return "sentReceiptFor";
            }
        }, JobPriority.MAX);
    }

    /**
     * Builds the stanza again from the stored fields under the same extension rule as the live
     * path; it runs on the caller's thread and is not queued as a job.
     */
    public void sentReceiptFor(UnsentReceipt unsentReceipt) {

        String jid = unsentReceipt.getJidFrom();
        Message message = new Message(jid);
        message.addExtension(new DeliveryReceipt(unsentReceipt.getStanzaId()));

        if (unsentReceipt.getSendDecryptStatusExtension() && unsentReceipt.getEncrypted()) {
            DecryptStatusExtension.add(unsentReceipt.getDecrypted(), message, unsentReceipt.getDecryptError(), unsentReceipt.getDecryptErrorDetails());
        }

        logger.debug("try to REsend receipt for {}, encrypted {}, decrypted {}, sendDecryptStatusExtension {}", unsentReceipt.getStanzaId(), unsentReceipt.getEncrypted(), unsentReceipt.getDecrypted(), unsentReceipt.getSendDecryptStatusExtension());

        try {
            mXmppClient.throwIfNotAuthenticated();
            mMessageManager.sendStanza(message, true);
            // The row is deleted only after sendStanza returns, so a failed send leaves it for the
            // next connect.
            mUnsentReceiptDao.delete(unsentReceipt);
        } catch (SmackException.NotConnectedException e) {
            logger.error("Error send receipt message ", e);
            updateAttemptsAndDeleteIfNeed(unsentReceipt);
        } catch (SmackException.NotLoggedInException e) {
            logger.error("Error send receipt message ", e);
            updateAttemptsAndDeleteIfNeed(unsentReceipt);
        } catch (SmackAckNotReceivedException e) {
            logger.error("Error send receipt message ", e);
            updateAttemptsAndDeleteIfNeed(unsentReceipt);
        }
    }

    public void resendUnsentReceipts() {
        // Loads all rows into a list first, so sentReceiptFor can delete or update rows during the
        // loop.
        List<UnsentReceipt> unsentReceipts = mUnsentReceiptDao.queryBuilder().list();
        logger.debug("resendUnsentReceipts size {}", unsentReceipts.size());
        for (UnsentReceipt unsentReceipt : unsentReceipts) {
            sentReceiptFor(unsentReceipt);
        }
    }

    /**
     * Chat receipts go to the full sender JID and group-chat receipts to the member JID; any other
     * message type yields an empty string.
     */
    private String extractJid(Message message) {
        String jid = "";
        switch (message.getType()) {
            case chat:
                jid = message.getFrom();
                break;
            case groupchat:
                jid = JidUtils.jidMember(message.getFrom());
                break;
        }
        return jid;
    }

    /**
     * Each failed resend adds one to the attempt count until it exceeds MAX_ATTEMPTS_COUNT, and
     * then the row is deleted.
     */
    private void updateAttemptsAndDeleteIfNeed(UnsentReceipt unsentReceipt) {
        int prevAttempts = unsentReceipt.getAttempts();
        if (prevAttempts > MAX_ATTEMPTS_COUNT) {
            mUnsentReceiptDao.delete(unsentReceipt);
        } else {
            unsentReceipt.setAttempts(++prevAttempts);
            mUnsentReceiptDao.update(unsentReceipt);
        }
    }

    /**
     * Each call inserts a new row holding all fields needed to rebuild the stanza later; the
     * attempt count is not set here.
     */
    private void addForResend(Message message, boolean encrypted, boolean decrypted, String decryptError, String decryptErrorDetails, boolean sendDecryptStatusExtension) {
        String jid = extractJid(message);
        UnsentReceipt unsentReceipt = new UnsentReceipt();
        unsentReceipt.setJidFrom(jid);
        unsentReceipt.setStanzaId(message.getStanzaId());
        unsentReceipt.setEncrypted(encrypted);
        unsentReceipt.setDecrypted(decrypted);
        unsentReceipt.setDecryptError(decryptError);
        unsentReceipt.setDecryptErrorDetails(decryptErrorDetails);
        unsentReceipt.setSendDecryptStatusExtension(sendDecryptStatusExtension);

        mUnsentReceiptDao.insert(unsentReceipt);
    }
}
