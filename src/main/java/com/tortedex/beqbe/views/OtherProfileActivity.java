/*
 * Shows another user's profile header and lets the viewer follow or unfollow that user, or open
 * that user's followers, followed users and collections screens. onCreate wires up the cube menu,
 * the three tap targets and a Facebook share dialog. It also builds one receiver, which onResume
 * registers and onPause unregisters, for the profile, follow and unfollow results sent by
 * MyIntentService. The left menu button checks the stored login, then sends a follow or unfollow
 * request based on the profile's followed_by_profile flag. On success the receiver flips that
 * flag, so the next tap does the opposite. The inherited profile field is shared by the header,
 * the taps and the receiver.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.dialog.RegisterContract;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;

public class OtherProfileActivity extends ProfileBaseActivity implements View.OnClickListener, RegisterContract, NoticeDialog.NoticeDialogListener, CubeMenuController.ButtonListener {
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private BroadcastReceiver profileReceiver;

	@Override
	public void onButtonClicked(int id){
		// Only the left cube-menu button is handled; any other id does nothing.
		if(id == R.id.btn_left) {

			SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
			int userId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
			String userToken = prefs.getString("auth_token", null);
			boolean userRegistered = true;
			// A user counts as logged in only with a non-zero stored id and a non-empty token. For
			// example, id 42 with no saved token goes to the login notice below.
			if(userId == 0 || TextUtils.isEmpty(userToken)) {
				userRegistered = false;
			}

			if(userRegistered) {
				// Until the profile has arrived there is nothing to follow, so the tap is ignored.
				if(profile == null)
					return;
				// The progress dialog stays up until the receiver gets any broadcast or onPause
				// dismisses it.
				showProgressDialog("");
				if(!profile.followed_by_profile)
					MyIntentService.startFollowUser(this, profile.id);
				else
					MyIntentService.startUnfollowUser(this, profile.id);
			}
			else{
				// Confirming this notice calls onConfirmed, which opens HomeActivity.
				NoticeDialog dialog = NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg);
				dialog.show(getSupportFragmentManager(), "log in");
			}

		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passing the result to the Facebook CallbackManager delivers the share dialog's outcome
		// to the callback registered in onCreate.
		super.onActivityResult(requestCode, resultCode, data);
		//facebook
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(View v) {
		// Each target opens a screen for this profile with IS_MINE false, so the next screen
		// treats the profile as someone else's.
		switch (v.getId()) {

			case R.id.seguidoresRelParent:
				//Seguidores
				Intent follower_intent = new Intent(this, ProfileActivityFollowers.class);
				follower_intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
				follower_intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
				startActivity(follower_intent);
				break;

			case R.id.seguidosRelParent:
				//Seguidos
				Intent following_intent = new Intent(this, ProfileActivityFollowed.class);
				following_intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
				following_intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
				startActivity(following_intent);
				break;

			case R.id.collectionsRelParent:
				// ProfileActivity2 takes this profile and lists its boxes.
				Intent collections_intent = new Intent(this, ProfileActivity2.class);
				collections_intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
				collections_intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
				startActivity(collections_intent);
				break;

		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_user_profile_main2);
		// The cube menu is attached to the parent of the app bar before its button listener is set
		// below.
		createCubeMenu((ViewGroup)findViewById(R.id.app_bar).getParent());

		menuController.setButtonListener(this);

		//Facebook SDK initialization
		callbackManager = CallbackManager.Factory.create();

		shareDialog = new ShareDialog(this);
		// All three callbacks are empty, so a share's outcome causes no visible change here.
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>(){
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

		findViewById(R.id.collectionsRelParent).setOnClickListener(this);
		findViewById(R.id.seguidoresRelParent).setOnClickListener(this);
		findViewById(R.id.seguidosRelParent).setOnClickListener(this);

		// The header is bound now only if a profile is already known; otherwise a GET_PROFILE
		// broadcast binds it later.
		if(profile != null)
			bindProfileHeader();

		profileReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Any broadcast, success or error, ends the progress dialog shown by a follow or
				// unfollow tap.
				dismissProgressDialog();
				if("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())){
					if(intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
						Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
					}
					else{
						// A successful fetch replaces the shared profile. A null extra leaves the
						// header unbound and makes later follow taps return early.
						profile = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");

						if (profile != null) {
							bindProfileHeader();
						}
					}
				}
				else if("com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction())){
					if(intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
						Toast.makeText(context, R.string.error_following_user, Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(context, R.string.following_user, Toast.LENGTH_LONG).show();
						// Setting the flag locally makes the next left-button tap send an unfollow
						// without fetching the profile again.
						profile.followed_by_profile = true;
					}
				}
				else if("com.tortedex.beqbe.services.action.UNFOLLOW_USER".equals(intent.getAction())){
					if(intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
						Toast.makeText(context, R.string.error_unfollowing_user, Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(context, R.string.unfollowing_user, Toast.LENGTH_LONG).show();
						profile.followed_by_profile = false;
					}
				}
			}
		};
	}


	@Override
	public void onConfirmed() {
		// Runs when the login notice is confirmed and sends the user to HomeActivity.
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissProgressDialog();

		// This pairs with the registration in onResume, so results that arrive while the screen is
		// paused never reach this receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(profileReceiver);
	}


	@Override
	public void onResume() {
		super.onResume();

		// One filter covers every action the receiver handles; an action left out here would never
		// reach it.
		IntentFilter succesFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE");
		succesFilter.addAction("com.tortedex.beqbe.services.action.FOLLOW_USER");
		succesFilter.addAction("com.tortedex.beqbe.services.action.UNFOLLOW_USER");

		LocalBroadcastManager.getInstance(this).registerReceiver(profileReceiver, succesFilter);

	}
}
