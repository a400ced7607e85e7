// Stand-in for the library life.knowledge4.videotrimmer (not served by any registry here),
// written from the callers in this tree: only the members they use.
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {

    void onVideoPrepared();
}
