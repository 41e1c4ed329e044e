/*
 * Edits a text ingredient. The title and HTML content from the arguments are shown in two fields,
 * and saving turns line breaks back into <br> tags before passing both strings to the host through
 * OnFragmentInteractionListener. Back, cancel and delete are forwarded to the same host, which
 * onAttach requires to implement the interface.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.itemtouch.MenuListener;

public class EditIngredientTextFragment extends Fragment {

  private Unbinder unbinder;

  /**
   * Bound from the layout in onCreateView and nulled in onDestroyView.
   */
  EditText ingContent;

  EditText ingTitle;

  private OnFragmentInteractionListener listener;

  private String title;

  private String content;

  public interface OnFragmentInteractionListener extends MenuListener {
    void onTextUpdated(String titulo, String content);
  }

  public EditIngredientTextFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_edit_ingredient_text, container, false);
    unbinder = ButterKnife.bind(this, view);
    // Content is stored as HTML and rendered so its tags show as formatting, and the movement
    // method makes links in it clickable.
    if (!TextUtils.isEmpty(content)) {
      // FROM_HTML_MODE_LEGACY needs API 24 (N); older devices use the one-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        ingContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
      } else {
        //noinspection deprecation
        ingContent.setText(Html.fromHtml(content));
      }
      ingContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    if (!TextUtils.isEmpty(title)) {
      ingTitle.setText(title);
    }
    return view;
  }

  /**
   * The argument keys must match those read in onCreate.
   */
  public static EditIngredientTextFragment newInstance(String tile, String content) {
    EditIngredientTextFragment fragment = new EditIngredientTextFragment();
    Bundle args = new Bundle();
    args.putString("ing_title", tile);
    args.putString("ing_content", content);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      title = getArguments().getString("ing_title");
      content = getArguments().getString("ing_content");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnFragmentInteractionListener) {
      listener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  void updateIngText() {
    // Empty content returns without notifying the host, so blank ingredient text is never sent;
    // the title may still be empty.
    if (TextUtils.isEmpty(ingContent.getText())) return;
    if (listener != null) {
      String content = ingContent.getText().toString();
      // Newlines become <br> so the HTML rendering in onCreateView shows the same line breaks. For
      // example, "a\nb" is sent as "a<br>b".
      content = content.replace("\n", "<br>");
      listener.onTextUpdated(ingTitle.getText().toString(), content);
    }
  }

  void goBack() {
    if (listener != null) {
      listener.onBack();
    }
  }

  void cancelEdit() {
    if (listener != null) {
      listener.onCancel();
    }
  }

  void delIngredient() {
    listener.onDelete();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Hides the soft keyboard from whichever view in the activity has focus; with no focused view,
    // nothing is done.
    View view = getActivity().getCurrentFocus();
    if (view != null) {
      InputMethodManager imm =
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }
}
