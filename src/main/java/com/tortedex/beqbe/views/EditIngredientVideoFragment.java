/*
 * Shows a video in a trimmer view with an editable title and hands the picked video's title and
 * path to the hosting activity. Either factory method stores the arguments, onCreate reads them
 * into initialUri, title and videoTooLong, and onCreateView binds the views, shows a progress
 * dialog and loads initialUri into the trimmer. The trimmer then calls back through
 * OnK4LVideoListener and OnTrimVideoListener, and those callbacks show or hide the progress dialog
 * and report to the listener. The host activity must implement IngredientVideoListener, which
 * onAttach enforces. The dialog is kept in the fragment manager under the tag "ProgressDialog",
 * and both show and hide look it up by that tag.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.itemtouch.MenuListener;
import com.tortedex.beqbe.videotrimmer.K4LVideoTrimmer;
import com.tortedex.beqbe.videotrimmer.listeners.OnK4LVideoListener;
import com.tortedex.beqbe.videotrimmer.listeners.OnTrimVideoListener;

import java.io.File;

public class EditIngredientVideoFragment extends Fragment implements OnK4LVideoListener, OnTrimVideoListener {

    /**
     * Set by the view binding in onCreateView and set back to null by unbind in onDestroyView, so
     * both views are null outside that window.
     */
    K4LVideoTrimmer mVideoTrimmer;
    EditText ingTitleEdit;
    private Unbinder unbinder;

    private Uri selectedUri;
    private String title;
    private Uri initialUri;
    /**
     * True when the video was already judged too long by the caller; it changes how
     * onTrimCancelled reacts.
     */
    private boolean videoTooLong;

    private IngredientVideoListener listener;

    // Reads the video source, the title and the too-long flag from the arguments
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            String filePath = getArguments().getString("file_path");
            Uri fileUri = getArguments().getParcelable("file_uri");
            // The URI comes from exactly one of the two keys. If both keys or neither is present,
            // initialUri stays null and loadVideo receives null.
            if (filePath != null && fileUri == null) {
                initialUri = Uri.fromFile(new File(filePath));
            } else if (filePath == null && fileUri != null) {
                initialUri = fileUri;
            }
            // When true, a finished trim only shows a warning and never reaches the listener's
            // onCancel.
            videoTooLong = getArguments().getBoolean("video_too_long", false);
            title = getArguments().getString("titulo");
        }
    }

    // Releases the trimmer and the view bindings
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The trimmer is destroyed before unbind because unbind sets mVideoTrimmer to null.
        mVideoTrimmer.destroy();
        unbinder.unbind();
        hideProgressDialog();
    }

    public void deleteAction() {
        if (listener != null) {
            listener.onDelete();
        }
    }

    @Override
    public void onVideoPrepared() {
        hideProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ingTitleEdit != null) {
            // The soft keyboard is closed through the title field's window token, so it does not
            // stay open over the next screen.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(ingTitleEdit.getWindowToken(), 0);
            }
        }
        hideProgressDialog();
    }

    @Override
    public void onTrimStarted() {
        showProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTrimCancelled() {
        hideProgressDialog();
        if (videoTooLong) {
            // runOnUiThread makes the Toast run on the main thread, whatever thread the trimmer
            // calls back on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "The video is too long, it has to be 20 seconds max", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onVideoLoadStarted() {
        showProgressDialog();
    }

    public interface IngredientVideoListener extends MenuListener {
        void onVideoReady(String title, String path);
    }

    public void hideProgressDialog() {
        // Once the fragment is detached there is no manager to remove the dialog from, so the call
        // does nothing.
        if(!isAdded()){ return ; }
        FragmentManager fm = getFragmentManager();
        if (fm == null) { return; }
        ProgressDialogFragment fragment = (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialog");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            // commitAllowingStateLoss lets the removal run after state is saved, as it can from
            // onPause or onDestroyView.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void showProgressDialog() {
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance();
        // Each call adds a new ProgressDialogFragment under the tag. Unlike hideProgressDialog,
        // this method has no isAdded check.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(progressDialogFragment, "ProgressDialog");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onVideoPicked(Uri uri, long size) {
        hideProgressDialog();
        selectedUri = uri;
        if (listener != null) {
            // size is compared against 20971520, which is 20 * 1024 * 1024, the 20 MB limit in
            // the message. A value of 20971521 is rejected; 20971520 passes.
            if (size > 20971520) { //If is bigger than 20 MB
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The trimmer is reset and the same selectedUri is loaded again, so the
                        // user stays on this video.
                        mVideoTrimmer.reset();
                        Toast.makeText(getContext(), "The video is too big, it has to be 20MB max", Toast.LENGTH_LONG).show();
                        loadVideo(selectedUri);
                    }
                });
                return;
            }
            // The title is taken from the field as it is now. The path is the Uri's path
            // component.
            listener.onVideoReady(ingTitleEdit.getText().toString(), uri.getPath());
        }
    }

    @Override
    public void onVideoError(String error) {
        hideProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the fragment from a file path. The two factory methods must keep the same argument
     * keys that onCreate(Bundle) reads.
     */
    public static EditIngredientVideoFragment newInstance(String filepath, String title, boolean isTooLong) {
        EditIngredientVideoFragment videoFragment = new EditIngredientVideoFragment();
        Bundle b = new Bundle();
        b.putString("file_path", filepath);
        b.putString("titulo", title);
        b.putBoolean("video_too_long", isTooLong);
        videoFragment.setArguments(b);
        return videoFragment;
    }

    public static EditIngredientVideoFragment newInstance(Uri uri, String title, boolean isTooLong) {
        EditIngredientVideoFragment videoFragment = new EditIngredientVideoFragment();
        Bundle b = new Bundle();
        b.putParcelable("file_uri", uri);
        b.putString("titulo", title);
        b.putBoolean("video_too_long", isTooLong);
        videoFragment.setArguments(b);
        return videoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_ingredient_video, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The dialog stays up until onVideoPrepared or onVideoError hides it.
        showProgressDialog();
        if (!TextUtils.isEmpty(title)) {
            ingTitleEdit.setText(title);
        }
        loadVideo(initialUri);
        return view;
    }

    /**
     * Does nothing when the trimmer view is not bound. Output goes to the app's files directory,
     * with a trailing slash added. The maximum duration of 20 matches the 20-second limit in the
     * too-long message.
     */
    private void loadVideo(Uri videoPAth) {
        if (mVideoTrimmer != null) {
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnK4LVideoListener(this);
            mVideoTrimmer.setDestinationPath(getActivity().getFilesDir()
                    .getAbsolutePath() + "/");
            mVideoTrimmer.setVideoURI(videoPAth);
            mVideoTrimmer.setVideoInformationVisibility(true);
            mVideoTrimmer.setMaxDuration(20);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that does not implement IngredientVideoListener fails at attach time with a
        // RuntimeException.
        if (context instanceof IngredientVideoListener) {
            listener = (IngredientVideoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
