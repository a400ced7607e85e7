/*
 * Lets the user pick a chat wallpaper from built-in drawables and a fixed list of remote images,
 * shown as a grid. onCreateView builds the item list and hands it to WallpapersAdapter, with this
 * fragment as the click listener. A picked drawable goes back to the hosting activity at once as a
 * resource ID. A picked URL is first downloaded into the app cache behind a progress dialog and
 * then returned as a file URI. Either way, the result carries whether it applies to all chats, and
 * the activity finishes.
 */
package com.brivirio.messenger.module.gallery.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.module.gallery.BucketsActivity;
import com.brivirio.messenger.module.gallery.GalleryItemDecoration;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.DownloadUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WallpapersFragment extends BaseFragment implements WallpapersClickListener {

    // region Constants

    private static final List<String> WALLPAPERS_URL = new ArrayList<>(Arrays.asList(
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/2451e047882e418db8fe4cd7626f5c5a",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/0c4bd90d2bc64f25acdd08628bccb152",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/a4f2023590de4e6aa9b83feb2b34e0dc",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/738af6ad4fc64a418756d530a6884e4e",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/4be92c45b07448bfb315fe836906cec1",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/078a894d1cd241238f0d59359ac42b6c",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/6afc80f8bfaf4079b77974e44d38f899",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/1c1107f0ae5b4647861c3393c5c41691",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/36dd898c3dc14a61941720736c088a69",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/0bbcb95dc65f46c9ba86be1c3d383712",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/b57089f09b83440c8339d1005455aba7",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/514b13a29a99420c969c27daf519b0da",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/e3479a17e526415ab70f2d186b415249",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/fb5b95d383b44ccea6af8f448497c55a",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/651042c22c0b47d3ba23c8137c9bde25",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/060ef1f7147844cd899a3c92070b4d05",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/8a843580b90342cf91bbff95bff6dfde",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/60fb11bcf5e540a7a91cac1faf7785a6",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/e7c8d91a009f4a009be8a97e7144bb15",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/d4ac7e0e08b9447ca9e3538a876e0ff4",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/d34557f125d5418ba6978ea5a41b7c71",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/059b3d1f73324033b3ff932eee7ef76f",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/1af9ee62ddc746a98c11c650c9807d27",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/e374a0e2a0284823ad09e27bba081e8d",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/2f4aa74717ff4ac48ead04751521846d",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/64e2aaa92489478295b7387fa515fe4e",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/2b0e2378c66b4d5f9d4cfb45e6eac5ca",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/0de85b903f494a628c1947b6a27cb0f4",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/00d41176f5f74ee0a3e769d1e10ba7b5",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/c74fc870ceab4629b08a0ed4b0f7b0c5",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/af64247a69ce4ea8a7d15842eda1aa32",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/82f73ed041634613b4b8ddb90e1c4fcd",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/bedd8b94c2b84b9fb2c95ea702e16419",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/60737d75edf24c2e9037be746dde8c83",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/a1b36fa7b977404b938e32a24d24ccd1",
            "https://storage.wallpapers.example/4629bb924acb4ef7489681b7fe889ed5081e316d/wallpaper/d3df8f70ec824f2ea798696ec87d2019"
    ));

    // endregion

    // region UI

    @Bind(R.id.recyclerView)
    RecycleViewAutoFit mRecyclerView;

    // endregion

    // region Variables

    private WallpapersAdapter mWallpaperAdapter;

    // endregion

    // region Public methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // Binding has to come before mRecyclerView is used on the next lines; the field is null
        // until then.
        ButterKnife.bind(this, view);

        mRecyclerView.setDisplayType(RecycleViewAutoFit.DisplayType.GRID);
        mRecyclerView.addItemDecoration(new GalleryItemDecoration());


        // Reads drawable IDs from the wallpapers array resource. An entry that is not a resource
        // yields the default -1, which is still added as an Integer item.
        TypedArray localWallpapers = getResources().obtainTypedArray(R.array.wallpapers);
        List<Object> wallpapers = new ArrayList<>();
        for (int i = 0; i < localWallpapers.length(); i++) {
            wallpapers.add(localWallpapers.getResourceId(i, -1));
        }
        // The TypedArray must be recycled once read and not used afterwards; by this point all IDs
        // have already been copied into the list.
        localWallpapers.recycle();

        // Local drawables come first and the remote URLs follow, which fixes the order of the
        // grid.
        wallpapers.addAll(WALLPAPERS_URL);

        mWallpaperAdapter = new WallpapersAdapter(wallpapers);
        // The listener is set before the adapter is attached, so every item that gets bound
        // receives a click handler.
        mWallpaperAdapter.setListener(this);

        mRecyclerView.setAdapter(mWallpaperAdapter);

        return view;
    }

    // endregion

    // region Overrides of WallpapersClickListener

    @Override
    public void onWallpaperClick(final Object wallpaper) {

        // The host must be a BucketsActivity, or this cast throws. The all-chats flag is read once
        // at click time and captured, so the download callback returns the value from the moment
        // the user tapped.
        final boolean allChats = ((BucketsActivity) getActivity()).isApplyForAllChats();

        // Drawable picks need no download: the resource ID goes back with gallery type WALLPAPER.
        // The extra keys are plain string literals, so the receiving side must use exactly these
        // strings.
        if (wallpaper instanceof Integer) {
            Intent intent = new Intent();
            intent.putExtra("BucketsActivity.ARG_KEY_GALLERY_TYPE", GalleryManager.GalleryType.WALLPAPER);
            intent.putExtra("ARG_KEY_SELECTED_WALLPAPER_RESOURCE", (int) wallpaper);
            intent.putExtra("ARG_KEY_SELECTED_WALLPAPER_FOR_ALL_CHATS", allChats);
            // setResult must come before finish so that the finishing activity delivers RESULT_OK
            // with this intent.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else if (wallpaper instanceof String) {
            // A URL pick is returned as a downloaded file instead, with gallery type PHOTO.
            String remote = (String) wallpaper;
            // Remote wallpapers are cached under the MD5 of their URL
            String cacheName = StringUtils.MD5(remote);
            // If hashing fails there is no file name, so the click is dropped after logging,
            // before any dialog is shown.
            if (cacheName == null) {
                logger.error("md5 url is null");
                return;
            }

            // getProgressDialog is inherited from the base fragment. The dialog is cancelled in
            // both download callbacks, so it stays up only while the download runs.
            final ProgressDialog progressDialog = getProgressDialog();
            progressDialog.show();

            // The same URL always hashes to the same name, so repeated picks of one wallpaper
            // target one file in the cache directory.
            DownloadUtil.getInstance().download(remote, new File(getActivity().getCacheDir(), cacheName).getAbsolutePath(),
                    new DownloadUtil.DownloadListener() {
                        @Override
                        public void onSuccess(String path) {
                            // The dialog is dismissed first, before the activity may finish.
                            progressDialog.cancel();

                            Intent intent = new Intent();
                            intent.putExtra("BucketsActivity.ARG_KEY_GALLERY_TYPE", GalleryManager.GalleryType.PHOTO);
                            intent.putExtra("ARG_KEY_SELECTED_WALLPAPER_IMAGE", Uri.fromFile(new File(path)).toString());
                            intent.putExtra("BucketsActivity.SKIP_CROP", true);
                            intent.putExtra("ARG_KEY_SELECTED_WALLPAPER_FOR_ALL_CHATS", allChats);
                            FragmentActivity activity = getActivity();
                            // The fragment may have been detached during the download, so
                            // getActivity can be null here; the result is then dropped with only a
                            // log entry.
                            if (activity != null) {
                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish();
                            } else {
                                logger.error("onSuccess - activity is null");
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            // Uses the application instance for the toast, so it does not depend
                            // on the fragment still being attached. The download calls back on its
                            // own thread; showMessage shows the toast from the main one.
                            CommonUtil.showMessage(BriviRioApplication.getInstance(), R.string.error_when_processing_image);
                            progressDialog.cancel();
                        }
                    });


        }
    }

    // endregion
}
