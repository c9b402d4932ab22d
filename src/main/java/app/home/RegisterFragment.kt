/*
 * Offers sign-in and account creation through Google, Facebook or an email bottom sheet, each
 * ending in a Firebase sign-in. The Google and Facebook flows start other activities whose results
 * come back through onActivityResult. That method hands Google results to firebaseAuthWithGoogle
 * and every other result to the Facebook callback manager. The email flows share one dialog field,
 * which showRegisterDialog or showSignInDialog replace on each open and which the submit and error
 * helpers read. Success is not handled at the call sites: an auth state listener, attached between
 * onStart and onStop, sees a current user and calls onBackPressed on the host activity chosen by
 * the fromActivity argument.
 */
package app.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.seltaria.holidayrecipes.HomeActivity
import com.seltaria.holidayrecipes.R
import com.seltaria.holidayrecipes.RegistrationActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

class RegisterFragment : Fragment() {
	/**
	 * Root view inflated in onCreateView; the !! lookups there rely on it being assigned just
	 * before them.
	 */
	private var viewMain: View? = null
	private lateinit var auth: FirebaseAuth
	private lateinit var mAuthListener: FirebaseAuth.AuthStateListener
	/**
	 * Used both to start the Google sign-in intent and to route its result in onActivityResult; a
	 * result with any other request code goes to the Facebook callback manager.
	 */
	private var googleSignInRequestCode = 1
	private lateinit var googleSignInClient: GoogleSignInClient
	private lateinit var mCallbackManager: CallbackManager
	private lateinit var loginButton: LoginButton
	private lateinit var facebookButton: CardView
	/**
	 * Holds whichever email dialog was opened last; being lateinit, reading it before
	 * showRegisterDialog or showSignInDialog assigns it throws, so the submit, sign-in and
	 * keyboard helpers depend on one of those having run.
	 */
	private lateinit var createSignInDialog: android.app.Dialog
	private lateinit var fragmentContext: Context
	private lateinit var mActivity: FragmentActivity
	/**
	 * Assigned in the Facebook onSuccess callback before firebaseAuthWithFacebook is called, so
	 * the profile update there can read it.
	 */
	private lateinit var imageForFacebook: Uri
	/**
	 * Comes from the "fromActivity" argument, and a missing argument gives "". The value "Recipe"
	 * treats the host as RegistrationActivity and hides the drawer button; anything else treats it
	 * as HomeActivity.
	 */
	private var fromActivity = ""

	/**
	 * Turns a Google ID token into a Firebase credential; on success the token is stored under
	 * "id" in the "googlesign" preferences, and a failed task has no branch here.
	 */
	private fun firebaseAuthWithGoogle(idToken: String) {
		val credential = GoogleAuthProvider.getCredential(idToken, null)
		auth.signInWithCredential(credential)
			.addOnCompleteListener(
				requireActivity()
			) { task ->
				if (task.isSuccessful) {
					val sharedPrefs = mActivity.getSharedPreferences("googlesign", Context.MODE_PRIVATE)
					val editor = sharedPrefs.edit()
					editor.putString("id", idToken)
					editor.apply()
				}
			}
	}

	/**
	 * Anchors the snackbar to the activity's content view rather than to any open dialog.
	 */
	private fun showSnackbar(message: String) {
		Snackbar.make(
			mActivity.findViewById(android.R.id.content),
			message,
			Snackbar.LENGTH_SHORT,
		)
			.show()
	}

	/**
	 * The keyboard is hidden before dismissing because hideDialogKeyboard reads the focused view
	 * of the dialog's window.
	 */
	private fun dismissDialogAndShowError(message: String) {
		hideDialogKeyboard()
		createSignInDialog.dismiss()
		Snackbar.make(
			mActivity.findViewById(android.R.id.content),
			message,
			Snackbar.LENGTH_SHORT,
		)
			.show()
	}

	/**
	 * On failure the exception message is shown; on success the Firebase user's photo is set to
	 * imageForFacebook, and the result of that update is not checked.
	 */
	private fun firebaseAuthWithFacebook(token: AccessToken) {
		val credential = FacebookAuthProvider.getCredential(token.token)
		auth.signInWithCredential(credential)
			.addOnCompleteListener(
				requireActivity()
			) { task ->
				if (!task.isSuccessful) {
					showSnackbar(task.exception!!.localizedMessage!!)
				} else {
					val user = auth.currentUser
					val profileUpdates = UserProfileChangeRequest.Builder()
						.setPhotoUri(imageForFacebook)
						.build()
					user?.updateProfile(profileUpdates)?.addOnCompleteListener {}
				}
			}
	}

	/**
	 * The outcome returns through onActivityResult, keyed by googleSignInRequestCode.
	 */
	private fun startGoogleSignIn() {
		val signInIntent = googleSignInClient.signInIntent
		startActivityForResult(signInIntent, googleSignInRequestCode)
	}

	/**
	 * Success dismisses the dialog, and the auth listener then closes the screen. A failed task
	 * that carries no exception leaves the dialog open and shows nothing.
	 */
	private fun signInWithEmail(email: String, password: String) {
		auth.signInWithEmailAndPassword(email, password)
			.addOnCompleteListener(
				mActivity
			) { task ->
				if (!task.isSuccessful) {
					if (task.exception != null) {
						dismissDialogAndShowError(task.exception!!.localizedMessage!!)
					}
				} else {
					createSignInDialog.dismiss()
					hideKeyboard()
				}
			}
	}

	/**
	 * Checks the fields in the order email, password, username and reports only the first empty
	 * one, closing the dialog. For example, an empty email and an empty password show textNoEmail.
	 */
	private fun submitRegistration() {
		val passwordEdit = createSignInDialog.findViewById<EditText>(R.id.textPassword)
		val emailEdit = createSignInDialog.findViewById<EditText>(R.id.textEmail)
		val usernameEdit = createSignInDialog.findViewById<EditText>(R.id.textUsername)
		if (emailEdit.length() > 0) {
			if (passwordEdit.length() > 0) {
				if (usernameEdit.length() > 0) {
					createAccount(emailEdit.text.toString(), passwordEdit.text.toString(), usernameEdit.text.toString())
				} else {
					dismissDialogAndShowError(getString(R.string.textNoUsername))
				}
			} else {
				dismissDialogAndShowError(getString(R.string.textNoPassword))
			}
		} else {
			dismissDialogAndShowError(getString(R.string.textNoEmail))
		}
	}

	/**
	 * Reads the focus from the dialog's window, not from the activity's, because the text fields
	 * live in the dialog.
	 */
	private fun hideDialogKeyboard() {
		val imm = createSignInDialog.window!!.decorView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		val currentFocus = createSignInDialog.window!!.currentFocus
		if (currentFocus != null) {
			imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
		}
	}

	/**
	 * Creates the account and then sets its display name. The profile update is not awaited, so
	 * the dialog closes as soon as account creation succeeds.
	 */
	private fun createAccount(email: String, password: String, username: String) {
		auth.createUserWithEmailAndPassword(email, password)
			.addOnCompleteListener(
				mActivity
			) { task ->
				if (task.isSuccessful) {
					val profileUpdates = UserProfileChangeRequest.Builder()
						.setDisplayName(username)
						.build()
					auth.currentUser!!
						.updateProfile(profileUpdates)
						.addOnCompleteListener { profileTask ->
							if (profileTask.isSuccessful) {
								Log.d("", "User profile updated.")
							}
						}
					createSignInDialog.dismiss()
					hideKeyboard()
				} else if (task.exception != null) {
					dismissDialogAndShowError(task.exception!!.localizedMessage!!)
				}
			}
	}

	/**
	 * On the Google branch, getResult throws ApiException when sign-in fails or is cancelled, and
	 * the message is shown as a snackbar. Other codes are forwarded to the callback manager, which
	 * dispatches to the callback registered on the LoginButton.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == googleSignInRequestCode) {
			val task = GoogleSignIn.getSignedInAccountFromIntent(data)
			try {
				val account = task.getResult(ApiException::class.java)
				Log.d("", "firebaseAuthWithGoogle:" + account!!.id)
				firebaseAuthWithGoogle(account.idToken!!)
			} catch (e: ApiException) {
				Log.w("TAG", "Google sign in failed", e)
				showSnackbar(e.localizedMessage.toString())
			}
		} else {
			mCallbackManager.onActivityResult(requestCode, resultCode, data)
		}
	}

	/**
	 * The activity is captured at attach time so the later task callbacks and snackbars can use
	 * it.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		mActivity = requireActivity()
	}

	/**
	 * Requesting an ID token with the web client id makes account.idToken available in
	 * onActivityResult for the Firebase credential.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		fragmentContext = requireContext()
		fromActivity = arguments?.getString("fromActivity", "") ?: ""
		auth = Firebase.auth

		val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestIdToken(getString(R.string.default_web_client_id))
			.requestEmail()
			.build()
		googleSignInClient = GoogleSignIn.getClient(fragmentContext, googleSignInOptions)
	}

	/**
	 * The layout is inflated with a null parent, so the container's layout params are not applied
	 * to the root.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		viewMain = inflater.inflate(R.layout.fragment_registration, null)

		// Firebase calls this listener when it is registered and on each auth change. An already
		// signed-in user therefore leaves this screen as soon as onStart attaches it.
		mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
			if (firebaseAuth.currentUser != null) {	// User signed in
				if (fromActivity == "Recipe") {
					val registrationActivity = activity as RegistrationActivity
					registrationActivity.onBackPressed()
				} else {
					val homeActivity = activity as HomeActivity
					homeActivity.onBackPressed()
				}
			}
		}

		val googleCustomButton: CardView = viewMain!!.findViewById(R.id.buttonGoogle)
		googleCustomButton.setOnClickListener { startGoogleSignIn() }

		// The SDK is initialized before the CallbackManager and the LoginButton are set up.
		FacebookSdk.sdkInitialize(requireContext())

		facebookButton = viewMain!!.findViewById(R.id.buttonFacebookCustom)
		mCallbackManager = CallbackManager.Factory.create()
		loginButton = viewMain!!.findViewById(R.id.buttonFacebook)
		loginButton.setPermissions("email", "public_profile")
		loginButton.registerCallback(
			mCallbackManager,
			object : FacebookCallback<LoginResult> {
				override fun onSuccess(loginResult: LoginResult) {
					// Builds the profile picture address from the user id and keeps it for the
					// profile update after the Firebase sign-in.
					val imageUri = Uri.parse("https://graph.facebook.com/" + loginResult.accessToken.userId + "/picture?type=large")
					imageForFacebook = imageUri
					firebaseAuthWithFacebook(loginResult.accessToken)
				}

				// Errors and cancellations give the user no feedback.
				override fun onError(error: FacebookException) {}
				override fun onCancel() {}
			}
		)

		// The visible card forwards clicks to the Facebook login button
		facebookButton.setOnClickListener { loginButton.performClick() }

		val registerButton: TextView = viewMain!!.findViewById(R.id.buttonRegister)
		registerButton.setOnClickListener { showRegisterDialog() }

		val enterEmailButton: ConstraintLayout = viewMain!!.findViewById(R.id.buttonEmailEnter)
		enterEmailButton.setOnClickListener { showSignInDialog() }

		val navBarButton: ImageView = viewMain!!.findViewById(R.id.navBarButton)
		// This casts to HomeActivity; in "Recipe" mode the button is hidden below.
		navBarButton.setOnClickListener { (activity as HomeActivity).showDrawer() }
		if (fromActivity == "Recipe") {
			navBarButton.visibility = View.INVISIBLE
			val textView1: TextView = viewMain!!.findViewById(R.id.textView1)
			textView1.text = getString(R.string.textRegisterToLeaveReview)
		}

		val termsButton: TextView = viewMain!!.findViewById(R.id.buttonPrivacy)
		termsButton.setOnClickListener {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/fb-privacy-policy.html")))
		}

		return viewMain
	}

	/**
	 * Paired with onStop, so the listener only reacts while the fragment is started.
	 */
	override fun onStart() {
		super.onStart()
		auth.addAuthStateListener(mAuthListener)
	}

	override fun onStop() {
		auth.removeAuthStateListener(mAuthListener)
		super.onStop()
	}

	private fun showRegisterDialog() {
		// A new dialog is built on each open and replaces the shared field.
		createSignInDialog = BottomSheetDialog(fragmentContext, R.style.AppBottomSheetDialogTheme)
		createSignInDialog.setContentView(R.layout.dialog_register_email)
		createSignInDialog.setCancelable(true)
		val confirmButton: Button = createSignInDialog.findViewById(R.id.registerButton)
		val passwordEditText: EditText = createSignInDialog.findViewById(R.id.textPassword)

		// The Done action on the password field submits the same way as the button.
		passwordEditText.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				submitRegistration()
				true
			} else {
				false
			}
		}

		confirmButton.setOnClickListener { submitRegistration() }

		// The activity's keyboard is hidden before the sheet appears.
		hideKeyboard()

		createSignInDialog.show()
	}

	private fun showSignInDialog() {
		// Sign-in reuses the registration layout, relabelling the button and hiding the username
		// field.
		createSignInDialog = BottomSheetDialog(requireActivity(), R.style.AppBottomSheetDialogTheme)
		createSignInDialog.setContentView(R.layout.dialog_register_email)
		createSignInDialog.setCancelable(true)
		val confirmButton: Button = createSignInDialog.findViewById(R.id.registerButton)
		confirmButton.text = getString(R.string.textSignIn)
		val passwordEditText: EditText = createSignInDialog.findViewById(R.id.textPassword)
		val emailEditText: EditText = createSignInDialog.findViewById(R.id.textEmail)
		val usernameEditText: EditText = createSignInDialog.findViewById(R.id.textUsername)
		usernameEditText.visibility = View.GONE

		passwordEditText.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				if (emailEditText.length() > 0) {
					if (passwordEditText.length() > 0) {
						// The email is trimmed of leading and trailing characters up to and
						// including space, and the password is passed unchanged.
						signInWithEmail(emailEditText.text.toString().trim { it <= ' ' }, passwordEditText.text.toString())
					} else {
						dismissDialogAndShowError(getString(R.string.textNoPassword))
					}
				} else {
					dismissDialogAndShowError(getString(R.string.textNoEmail))
				}
				true
			} else {
				false
			}
		}

		// Runs the same email and password checks as the Done action above.
		confirmButton.setOnClickListener {
			if (emailEditText.length() > 0) {
				if (passwordEditText.length() > 0) {
					signInWithEmail(emailEditText.text.toString().trim { it <= ' ' }, passwordEditText.text.toString())
				} else {
					dismissDialogAndShowError(getString(R.string.textNoPassword))
				}
			} else {
				dismissDialogAndShowError(getString(R.string.textNoEmail))
			}
		}

		hideKeyboard()

		createSignInDialog.show()
	}

	/**
	 * Hides the keyboard of the view focused in the activity window and does nothing when no view
	 * has focus.
	 */
	private fun hideKeyboard() {
		val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		if (mActivity.currentFocus?.windowToken != null)
			imm.hideSoftInputFromWindow(mActivity.currentFocus!!.windowToken, 0)
	}

}
