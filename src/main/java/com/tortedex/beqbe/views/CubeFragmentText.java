/*
 * Fragment with a title field and a text field: its save button hands the entered text, with line
 * breaks turned into <br>, to the hosting activity, and its cancel button asks the host to close.
 * The host is captured as a TextSaveListener in onAttach and dropped in onDetach. Views are bound
 * through ButterKnife in onCreateView and unbound in onDestroyView, so the click handlers can
 * reach the fields only between those two calls.
 */
package com.tortedex.beqbe.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.itemtouch.ActionListener;

public class CubeFragmentText extends Fragment {

    private Unbinder unbinder;

    public CubeFragmentText() {
        // Required empty public constructor
    }

    /**
     * Both values go into the fragment's argument Bundle under "param1" and "param2", so they are
     * still there when the system re-creates the fragment; onCreate reads them back.
     */
    public static CubeFragmentText newInstance(String param1, String param2) {
        CubeFragmentText fragment = new CubeFragmentText();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    /**
     * Contract for the host. onTextSaved receives the title and the converted text. onClose,
     * called from closeActivity, is inherited from ActionListener.
     */
    public interface TextSaveListener extends ActionListener {
        void onTextSaved(String title, String text);
    }

    public void closeActivity(){
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * An empty body means nothing is sent, even if a title was typed. Otherwise, for example, "2
     * eggs\nsugar" is sent as "2 eggs<br>sugar". Both fields are cleared afterwards even when no
     * listener is attached.
     */
    public void createIngText(){
        if (TextUtils.isEmpty(ingText.getText())) return;

        if (listener != null) {
            String formattedText = ingText.getText().toString().replace("\n", "<br>");

            listener.onTextSaved(ingTitle.getText().toString(), formattedText);
        }

        ingText.setText("");
        ingTitle.setText("");
    }
    /**
     * Assigned by the view binding in onCreateView and set back to null on unbind, so they hold
     * views only while the fragment's view exists.
     */
    TextView ingTitle;
    TextView ingText;
    LinearLayout footerParent;

    private TextSaveListener listener;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cube_fragment_text, container, false);

        unbinder = ButterKnife.bind(this, view);

        Activity activity = getActivity();
        // Inside AddIngredientActivity the footer is collapsed to zero height; the cast requires
        // the footer's parent to be a RelativeLayout.
        if (activity instanceof AddIngredientActivity) {
            ((RelativeLayout.LayoutParams) footerParent.getLayoutParams()).height = 0;
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement TextSaveListener fails at attach time, so listener is
        // never left silently null while attached.
        if (context instanceof TextSaveListener) {
            listener = (TextSaveListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


}
