// Stand-in for a call's media: it carries NO audio or video. The served WebRTC library's peer
// connection needs its native code, which does not load on the JVM, and the media path (microphone,
// camera, network transport) is the device's. Written from CallService's calls: once a call is
// accepted the two apps exchange session descriptions over the call's own signalling (offerData,
// answerData, encrypted as every call data message), and the link then counts as connected, as a
// peer connection reports ICE connected. The descriptions name the call only.
package host.media;

import com.brivirio.messenger.module.call.CallEnum;

public class CallMedia {

    /** Sends one description to the peer. */
    public interface Signalling {
        void send(CallEnum type, String description);
    }

    private final String mCallId;
    private final Signalling mSignalling;
    private boolean mConnected;

    public CallMedia(String callId, Signalling signalling) {
        mCallId = callId;
        mSignalling = signalling;
    }

    /** The caller's side offers once the call is accepted. */
    public void offer() {
        mSignalling.send(CallEnum.offerData, describe());
    }

    /**
     * A description from the peer: an offer is answered. The link is connected once each side
     * has the other's description.
     */
    public void onRemoteDescription(CallEnum type) {
        if (CallEnum.offerData.equals(type)) {
            mSignalling.send(CallEnum.answerData, describe());
        }
        mConnected = true;
    }

    public boolean isConnected() {
        return mConnected;
    }

    private String describe() {
        return "call " + mCallId + "; no media";
    }
}
