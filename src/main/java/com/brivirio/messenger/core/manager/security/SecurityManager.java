/*
 * Encrypts and decrypts chat bodies, attachment XML, files and contact pairing payloads for the
 * members of a bubble. Content is encrypted with a per-bubble AES key, that key is wrapped with
 * each recipient's RSA public key, and the plaintext is signed with the sender's RSA private key.
 * Public entry points build a list of members with parsed public keys through prepareDestination
 * and pass streams to the private encrypt, which always writes the V2 container. Decryption reads
 * a leading int marker and hands the stream to decryptV1 or decryptV2. Up to three RSA private
 * keys are kept in settings, AES-encrypted with a device-derived password, and cached in
 * myPrivateKeys. allManagersCreated must run before anything that touches the other managers.
 */
package com.brivirio.messenger.core.manager.security;

import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.dao.BubbleMemberDao;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.extension.EncryptExtension;
import com.brivirio.messenger.core.extension.MessageAttachmentExtension;
import com.brivirio.messenger.core.manager.BaseManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ConnectionManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.ProfileManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.PrintUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.UserHashUtils;

import hugo.weaving.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.PacketParserUtils;

/**
 * Works as a BaseManager owned by CoreService. It reaches the bubble, profile, contact and
 * connection managers only through the references set in allManagersCreated.
 */
public class SecurityManager extends BaseManager {

    /**
     * The digest is created once and shared by user hashing and device-password derivation. If the
     * algorithm is missing, the error is only logged and mDigest stays null.
     */
    public SecurityManager(CoreService coreService) {
        super(coreService);

        try {
            mDigest = MessageDigest.getInstance(HASH_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            logger.debug("Error while initialize hash function", e);

        }
    }

    /**
     * The first int of every container. decrypt picks the reader by comparing against these two
     * values, and the public stanza decrypt also compares the returned value with the V1 marker.
     * encrypt in this class writes only the V2 marker.
     */
    public static final int PROTOCOL_MARKER_V1 = 0xdeadbeef;
    public static final int PROTOCOL_MARKER_V2 = 0xdeadbeee;

    /**
     * The RSA size is used by generatePairKeys. The AES size of 256 bits makes generateAesKey
     * return 32-byte keys.
     */
    private static final int RSA_KEY_SIZE = 2048;
    private static final int AES_KEY_SIZE = 256;

    private static final String RSA_KEY_GENERATOR = "RSA";
    /**
     * OAEP RSA wraps each bubble AES key per recipient and is also used for the key-pair self
     * test. CBC with PKCS5 padding encrypts the content.
     */
    private static final String RSA_CIPHER_TRANSFORMATION = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
    private static final String AES_CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String AES_KEY_GENERATOR = "AES";
    /**
     * Produces user hashes for recipient matching and the 16-byte digest that
     * encodeLocalPrivateKey and decodeLocalPrivateKey use as an AES-128 key.
     */
    private static final String HASH_ALGORITHM = "MD5";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The version number stored inside each container. V1 expects an int equal to 2 and V2 expects
     * a byte equal to 1. A larger value raises EncryptionUnknownProtocolVersionException and a
     * smaller one raises EncryptionOldProtocolException.
     */
    private static final int PROTOCOL_VERSION_V1 = 2;
    private static final int PROTOCOL_VERSION_V2 = 1;

    /**
     * Package A carries no key material, so the reader must already hold the sender's member key.
     * Package B carries a per-recipient entry with RSA-wrapped keys.
     */
    private static final int PACKAGE_MARKER_A = 1;
    private static final int PACKAGE_MARKER_B = 2;

    /**
     * The number of settings slots KEY_PRIVATE_KEY0 to KEY_PRIVATE_KEY2. Slot 0 always holds the
     * newest key, which is the one used for signing.
     */
    private static final int PRIVATE_KEY_BUFFER_SIZE = 3;

    private BubbleManager mBubbleManager;
    private ProfileManager mProfileManager;
    private ContactsManager mContactsManager;
    private ConnectionManager mConnectionManager;
    private SettingsHelperPref mSettingsHelperPref;

    /**
     * Plaintext for the RSA round trip in checkMyKeyPairs.
     */
    private final static String TEST_MESSAGE_TO_CHECK_KEYS = "1234567890ABCD";
    /**
     * Placeholder body put on outgoing encrypted stanzas. The real ciphertext travels in
     * EncryptExtension.
     */
    private final static String MESSAGE_ENCRYPTED_BODY = "This message is encrypted.";

    /**
     * Lazily derived in getDevicePassword and kept for the life of this manager.
     */
    private byte[] mDevicePassword;
    private MessageDigest mDigest;

    /**
     * Decoded private keys in slot order, newest first. The list also serves as the lock shared by
     * generatePairKeys and getMyPrivateKeys.
     */
    private final List<PrivateKey> myPrivateKeys = new ArrayList<>();

    /**
     * A fixed IV shared by encodeLocalPrivateKey and decodeLocalPrivateKey. Both must use the same
     * value, or stored private keys stop decoding.
     */
    private static final byte[] VECTOR = {0x12, 0x06, 0x1B, 0x04, 0x69, 0x12, 0x07, 0x08, 0x15, 0x21, 0x20, 0x0C, 0x30, 0x3A, 0x0D, 0x02};


    @Override
    public void allManagersCreated() {
        mProfileManager = mCoreService.getProfileManager();
        mBubbleManager = mCoreService.getBubbleManager();
        mContactsManager = mCoreService.getContactsManager();
        mConnectionManager = mCoreService.getConnectionManager();
        mSettingsHelperPref = mCoreService.getSettingsHelperPref();
    }

    /**
     * Writes an encrypted copy of initFile to the message's temp write path. OutOfMemoryError is
     * rethrown to the caller. Any other failure is only logged, and the File is still returned, so
     * the caller gets the temp path even when encryption stopped part way.
     */
    public File getEncryptedFile(Bubble bubble, File initFile, Message message) throws OutOfMemoryError{
        File encrFile = null;
        try {
            encrFile = new File(FileUtils.getTmpFileFor(message, FileUtils.IO.WRITE));

            // Recipients come from the bubble reloaded by the message's bubble id, not from the
            // bubble argument. The bubble argument only supplies the AES key.
            List<Pair<BubbleMember, PublicKey>> destinations = prepareDestination(message);

            encryptFile(bubble, initFile, encrFile, destinations);
        } catch (OutOfMemoryError e){
            throw e;
        } catch (Exception e) {
            logger.error("Error while create encrypted file", e);
        }

        return encrFile;
    }

    /**
     * Resolves the content URI to a real path, decrypts into a temp file and then moves the temp
     * file over the source, so the encrypted file is replaced in place. If decryption throws, the
     * move is skipped and the source is left as it was; errors are only logged.
     */
    public void decryptFile(String sourcePath, Message message, Bubble bubble){
        File initFile = new File(FileUtils.getRealPathFromURI(Uri.parse(sourcePath), getContext()));
        try {
            File decrFile = new File(FileUtils.getTmpFileFor(message, FileUtils.IO.WRITE));

            // The message's contact is taken as the sender. Its public key verifies the signature,
            // and its bubble member key is used for package A.
            decryptFile(initFile, decrFile, getMyHash(), message.getContact(), bubble);

            FileUtils.move(decrFile, initFile);
        } catch (EncryptionNoOpponentKeyException e) {
            logger.error("decryptFile", e);
        } catch (Exception e) {
            logger.error("Error while decrypted file", e);
        }
    }

    private void encryptFile(Bubble bubble, File initFile, File encrFile, List<Pair<BubbleMember, PublicKey>> destinations)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchProviderException, SignatureException {

        // Makes sure the bubble has its own AES key before encrypt decodes bubble.getKey().
        mBubbleManager.generateBubbleKeyAndMarkForSendIfNeed(bubble);

        InputStream in = new FileInputStream(initFile);
        OutputStream out = new FileOutputStream(encrFile);

        // encrypt closes both streams itself, so the close below acts on an already closed stream.
        encrypt(bubble, in, out, destinations);

        out.close();
    }

    private void decryptFile(File initFile, File decrFile, String myHash, Contact otherContact, Bubble bubble) throws IOException, EncryptionNoMyHashException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException, EncryptionUnknownProtocolVersionException, IllegalBlockSizeException, EncryptionUnknownProtocolException, EncryptionNoCorrectPrivateKeyException, EncryptionWrongSignException, SignatureException, NoSuchProviderException, EncryptionOldProtocolException, EncryptionNoOpponentKeyException, EncryptionNoPublicKeyException {
        // decrypt closes both the input and output on the success path. The explicit closes here
        // repeat that.
        InputStream in = new FileInputStream(initFile);
        OutputStream out = new FileOutputStream(decrFile);

        decrypt(in, out, myHash, otherContact, bubble);

        in.close();
        out.close();
    }


    /**
     * Returns the Base64 form of one V2 container. An empty recipient list and every other failure
     * are wrapped in EncryptionException, so callers see a single exception type.
     */
    public String encrypt(String valueToEncrypt, Bubble bubble) throws EncryptionException {
        byte[] valueToEncryptBytes;

        try {
            List<Pair<BubbleMember, PublicKey>> destinations = prepareDestination(bubble);

            if (destinations.isEmpty()) {
                throw new EncryptionNoDestinationException();
            }

            valueToEncryptBytes = encrypt(bubble, valueToEncrypt, destinations);
        } catch (Exception e) {
            logger.error("Error while encrypting body", e);

            throw new EncryptionException(e);
        }

        return Base64.encodeToString(valueToEncryptBytes, Base64.DEFAULT);
    }

    /**
     * Base64-decodes and decrypts a container from the given sender and returns the UTF-8 text. It
     * returns null on any failure, including a missing opponent key, so callers must check for
     * null.
     */
    public String decrypt(Contact contact, String encryptedMessage, Bubble bubble) {

        try {
            byte[] encryptedMessageBytes = Base64.decode(encryptedMessage, Base64.DEFAULT);
            InputStream in = new ByteArrayInputStream(encryptedMessageBytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            decrypt(in, out, getMyHash(), contact, bubble);

            byte[] decryptedBytes = out.toByteArray();

            return new String(decryptedBytes, "UTF-8");
        } catch (EncryptionNoOpponentKeyException e2){
            logger.error("error decrypt Contact contact, String payload, Bubble bubble", e2);

            return null;
        } catch (Exception e) {
            logger.error("Error while decrypt payload ", e);

            return null;
        }
    }

    /**
     * Builds a new stanza that copies the id, to, from, type and every extension. A non-empty body
     * is replaced by the placeholder and its ciphertext goes into EncryptExtension. An attachment
     * extension is encrypted as its XML text and then removed. Body and attachment are each
     * encrypted as a separate container with its own IV.
     */
    public org.jivesoftware.smack.packet.Message encrypt(Bubble bubble, org.jivesoftware.smack.packet.Message messageToEncrypt) throws EncryptionException {
        org.jivesoftware.smack.packet.Message encryptedMessage = new org.jivesoftware.smack.packet.Message();

        encryptedMessage.setStanzaId(messageToEncrypt.getStanzaId());
        encryptedMessage.setTo(messageToEncrypt.getTo());
        encryptedMessage.setFrom(messageToEncrypt.getFrom());
        encryptedMessage.setType(messageToEncrypt.getType());

        for (ExtensionElement el : messageToEncrypt.getExtensions()) {
            encryptedMessage.addExtension(el);
        }

        String messageBodyToEncrypt = messageToEncrypt.getBody();

        logger.debug("encrypt before full stanza {}", messageToEncrypt.toXML().toString());

        // An empty or null body leaves the new stanza without any body at all, not even the
        // placeholder.
        if (!TextUtils.isEmpty(messageBodyToEncrypt)) {
            byte[] messageBodyToEncryptBytes;

            try {
                List<Pair<BubbleMember, PublicKey>> destinations = prepareDestination(bubble);

                if (destinations.isEmpty()) {
                    throw new EncryptionNoDestinationException();
                }

                messageBodyToEncryptBytes = encrypt(bubble, messageBodyToEncrypt, destinations);
            } catch (Exception e) {
                logger.error("Error while encrypting body", e);

                throw new EncryptionException(e);
            }

            encryptedMessage.setBody(MESSAGE_ENCRYPTED_BODY);
            EncryptExtension.addBody(Base64.encodeToString(messageBodyToEncryptBytes, Base64.DEFAULT), encryptedMessage);
        }

        // Looks at the copy, which already holds the extensions copied above.
        if (MessageAttachmentExtension.hasExtension(encryptedMessage)) {
            DefaultExtensionElement attachExt = MessageAttachmentExtension.get(encryptedMessage);

            // The whole attachment element, tags included, is encrypted. The receiver rebuilds the
            // element by parsing this XML.
            String attachValueToEncrypt = attachExt.toXML().toString();
            byte[] messageBodyToEncryptBytes;

            try {
                List<Pair<BubbleMember, PublicKey>> destinations = prepareDestination(bubble);

                if (destinations.isEmpty()) {
                    throw new EncryptionNoDestinationException();
                }

                messageBodyToEncryptBytes = encrypt(bubble, attachValueToEncrypt, destinations);
            } catch (Exception e) {
                logger.error("Error while encrypting body", e);

                throw new EncryptionException(e);
            }

            EncryptExtension.addAttach(Base64.encodeToString(messageBodyToEncryptBytes, Base64.DEFAULT), encryptedMessage);

            // Removed only after the encrypted form is attached, so the outgoing stanza carries
            // the attachment only inside EncryptExtension.
            encryptedMessage.removeExtension(attachExt);
        }

        return encryptedMessage;
    }

    @DebugLog
    public DecryptMessageWrapper decrypt(org.jivesoftware.smack.packet.Message encryptedMessage, Bubble bubble, int wrongSignCount) {
        if (!EncryptExtension.hasExtension(encryptedMessage)) {
            return DecryptMessageWrapper.withSuccess(encryptedMessage, -1);
        }

        String encryptedMessageLocal = null;
        int protocolVersion = -1;

        try {
            EncryptExtension encryptExtension = EncryptExtension.get(encryptedMessage);

            // Newer stanzas carry separate body and attachment fields. Older ones keep the
            // encrypted body in the extension's plain value.
            if (encryptExtension.hasBodyOrAttach()) {
                Pair<String, Integer> resultBody = decryptData(encryptedMessage, bubble, encryptExtension.getBody(), "body");

                protocolVersion = resultBody.second;
                encryptedMessageLocal = resultBody.first;
            } else { // Old version
                Pair<String, Integer> bodyOld = decryptData(encryptedMessage, bubble, encryptExtension.getValue(), "body old");

                protocolVersion = bodyOld.second;
                encryptedMessageLocal = bodyOld.first;
            }

            // Always attempted. decryptData returns (null, -1) when there is no attachment field,
            // so a message may have a body, an attachment or both.
            Pair<String, Integer> resultAttach = decryptData(encryptedMessage, bubble, encryptExtension.getAttach(), "attach");

            // The body's version wins. The attachment's version is used only when there was no
            // decryptable body version.
            if (protocolVersion == -1) {
                protocolVersion = resultAttach.second;
            }

            org.jivesoftware.smack.packet.Message messageResult;

            // Under the V1 marker the decrypted text is a full serialized stanza and is parsed
            // back into one. Under any other marker it is plain body text set below.
            if (protocolVersion == 0xdeadbeef) {
                messageResult = PacketParserUtils.parseMessage(PacketParserUtils.getParserFor(encryptedMessageLocal));
            } else {
                messageResult = new org.jivesoftware.smack.packet.Message();
            }

            // The recipient address is not copied, unlike in the encrypt direction.
            messageResult.setStanzaId(encryptedMessage.getStanzaId());
            messageResult.setFrom(encryptedMessage.getFrom());
            messageResult.setType(encryptedMessage.getType());

            if (protocolVersion != 0xdeadbeef) {
                messageResult.setBody(encryptedMessageLocal);
            }

            // Every extension of the incoming stanza is copied, including EncryptExtension itself.
            for (ExtensionElement element : encryptedMessage.getExtensions()) {
                messageResult.addExtension(element);
            }

            // Rebuilds the attachment extension from its decrypted XML under the fixed element
            // name and namespace that the rest of the app expects.
            if (resultAttach.first != null) {
                messageResult.addExtension(PacketParserUtils.parseExtensionElement(
                        "message-attachment",
                        "com:brivirio:message:attachment",
                        PacketParserUtils.getParserFor(resultAttach.first)
                ));
            }

            return DecryptMessageWrapper.withSuccess(messageResult, protocolVersion);
        } catch (EncryptionNoOpponentKeyException e) {
            logger.error("Error while decode message EncryptionNoOpponentKeyException ", e);

            // The exception's reason tells which branch of decryptV2 lacked a key: P A, P B or T.
            return DecryptMessageWrapper.withError(encryptedMessage, "a1_" + e.getReason(), "EncryptionNoOpponentKeyException", protocolVersion);
        } catch (EncryptionNoMyHashException e) {
            logger.error("Error while decode message EncryptionNoMyHashException ", e);

            return DecryptMessageWrapper.withError(encryptedMessage, "a2", "EncryptionNoMyHashException", protocolVersion);
        } catch (EncryptionUnknownProtocolVersionException e) {
            logger.error("Error while decode message EncryptionUnknownProtocolVersionException ", e);

            // Unknown versions or markers replace the stanza with a localized notice asking the
            // user to update, keeping the original addressing.
            org.jivesoftware.smack.packet.Message updateMessage = createSecurityUpdateMessage(encryptedMessage);

            return DecryptMessageWrapper.withError(updateMessage, "a3", "EncryptionUnknownProtocolVersionException", protocolVersion);
        } catch (EncryptionUnknownProtocolException e) {
            logger.error("Error while decode message EncryptionUnknownProtocolException ", e);

            org.jivesoftware.smack.packet.Message updateMessage = createSecurityUpdateMessage(encryptedMessage);

            return DecryptMessageWrapper.withError(updateMessage, "a4", "EncryptionUnknownProtocolException", protocolVersion);
        } catch (EncryptionWrongSignException e) {
            // Bounds the recursion. The second retry that still fails verification is reported as
            // a5 instead of retrying again.
            if (wrongSignCount > 1) {
                return DecryptMessageWrapper.withError(encryptedMessage, "a5", "EncryptionWrongSignException wrongSignCount=" + wrongSignCount, protocolVersion);
            }

            logger.error("EncryptionWrongSignException try again, wrongSignCount {}", wrongSignCount);

            // Reconnects and reloads the sender's profile so a changed public key is picked up
            // before the retry.
            mConnectionManager.forceConnect("EncryptionWrongSignException", false);

            Contact contact = ContactsUtil.getContactFrom(encryptedMessage);

            mContactsManager.updateContactInfoFromProfileSync(contact);

            return decrypt(encryptedMessage, bubble, wrongSignCount + 1);
        } catch (EncryptionNoPublicKeyException e) {
            logger.error("Error while decode message EncryptionNoPublicKeyException ", e);

            return DecryptMessageWrapper.withError(encryptedMessage, "a7", "EncryptionNoPublicKeyException", protocolVersion);
        } catch (BadPaddingException e) {
            logger.error("Error while decode message BadPaddingException", e);

            // The full stack trace becomes the wrapper's detail text. This usually means the AES
            // key did not match the ciphertext.
            StringWriter sw = new StringWriter();

            e.printStackTrace(new PrintWriter(sw));

            return DecryptMessageWrapper.withError(encryptedMessage, "a8", sw.toString(), protocolVersion);
        } catch (EncryptionNoCorrectPrivateKeyException e) {
            logger.error("Error while decode message EncryptionNoCorrectPrivateKeyException ", e);

            return DecryptMessageWrapper.withError(encryptedMessage, "a9", "EncryptionNoCorrectPrivateKeyException", protocolVersion);
        } catch (Exception e) {
            logger.error("Error while decode message", e);

            StringWriter sw = new StringWriter();

            e.printStackTrace(new PrintWriter(sw));

            return DecryptMessageWrapper.withError(encryptedMessage, "aU", sw.toString(), protocolVersion);
        }
    }

    /**
     * Base64-decodes one field of the stanza, takes the sender from the stanza, runs decrypt and
     * returns the UTF-8 text paired with the container's marker int. A null field short-circuits
     * to (null, -1) without reading anything.
     */
    private Pair<String, Integer> decryptData(org.jivesoftware.smack.packet.Message encryptedMessage, Bubble bubble, String encryptedValue, String methodParentBranch)
            throws IOException, EncryptionNoMyHashException, EncryptionUnknownProtocolVersionException,
            EncryptionUnknownProtocolException, EncryptionNoOpponentKeyException, EncryptionWrongSignException, NoSuchAlgorithmException, BadPaddingException, SignatureException, InvalidKeyException, EncryptionOldProtocolException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchProviderException, IllegalBlockSizeException, EncryptionNoCorrectPrivateKeyException, EncryptionNoPublicKeyException {
        String myHash = getMyHash();

        if (encryptedValue == null) {
            return Pair.create(null, -1);
        }

        byte[] encryptionBody = Base64.decode(encryptedValue, Base64.DEFAULT);

        InputStream in = new ByteArrayInputStream(encryptionBody);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Contact contact = ContactsUtil.getContactFrom(encryptedMessage);

        logger.debug("Try to decrypt message data with stanza id {}, tag {}", encryptedMessage.getStanzaId(), methodParentBranch);

        int protocolVersion = decrypt(in, out, myHash, contact, bubble);

        byte[] bodyDecrypted = out.toByteArray();

        return Pair.create(new String(bodyDecrypted, "UTF-8"), protocolVersion);
    }

    /**
     * Reads the older layout: int version 2 and int recipient count. Each entry holds a UTF hash,
     * an int length and an RSA-wrapped AES key. Then come an int length with the IV, an int length
     * with the signature, and AES ciphertext up to end of stream. Each cached private key is tried
     * until one unwraps the key. The signature is checked over the plaintext.
     */
    private void decryptV1(DataInputStream in, InputStream orgIn, OutputStream out, String myHash, Contact contact)
            throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, EncryptionNoMyHashException, EncryptionUnknownProtocolVersionException, EncryptionUnknownProtocolException, EncryptionNoCorrectPrivateKeyException, NoSuchProviderException, SignatureException, EncryptionWrongSignException, EncryptionOldProtocolException, EncryptionNoPublicKeyException {
        Cipher rsaCipher = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION);

        int version = in.readInt();

        if (version != PROTOCOL_VERSION_V1) {
            if (PROTOCOL_VERSION_V1 < version) {
                throw new EncryptionUnknownProtocolVersionException();
            }

            if (version < PROTOCOL_VERSION_V1) {
                throw new EncryptionOldProtocolException();
            }
        }

        // Every entry is read in full, even ones for other users, so the stream stays aligned for
        // the IV that follows.
        int userKeyCount = in.readInt();

        logger.debug("userKeyCounts {}", userKeyCount);

        logger.debug("myHash {}", myHash);

        SecretKeySpec aesKey = null;
        String userHash;
        byte[] enc = null;

        for (int i = 0; i < userKeyCount; i++) {
            userHash = in.readUTF();

            int len = in.readInt();
            byte[] encAESKey = readBlock(in, len);

            // If the same hash appears more than once, the last entry wins.
            if (myHash.equals(userHash)) {
                enc = encAESKey;
            }

            logger.debug("userHash {}", userHash);
        }

        if (enc == null) {
            logger.debug("Can not find my hash in the message");

            throw new EncryptionNoMyHashException();
        }

        List<PrivateKey> privateKeys = getMyPrivateKeys();

        logger.debug("Decrypt, private keys count {}", privateKeys.size());

        for (int i = 0; i < privateKeys.size(); i++) {
            PrivateKey myPrivateKey = privateKeys.get(i);

            logger.debug("Decrypt with private №{}", i);

            // A key that cannot unwrap makes doFinal throw. That is logged and the next key is
            // tried, so older rotated keys still open old messages.
            rsaCipher.init(Cipher.DECRYPT_MODE, myPrivateKey);

            try {
                byte[] decodedKey = rsaCipher.doFinal(enc);

                aesKey = new SecretKeySpec(decodedKey, AES_KEY_GENERATOR);
            } catch (Exception e) {
                logger.error("Wrong private key, because", e);
            }

            if (aesKey != null) {
                break;
            }
        }

        // Thrown when no stored private key unwraps the entry, for example after all three slots
        // were rotated past the key the sender used.
        if (aesKey == null) {
            throw new EncryptionNoCorrectPrivateKeyException();
        }

        int ivLength = in.readInt();
        byte[] ivArray = readBlock(in, ivLength);

        IvParameterSpec iv = new IvParameterSpec(ivArray);

        Cipher aesCipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);

        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, iv);

        // In V1 the signature comes before the content, while V2 puts it after.
        int signLength = in.readInt();
        byte[] signArray = readBlock(in, signLength);

        int read;
        byte[] buff = new byte[1000];

        Signature sig;

        // Before Android P the BC provider is requested explicitly. From P on, the platform's
        // default provider is used. The same choice is made in decryptV2 and encrypt.
        if (AndroidUtil.isPreP()) {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM, "BC");
        } else {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        }

        // If the contact's stored key does not parse, getPublicKeyFromString refreshes the profile
        // and retries, throwing EncryptionNoPublicKeyException when it still fails.
        PublicKey pk = getPublicKeyFromString(contact.getPublicKey(), contact);

        sig.initVerify(pk);

        // V1 has no content length, so the ciphertext runs to end of stream. Chunks are fed to the
        // signature and written out as they decrypt; only the final block waits for verify.
        while ((read = in.read(buff)) != -1) {
            byte[] decrypted = aesCipher.update(buff, 0, read);

            if (decrypted != null) {
                sig.update(decrypted, 0, decrypted.length);

                out.write(decrypted);
            }
        }

        // Removes the PKCS5 padding. A wrong key or damaged data usually surfaces here as
        // BadPaddingException.
        byte[] doFinal = aesCipher.doFinal();

        sig.update(doFinal, 0, doFinal.length);

        if (!sig.verify(signArray)) {
            logger.error("signature not valid");

            throw new EncryptionWrongSignException();
        }

        out.write(doFinal);

        out.flush();
        out.close();
        // Closes the caller's output and the original input stream, so callers must not reuse
        // them.
        orgIn.close();
    }

    /**
     * Reads a V2 container: byte version 1, then a byte package marker. For package B come a short
     * count and entries of UTF hash, an int length with the wrapped sender key, a boolean, and
     * optionally an int length with the wrapped copy of my key as the sender holds it. Then come
     * an int length with the IV, an int content size with the ciphertext, and an int length with
     * the signature. The working key starts as the sender's stored member key and is replaced by
     * the unwrapped key from my B entry.
     */
    private void decryptV2(DataInputStream in, InputStream orgIn, OutputStream out, String myHash, Contact contact, @Nullable Bubble bubble)
            throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, EncryptionNoMyHashException,
            EncryptionUnknownProtocolVersionException, EncryptionUnknownProtocolException, EncryptionNoCorrectPrivateKeyException,
            NoSuchProviderException, SignatureException, EncryptionWrongSignException, EncryptionOldProtocolException,
            EncryptionNoOpponentKeyException, EncryptionNoPublicKeyException {
        Cipher rsaCipher = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION);

        int version = in.readByte();

        if (version != PROTOCOL_VERSION_V2) {
            if (PROTOCOL_VERSION_V2 < version) {
                throw new EncryptionUnknownProtocolVersionException();
            }

            if (version < PROTOCOL_VERSION_V2) {
                throw new EncryptionOldProtocolException();
            }
        }

        byte packageMarker = in.readByte();

        logger.debug("decryptV2 packageMarker {}, name {}", (int) packageMarker, packageMarker == PACKAGE_MARKER_A ? "A" : packageMarker == PACKAGE_MARKER_B ? "B" : "Unknown");

        logger.debug("decryptV2 bubble {}, name {}",
                (bubble == null ? null : bubble.getId()),
                (bubble == null ? null : BubbleUtils.getBubbleName(bubble))
        );

        byte[] key = null;
        BubbleMember customBubbleMember = null;

        if (bubble != null) {
            // Looks up the sender's member record in this bubble. A missing record, an empty key
            // or a Base64 failure all leave key null.
            customBubbleMember = BubbleUtils.findBubbleMember(contact, bubble);

            if (customBubbleMember == null) {
                logger.error("decryptV2 bubble member is null");
            } else if (TextUtils.isEmpty(customBubbleMember.getKey())) {
                logger.error("decryptV2 bubble member key is null");
            } else {
                try {
                    key = Base64.decode(customBubbleMember.getKey(), Base64.DEFAULT);
                } catch (Exception e) {
                    logger.error("decryptV2 unable to decode key");
                    key = null;
                }
            }
        }

        logger.debug("decryptV2 initial bubble member key for decrypt {}", describeKey(key));

        byte[] recipientKeyBuffRSAEncrypted = null;
        byte[] senderKeyBuffRSAEncrypted = null;
        boolean hasMyMemberKey = true;

        // Package A holds no key data, so the stored member key of the sender is the only way to
        // decrypt.
        if (packageMarker == PACKAGE_MARKER_A) {
            if (key == null) {
                throw new EncryptionNoOpponentKeyException("P A");
            }
        } else if (packageMarker == PACKAGE_MARKER_B) {
            short recipientCount = in.readShort();

            logger.debug("decryptV2 recipientCount {}", recipientCount);

            boolean hasAesForMe = false;

            // Each entry is read completely even when it belongs to someone else, since the next
            // entry or the IV follows right after it.
            for (int i = 0; i < recipientCount; i++) {
                String hash = in.readUTF();

                int length = in.readInt();

                byte[] senderKeyBuffRSAEncryptedLocal = readBlock(in, length);

                boolean hasMemberKey = in.readBoolean();

                // A later entry with my hash overwrites an earlier one.
                boolean forMy = myHash.equals(hash);

                if (!hasAesForMe && forMy) {
                    hasAesForMe = true;
                }

                if (forMy) {
                    senderKeyBuffRSAEncrypted = senderKeyBuffRSAEncryptedLocal;
                    hasMyMemberKey = hasMemberKey;
                }

                logger.debug("decryptV2 userHash {}, forMy {}, hasMemberKey {}", hash, forMy, hasMemberKey);

                if (hasMemberKey) {
                    length = in.readInt();

                    byte[] recipientKeyBuffRSAEncryptedLocal = readBlock(in, length);

                    if (forMy) {
                        recipientKeyBuffRSAEncrypted = recipientKeyBuffRSAEncryptedLocal;
                    }
                }
            }

            // The sender has an entry for me but no copy of my key. markBubbleMemberForSendKey
            // flags the sender's member record. In encrypt, members with markForSend set are
            // exactly the ones that get a package B entry, so my key can reach them.
            if (hasAesForMe && !hasMyMemberKey) {
                mBubbleManager.markBubbleMemberForSendKey(customBubbleMember, true, "hasAesForMe && !hasMyMemberKey");
            }

            // With no entry addressed to me, decryption falls back to the stored sender key. If
            // there is none, EncryptionNoOpponentKeyException is thrown with reason P B.
            if (!hasAesForMe) {
                if (key == null) {
                    throw new EncryptionNoOpponentKeyException("P B");
                }
            }

            byte[] recipientAesKey = null;

            // The recipient key is the copy of my bubble key that the sender holds. If it cannot
            // be unwrapped or differs from my current bubble key, the sender is flagged for a
            // resend. This loop reads the cached field directly, so with an empty cache no key is
            // tried and the sender is flagged.
            if (recipientKeyBuffRSAEncrypted != null) {
                logger.debug("decryptV2 recipientKeyBuffRSAEncrypted {}", StringUtils.bytesToHex(recipientKeyBuffRSAEncrypted));

                for (int i = 0; i < myPrivateKeys.size(); i++) {
                    PrivateKey myPrivateKey = myPrivateKeys.get(i);

                    logger.debug("decryptV2 Decrypt with private №{}", i);

                    rsaCipher.init(Cipher.DECRYPT_MODE, myPrivateKey);

                    try {
                        byte[] decodedKey = rsaCipher.doFinal(recipientKeyBuffRSAEncrypted);

                        recipientAesKey = decodedKey;
                    } catch (Exception e) {
                        logger.error("Wrong private key, because", e);
                    }

                    if (recipientAesKey != null) {
                        break;
                    }
                }

                if (recipientAesKey == null) {
                    mBubbleManager.markBubbleMemberForSendKey(customBubbleMember, true, "recipientAesKey is null");
                } else {
                    byte[] myBubbleKey = null;

                    try {
                        if (bubble != null && !TextUtils.isEmpty(bubble.getKey())) {
                            myBubbleKey = Base64.decode(bubble.getKey(), Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        logger.error("decryptV2 unable to decode my key", e);
                        myBubbleKey = null;
                    }

                    if (myBubbleKey == null) {
                        logger.error("decryptV2 myBubbleKey is null");
                    } else if (!Arrays.equals(myBubbleKey, recipientAesKey)) {
                        mBubbleManager.markBubbleMemberForSendKey(customBubbleMember, true, "myBubbleKey and recipientAesKey not equal");
                    }
                }

                logger.debug("decryptV2 recipientAesKey {}", describeKey(recipientAesKey));
            }
            logger.debug("decryptV2 senderKeyBuffRSAEncrypted null? {}, recipientKeyBuffRSAEncrypted null? {}", senderKeyBuffRSAEncrypted == null, recipientKeyBuffRSAEncrypted == null);

            byte[] senderAesKey = null;

            // Also fills the cache when it is empty, so the loop above and this one can see
            // different lists on the first call.
            List<PrivateKey> privateKeys = getMyPrivateKeys();

            logger.debug("decryptV2 private keys count {}", privateKeys.size());

            if (senderKeyBuffRSAEncrypted != null) {
                logger.debug("decryptV2 senderKeyBuffRSAEncrypted {}", StringUtils.bytesToHex(senderKeyBuffRSAEncrypted));

                for (int i = 0; i < privateKeys.size(); i++) {
                    PrivateKey myPrivateKey = privateKeys.get(i);

                    logger.debug("decryptV2 Decrypt with private №{}", i);

                    rsaCipher.init(Cipher.DECRYPT_MODE, myPrivateKey);

                    try {
                        senderAesKey = rsaCipher.doFinal(senderKeyBuffRSAEncrypted);
                    } catch (Exception e) {
                        logger.error("Wrong private key, because", e);
                    }

                    if (senderAesKey != null) {
                        break;
                    }
                }

                // An entry was addressed to me but none of the stored private keys opens it, so
                // the package cannot be read.
                if (senderAesKey == null) {
                    throw new EncryptionNoCorrectPrivateKeyException();
                }

                key = senderAesKey;

                // Stores the sender's key on their member record, so later package A messages from
                // the same sender decrypt without a key block.
                mBubbleManager.updateBubbleMemberKey(customBubbleMember, Base64.encodeToString(senderAesKey, Base64.DEFAULT));

                logger.debug("decryptV2 senderAesKey {}", describeKey(senderAesKey));
            }
        }

        // Reached with reason T when the marker is neither A nor B and no stored sender key
        // exists, since neither branch above assigned one.
        if (key == null) {
            throw new EncryptionNoOpponentKeyException("T");
        }

        logger.debug("decryptV2 trying to decrypt with key {}", describeKey(key));

        int length = in.readInt();

        byte[] ivBuff = readBlock(in, length);

        logger.debug("decryptV2 iv {}", StringUtils.bytesToHex(ivBuff));

        IvParameterSpec iv = new IvParameterSpec(ivBuff);

        SecretKeySpec aesKey = new SecretKeySpec(key, AES_KEY_GENERATOR);

        Cipher aesCipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);

        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, iv);

        // The content size bounds the ciphertext read, because the signature follows it in the
        // same stream.
        int encryptedContentSize = in.readInt();

        logger.debug("decryptV2 encryptedContentSize {}", encryptedContentSize);

        if (encryptedContentSize < 0) {
            throw new IOException("Invalid encrypted content size " + encryptedContentSize);
        }

        Signature sig;

        if (AndroidUtil.isPreP()) {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM, "BC");
        } else {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        }

        PublicKey pk = getPublicKeyFromString(contact.getPublicKey(), contact);

        sig.initVerify(pk);

        int read;
        int readFull = 0;
        int readParts;
        byte[] buff = new byte[1024];

        // Reads in chunks of at most 1024 bytes until exactly the declared size is read. For
        // example, 2500 bytes are read as 1024, 1024 and 452. A stream that ends early throws
        // EOFException.
        while (encryptedContentSize != readFull) {
            readParts = encryptedContentSize - readFull;

            if (readParts >= 1024) {
                readParts = 1024;
            }

            read = in.read(buff, 0, readParts);

            if (read == -1) {
                throw new EOFException();
            }

            readFull += read;

            byte[] decrypted = aesCipher.update(buff, 0, read);

            if (decrypted != null) {
                sig.update(decrypted, 0, decrypted.length);
                out.write(decrypted);
            }
        }

        byte[] doFinal = aesCipher.doFinal();

        sig.update(doFinal, 0, doFinal.length);

        length = in.readInt();

        byte[] sign = readBlock(in, length);

        logger.debug("decryptV2 sign {}", StringUtils.bytesToHex(sign));

        // Verification covers the decrypted plaintext, matching encrypt, which signs the
        // plaintext. The final block is written only after verify succeeds.
        if (!sig.verify(sign)) {
            logger.error("signature not valid");

            throw new EncryptionWrongSignException();
        }

        out.write(doFinal);
        out.flush();
        out.close();
        orgIn.close();
    }


    /**
     * Wraps the input in a DataInputStream, reads the int marker and passes both the wrapper and
     * the original stream on, so the chosen reader can close the original. Returns the marker so
     * callers can tell V1 from V2 content.
     */
    private int decrypt(InputStream orgIn, OutputStream out, String myHash, Contact contact, @Nullable Bubble bubble)
            throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, EncryptionNoMyHashException,
            EncryptionUnknownProtocolVersionException, EncryptionUnknownProtocolException, EncryptionNoCorrectPrivateKeyException,
            NoSuchProviderException, SignatureException, EncryptionWrongSignException, EncryptionOldProtocolException,
            EncryptionNoOpponentKeyException, EncryptionNoPublicKeyException {
        DataInputStream in = new DataInputStream(orgIn);

        int protocolVersion = in.readInt();

        if (protocolVersion == PROTOCOL_MARKER_V1) {
            decryptV1(in, orgIn, out, myHash, contact);
        } else if (protocolVersion == PROTOCOL_MARKER_V2) {
            decryptV2(in, orgIn, out, myHash, contact, bubble);
        } else {
            throw new EncryptionUnknownProtocolException();
        }

        return protocolVersion;
    }

    /**
     * Encrypts a string as UTF-8 bytes into an in-memory V2 container and returns the raw bytes;
     * callers add the Base64.
     */
    private byte[] encrypt(Bubble bubble, String valueToEncrypt, List<Pair<BubbleMember, PublicKey>> destinations)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException, NoSuchProviderException, SignatureException {
        mBubbleManager.generateBubbleKeyAndMarkForSendIfNeed(bubble);

        logger.debug("encrypt before {}", valueToEncrypt);

        InputStream in = new ByteArrayInputStream(valueToEncrypt.getBytes("UTF-8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        encrypt(bubble, in, out, destinations);

        return out.toByteArray();
    }


    /**
     * Returns the raw 32-byte encoding of a new AES-256 key.
     */
    public byte[] generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance(AES_KEY_GENERATOR);

        generator.init(AES_KEY_SIZE);

        SecretKey secretKey = generator.generateKey();

        return secretKey.getEncoded();

    }

    public String generateAesKeyWithBase64() throws NoSuchAlgorithmException {
        byte[] aesKey = generateAesKey();

        return Base64.encodeToString(aesKey, Base64.DEFAULT);
    }

    /**
     * Writes the V2 container. The body is encrypted with the bubble's own key. Package A is
     * written when no non-self member is marked for sending; otherwise package B lists each marked
     * member with my key and their stored key, both wrapped with their public key. Then come the
     * random IV, the ciphertext length and ciphertext, and a signature over the plaintext made
     * with private key slot 0. Closes both input and output.
     */
    private void encrypt(Bubble bubble, InputStream orgIn, OutputStream orgOut, List<Pair<BubbleMember, PublicKey>> destinations)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, IOException, NoSuchProviderException, SignatureException, OutOfMemoryError {
        Cipher rsaCipher = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION);


        // The bubble must already have a Base64 key. The callers run
        // generateBubbleKeyAndMarkForSendIfNeed first for this reason.
        byte[] key = Base64.decode(bubble.getKey(), Base64.DEFAULT);

        SecretKeySpec aesKey = new SecretKeySpec(key, AES_KEY_GENERATOR);

        logger.debug("encrypt initial myKey {}", describeKey(key));

        DataOutputStream out = new DataOutputStream(orgOut);

        List<Pair<BubbleMember, PublicKey>> forSend = new ArrayList<>();

        // Reloads the bubble and drops its cached member list. The destination pairs were built
        // earlier, so the mark flags read below come from those member objects.
        bubble.refresh();
        bubble.resetBubbleMemberList();

        for (Pair<BubbleMember, PublicKey> pair : destinations) {
            // Only members flagged for sending get an entry, and the user's own member record
            // never does.
            if (pair.first.getMarkForSend() && !pair.first.getContact().getIsMe()) {
                forSend.add(new Pair<>(pair.first, pair.second));
            }
        }

        logger.debug("encrypt marked/destination {}/{}", forSend.size(), destinations.size());

        boolean forAPackage = forSend.isEmpty();

        out.writeInt(PROTOCOL_MARKER_V2);
        out.writeByte(PROTOCOL_VERSION_V2);
        out.writeByte(forAPackage ? PACKAGE_MARKER_A : PACKAGE_MARKER_B);

        logger.debug("encrypt forAPackage {}", forAPackage);

        if (!forAPackage) {
            // Written as a short, matching readShort in decryptV2.
            out.writeShort(forSend.size());

            logger.debug("encrypt B, write marked size {}", forSend.size());

            for (Pair<BubbleMember, PublicKey> pair : forSend) {
                BubbleMember customBubbleMember = pair.first;
                PublicKey pk = pair.second;

                Contact contact = customBubbleMember.getContact();
                // The same hashing as getMyHash on the receiving side, so the receiver finds its
                // entry by comparing the two hash strings.
                String userHash = convertJidToHash(UserHashUtils.getUserHashJidFrom(contact));

                logger.debug("encrypt B, write hash {}, name {}, member id {}, markForSend {}", userHash, ContactsUtil.getContactName(contact), customBubbleMember.getId(), customBubbleMember.getMarkForSend());

                out.writeUTF(userHash);

                rsaCipher.init(Cipher.ENCRYPT_MODE, pk);

                logger.debug("encrypt B, encrypt my key {}", describeKey(key));

                // Each entry wraps my bubble key for this member. The receiver adopts it as my
                // member key in their copy of the bubble.
                byte[] encryptedMyBubbleKey = rsaCipher.doFinal(key);

                out.writeInt(encryptedMyBubbleKey.length);
                out.write(encryptedMyBubbleKey);

                logger.debug("encrypt B, write my key encrypted with RSA {}", StringUtils.bytesToHex(encryptedMyBubbleKey));

                boolean hasMemberKey = !TextUtils.isEmpty(customBubbleMember.getKey());

                out.writeBoolean(hasMemberKey);

                logger.debug("encrypt B, write hasMemberKey {}", hasMemberKey);

                if (hasMemberKey) {
                    byte[] memberKeyBytes = Base64.decode(customBubbleMember.getKey(), Base64.DEFAULT);

                    logger.debug("encrypt B, encrypt member key {}", describeKey(memberKeyBytes));

                    byte[] encryptedMemberBubbleKey = rsaCipher.doFinal(memberKeyBytes);

                    out.writeInt(encryptedMemberBubbleKey.length);
                    out.write(encryptedMemberBubbleKey);

                    logger.debug("encrypt B, write member key encrypted with RSA {}", StringUtils.bytesToHex(encryptedMemberBubbleKey));
                }
            }

            logger.debug("encrypt B, metadata size {}", out.size());
        }

        //Encrypt aes
        Cipher aesCipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);

        // No IV is passed, so the cipher generates a random one. getIV returns it for the header
        // so the receiver can initialize with it.
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);

        byte[] ivBuff = aesCipher.getIV();

        logger.debug("encrypt write iv {}", StringUtils.bytesToHex(ivBuff));

        out.writeInt(ivBuff.length);
        out.write(ivBuff);

        //ENCRYPTION STARTS

        PrivateKey myPrivateKey = getMyActualPrivateKey();

        // The signer uses slot 0, which is always the newest private key. That key pairs with the
        // public key published last.
        Signature sig;

        if (AndroidUtil.isPreP()) {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM, "BC");
        } else {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        }

        sig.initSign(myPrivateKey, new SecureRandom());

        int read;
        byte[] buff = new byte[1000];
        // The ciphertext is buffered because its length has to be written before it. The whole
        // encrypted content is held in memory, which is how OutOfMemoryError reaches
        // getEncryptedFile for large files.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while ((read = orgIn.read(buff)) != -1) {
            byte[] encryptedPart = aesCipher.update(buff, 0, read);
            // Signs the plaintext chunk, not the ciphertext, because decryptV1 and decryptV2
            // verify over what they decrypt.
            sig.update(buff, 0, read);

            if (encryptedPart != null) {
                bos.write(encryptedPart);
            }
        }

        byte[] encryptedWithAesMessage = aesCipher.doFinal();
        bos.write(encryptedWithAesMessage);

        out.writeInt(bos.size());

        bos.writeTo(out);

        byte[] sign = sig.sign();

        out.writeInt(sign.length);
        out.write(sign);

        //ENCRYPTION END
        logger.debug("encrypt full message size {}", out.size());

        out.flush();
        out.close();
        orgIn.close();
        orgOut.flush();
        orgOut.close();
    }


    /**
     * Reloads the bubble by the message's bubble id and delegates to the bubble overload.
     */
    private List<Pair<BubbleMember, PublicKey>> prepareDestination(Message message) {
        Bubble bubble = mBubbleManager.load(message.getBubbleId());

        return prepareDestination(bubble);
    }

    /**
     * Collects every member of the bubble, including the user, whose contact has a non-blank
     * public key that parses. Members with blank or unparsable keys are skipped, the second case
     * with a log entry. The row count query only feeds the log line.
     */
    private List<Pair<BubbleMember, PublicKey>> prepareDestination(Bubble bubble) {
        logger.debug("prepareDestination for {}", bubble.getId());

        List<Pair<BubbleMember, PublicKey>> result = new ArrayList<>();

        bubble.refresh();

        long count = mCoreService.getDaoSession().getBubbleMemberDao().queryBuilder().where(
            BubbleMemberDao.Properties.BubbleId.eq(bubble.getId())).count();

        logger.debug("prepareDestination for bubble {}, after refresh {}, from query {}", PrintUtils.formatString(bubble), Integer.valueOf(bubble.getBubbleMemberList().size()), Long.valueOf(count));

        for (BubbleMember aBubbleMember : bubble.getBubbleMemberList()) {
            aBubbleMember.refresh();

            Contact contact = aBubbleMember.getContact();
            String publicKeyString = contact.getPublicKey();

            logger.debug("prepareDestination public key for {}", PrintUtils.formatString(contact));

            if (StringUtils.isNotBlank(publicKeyString)) {
                PublicKey pk = getPublicKeyFromString(contact.getPublicKey());

                if (pk != null) {
                    result.add(new Pair<>(aBubbleMember, pk));
                } else {
                    logger.error("prepareDestination publicKey for {} is null", PrintUtils.formatString(contact));
                }

            }
        }

        return result;
    }


    /**
     * Returns a new stanza with the original's type, id and addresses and the given text as body.
     * No extensions are copied.
     */
    public org.jivesoftware.smack.packet.Message createDebugMessage(org.jivesoftware.smack.packet.Message originMessage, String message) {
        org.jivesoftware.smack.packet.Message attention = new org.jivesoftware.smack.packet.Message();

        attention.setType(originMessage.getType());
        attention.setStanzaId(originMessage.getStanzaId());
        attention.setTo(originMessage.getTo());
        attention.setFrom(originMessage.getFrom());
        attention.setBody(message);

        return attention;
    }

    /**
     * Same addressing copy as createDebugMessage, with the localized protocol-update notice as
     * body.
     */
    private org.jivesoftware.smack.packet.Message createSecurityUpdateMessage(org.jivesoftware.smack.packet.Message originMessage) {
        org.jivesoftware.smack.packet.Message attention = new org.jivesoftware.smack.packet.Message();

        attention.setType(originMessage.getType());
        attention.setStanzaId(originMessage.getStanzaId());
        attention.setTo(originMessage.getTo());
        attention.setFrom(originMessage.getFrom());
        attention.setBody(getContext().getString(R.string.security_unsuitable_protocol_need_update));

        return attention;
    }

    /**
     * Generates a new key pair only when none of the stored private keys matches the profile's
     * public key. Returns the new Base64 public key, or null both when the keys already match and
     * when generation fails.
     */
    public String generatePainKeysIfNeed() {
        logger.debug("generatePainKeysIfNeed");

        if (!checkMyKeyPairs()) {
            return generatePairKeys();
        } else {
            return null;
        }
    }

    /**
     * Creates an RSA pair, rotates the private key slots and stores the new private key in slot 0,
     * encrypted with the device password. Returns the Base64 public key but does not publish it;
     * generatePairKeysWithSave does that.
     */
    public String generatePairKeys() {
        synchronized (myPrivateKeys) {
            try {
                logger.debug("generatePairKeys");

                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RSA_KEY_GENERATOR);

                keyGen.initialize(RSA_KEY_SIZE);

                KeyPair keyPair = keyGen.genKeyPair();

                byte[] publicKey = keyPair.getPublic().getEncoded();
                byte[] privateKey = keyPair.getPrivate().getEncoded();

                //Public
                String publicKeyString = Base64.encodeToString(publicKey, Base64.DEFAULT);


                //Private
                String privateKeyString = Base64.encodeToString(privateKey, Base64.DEFAULT);

                // Shift the stored private keys one slot back, dropping the oldest
                for (int i = PRIVATE_KEY_BUFFER_SIZE - 1; i > 0; i--) {
                    // Runs for i = 2 then 1, so slot 1 moves to slot 2 and then slot 0 moves to
                    // slot 1. With keys k0, k1, k2 the result is new, k0, k1 and k2 is dropped. A
                    // blank source leaves the target slot unchanged.
                    String keyPreviDecr = mSettingsHelperPref.getSetting("KEY_PRIVATE_KEY" + (i - 1), "");

                    if (StringUtils.isNotBlank(keyPreviDecr)) {
                        mSettingsHelperPref.setSetting("KEY_PRIVATE_KEY" + i, keyPreviDecr);
                    }
                }

                mSettingsHelperPref.setSetting("KEY_PRIVATE_KEY" + 0, encodeLocalPrivateKey(privateKey));

                // Clears the cache so the next getMyPrivateKeys reloads all slots, and removes my
                // bubble keys, since peers must receive keys wrapped for the new pair.
                myPrivateKeys.clear();
                mBubbleManager.removeAllMyBubblesKeys();

                return publicKeyString;
            } catch (Exception e) {
                logger.error("Error while generate new keys pair", e);

                return null;
            }
        }
    }

    /**
     * Publishes the new public key through the profile manager only when generation succeeded.
     */
    public void generatePairKeysWithSave() {
        String publicKey = generatePairKeys();

        if (publicKey != null) {
            mProfileManager.updateMyPublicKey(publicKey, null);
        }
    }

    /**
     * Hex of the digest of the JID. BigInteger drops leading zeros, so a hash can be shorter than
     * 32 characters. Sender and receiver share this method, so their strings still match.
     * Synchronized because mDigest is shared with getDevicePassword.
     */
    private synchronized String convertJidToHash(String jid) {
        mDigest.update(jid.getBytes(), 0, jid.length());

        return new BigInteger(1, mDigest.digest()).toString(16);
    }

    /**
     * Parses a Base64 X.509 RSA public key. Any failure, including a null or malformed key, is
     * logged and returns null.
     */
    private PublicKey getPublicKeyFromString(String key) {
        try {
            byte[] sigBytes = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(sigBytes);
            KeyFactory keyFact = KeyFactory.getInstance(RSA_KEY_GENERATOR);

            return keyFact.generatePublic(x509KeySpec);
        } catch (Exception e) {
            logger.error("Error while getPublicKey", e);

            return null;
        }
    }

    /**
     * On a parse failure it reconnects, refreshes the contact from their profile synchronously and
     * parses the updated key. It throws EncryptionNoPublicKeyException only when that also fails.
     */
    private PublicKey getPublicKeyFromString(String key, Contact contact) throws EncryptionNoPublicKeyException {
        PublicKey result = getPublicKeyFromString(key);

        if (result != null) {
            return result;
        } else {
            logger.error("Error when getPublicKey, try to update profile");

            mConnectionManager.forceConnect("getPublicKeyFromString", false);

            mContactsManager.updateContactInfoFromProfileSync(contact);

            result = getPublicKeyFromString(contact.getPublicKey());

            if (result == null) {
                throw new EncryptionNoPublicKeyException();
            }

            return result;
        }
    }

    /**
     * Builds a JID from the stored hash setting plus a fixed server suffix and hashes it the same
     * way encrypt hashes recipients, so the two can be compared.
     */
    private String getMyHash() {
        String myHash = mSettingsHelperPref.getSetting("my_hash", "");

        return convertJidToHash(myHash + "@messenger.example");
    }

    /**
     * Decodes only slot 0. Any failure, including an empty slot, returns null.
     */
    private PrivateKey getMyActualPrivateKey() {
        String encodedKey = mSettingsHelperPref.getSetting("KEY_PRIVATE_KEY" + 0, "");

        PrivateKey pk = null;

        try {
            byte[] decodedKey = decodeLocalPrivateKey(encodedKey);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey);
            KeyFactory kf = KeyFactory.getInstance(RSA_KEY_GENERATOR);

            pk = kf.generatePrivate(keySpec);
        } catch (Exception e) {
            logger.error("Error while getMyActualPrivateKey", e);

            pk = null;
        }

        return pk;
    }

    /**
     * Fills the cache once from all slots. Slots that are blank or fail to decode are skipped, so
     * list positions need not match slot numbers. Returns the shared list itself, which callers
     * iterate outside the lock.
     */
    private List<PrivateKey> getMyPrivateKeys() {
        synchronized (myPrivateKeys) {
            if (myPrivateKeys.isEmpty()) {
                for (int i = 0; i < PRIVATE_KEY_BUFFER_SIZE; i++) {
                    String encodedKey = mSettingsHelperPref.getSetting("KEY_PRIVATE_KEY" + i, "");

                    if (StringUtils.isNotBlank(encodedKey)) {
                        PrivateKey pk = null;

                        try {
                            byte[] decodedKey = decodeLocalPrivateKey(encodedKey);
                            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey);
                            KeyFactory kf = KeyFactory.getInstance(RSA_KEY_GENERATOR);

                            pk = kf.generatePrivate(keySpec);
                        } catch (Exception e) {

                            logger.error("Error while getMyPrivateKey", e);
                        }

                        if (pk != null) {
                            myPrivateKeys.add(pk);
                        }
                    }
                }
            }

            return myPrivateKeys;
        }
    }

    /**
     * Returns true as soon as one stored private key decrypts a test string encrypted with the
     * profile's current public key. Any exception for a key counts as a mismatch, and an empty key
     * list returns false.
     */
    private boolean checkMyKeyPairs() {
        List<PrivateKey> privateKeys = getMyPrivateKeys();

        for (PrivateKey privateKey : privateKeys) {
            try {
                byte[] testMessage;
                byte[] encrypted;

                // Parsed again for every private key. A null result makes the cipher setup throw,
                // which is caught and counted as a mismatch.
                PublicKey pk = getPublicKeyFromString(mProfileManager.getMyProfile().getPublicKey());

                // Encrypt
                Cipher rsaCipher = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION);

                rsaCipher.init(Cipher.ENCRYPT_MODE, pk);

                testMessage = TEST_MESSAGE_TO_CHECK_KEYS.getBytes("UTF-8");
                encrypted = rsaCipher.doFinal(testMessage);

                // Decrypt
                Cipher decryptCipher = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION);

                decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);

                byte[] decrypted = decryptCipher.doFinal(encrypted);
                String message2 = new String(decrypted);

                boolean isCorrect = TEST_MESSAGE_TO_CHECK_KEYS.equals(message2);

                logger.debug("checkMyKeyPairs expected {} actual {} is correct {}", TEST_MESSAGE_TO_CHECK_KEYS, message2, isCorrect);

                if (isCorrect) {
                    return true;
                }
            } catch (Exception e) {
                logger.debug("Error while check my keys pair");
            }
        }

        return false;
    }


    /**
     * Encrypts the PKCS#8 key bytes with AES-CBC, using the derived device password as key and the
     * fixed IV, and returns Base64 text for the settings store.
     */
    private String encodeLocalPrivateKey(byte[] originKey) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        byte[] password = getDevicePassword();

        IvParameterSpec iv = new IvParameterSpec(VECTOR);

        SecretKeySpec aesKey = new SecretKeySpec(password, AES_KEY_GENERATOR);

        Cipher aesCipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);

        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);

        byte[] encrypted = aesCipher.doFinal(originKey);

        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * The inverse of encodeLocalPrivateKey. If the token password or Android ID changed, the
     * derived key differs and decryption fails. Callers log that and skip the slot.
     */
    private byte[] decodeLocalPrivateKey(String encodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        byte[] password = getDevicePassword();

        IvParameterSpec iv = new IvParameterSpec(VECTOR);
        SecretKeySpec aesKey = new SecretKeySpec(password, AES_KEY_GENERATOR);

        Cipher aesCipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);

        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, iv);

        byte[] decodedKey = aesCipher.doFinal(Base64.decode(encodedKey, Base64.DEFAULT));

        return decodedKey;
    }

    /**
     * Derives the key as the digest of the token keeper's password followed by the Android ID and
     * caches it. The 16-byte digest becomes an AES-128 key in the local key encoding.
     */
    private synchronized byte[] getDevicePassword() {
        if (mDevicePassword == null) {
            String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            String passwordString = mCoreService.getTokenKeeper().getPassword() + androidId;

            mDigest.update(passwordString.getBytes(), 0, passwordString.length());

            mDevicePassword = mDigest.digest();
        }

        logger.debug("getDevicePassword password size {}", mDevicePassword.length);

        return mDevicePassword;
    }

    /**
     * Encrypts the two users' hashes, sorted and joined with a comma, for the main one-to-one
     * bubble. Sorting makes both sides build the same text whoever generates it; hashes b1 and a9
     * give a9,b1. Returns null on any failure.
     */
    public String generatePayload(Contact contact) {
        Bubble bubble = mBubbleManager.getOrCreateMainSingle(contact);

        List<String> sortingList = new ArrayList<>();

        sortingList.add(mProfileManager.getMyHash());
        sortingList.add(contact.getUserHash());

        Collections.sort(sortingList);

        String message = TextUtils.join(",", sortingList);

        try {
            String payload = encrypt(message, bubble);

            return payload;
        } catch (Exception e) {
            logger.error("Error while generatePayload", e);

            return null;
        }
    }

    /**
     * Decrypts the payload from this contact and compares it with the same sorted, comma-joined
     * pair of hashes. Any failure, including a bad signature, returns false.
     */
    public boolean checkPayload(Contact contact, String altPayload) {
        try {
            Bubble bubble = mBubbleManager.getOrCreateMainSingle(contact);
            byte[] encryptionBody = Base64.decode(altPayload, Base64.DEFAULT);
            InputStream in = new ByteArrayInputStream(encryptionBody);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            decrypt(in, out, getMyHash(), contact, bubble);

            byte[] bodyDecrypted = out.toByteArray();

            String decryptedMessage = new String(bodyDecrypted, "UTF-8");
            List<String> sortingList = new ArrayList<>();

            sortingList.add(mProfileManager.getMyHash());
            sortingList.add(contact.getUserHash());

            Collections.sort(sortingList);

            String message = TextUtils.join(",", sortingList);

            return decryptedMessage.equals(message);
        } catch (Exception e) {
            logger.error("Error while check payload ", e);

            return false;
        }
    }

    // Reads a length-prefixed block, growing the buffer only as data actually arrives
    private static byte[] readBlock(DataInputStream in, int length) throws IOException {
        // Negative lengths from corrupt or foreign data are rejected before any allocation.
        if (length < 0) {
            throw new IOException("Invalid block length " + length);
        }

        // Initial capacity is capped at 1024, so a huge declared length fails with EOFException
        // once the data runs out instead of allocating that length up front.
        ByteArrayOutputStream block = new ByteArrayOutputStream(Math.min(length, 1024));
        byte[] buff = new byte[1024];
        int remaining = length;

        // Loops because read may return fewer bytes than asked for. For example, a 300-byte block
        // can arrive as reads of 200 and 100.
        while (remaining > 0) {
            int read = in.read(buff, 0, Math.min(remaining, buff.length));

            if (read == -1) {
                throw new EOFException();
            }

            block.write(buff, 0, read);
            remaining -= read;
        }

        return block.toByteArray();
    }

    // Describes a key for logging without revealing its bytes
    private static String describeKey(byte[] key) {
        // For example, a 256-bit AES key is logged as 32 bytes.
        return key == null ? "null" : key.length + " bytes";
    }
}
