/*
 * Builds the account screen and sends each of its buttons to an action: going home, clearing the
 * image cache, opening subscription linking, checking and toggling push registration, and changing
 * the email or password or deleting the account through dialogs. onCreateView inflates the layout,
 * wires every button through a small on…Click wrapper to its private action method, and decides
 * whether the subscription-link button is shown. Each dialog action checks its input locally, then
 * sends a request to an account endpoint built from the current account id, and reports the
 * server's answer through alerts chosen by status code. rootView is assigned and read only inside
 * onCreateView.
 */
package app.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.network.HttpRequest
import app.resources.ids.ColorRes
import app.resources.ids.LayoutIds
import app.resources.ids.StyleIds
import app.resources.ids.ViewIds
import com.tortetor.authentication.LinkSubscriptionActivity
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.ui.LocalizedLabel
import com.tortetor.utils.TorteTor
import com.tortetor.utils.LocalizedText
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

class AccountFragment : Fragment() {

  /**
   * Assigned by the inflation in onCreateView; reading it before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var rootView: View

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(LayoutIds.fragmentAccount, container, false)

    //wire up the click events.
    val changePassword = rootView.findViewById<View>(ViewIds.changePasswordButton)
    // Each lambda passes this fragment and the clicked view to a wrapper, and the wrapper forwards
    // to the matching private action.
    changePassword.setOnClickListener({ view -> onChangePasswordClick(this,view) })
    val push = rootView.findViewById<View>(ViewIds.pushSettingsButton)
    push.setOnClickListener({ view -> onPushClick(this,view) })
    val delete = rootView.findViewById<View>(ViewIds.deleteAccountButton)
    delete.setOnClickListener({ view -> onDeleteClick(this,view) })
    val changeEmail = rootView.findViewById<View>(ViewIds.changeEmailButton)
    changeEmail.setOnClickListener({ view -> onChangeEmailClick(this,view) })
    val subscription = rootView.findViewById<View>(ViewIds.linkSubscriptionButton)
    subscription.setOnClickListener({ view -> onSubscriptionClick(this,view) })
    // Hidden by default. It becomes visible only when the user is subscribed and no linked
    // subscription user id is stored for the matching subscription scope.
    subscription.setVisibility(View.GONE)
    if (TorteTor.isSubscribed()) {
      if (TorteTor.getApplicationInstance().subscriptionStatus === TorteTor.SubscriptionStatus.SUBSCRIBED_APP) {
        // An app-level subscription is looked up per variant. For example, appVariant "pro" gives
        // the key "subscription_pro_user_id". The button shows when the stored value equals the
        // default passed here.
        if (TorteTor.getString("subscription_" + TorteTor.appVariant + "_user_id", "") == "") {
          subscription.setVisibility(View.VISIBLE)
        }
      }
      else if (TorteTor.getApplicationInstance().subscriptionStatus === TorteTor.SubscriptionStatus.SUBSCRIBED_ALL) {
        // An all-apps subscription uses one unscoped key instead. Any other status leaves the
        // button hidden.
        if (TorteTor.getString("subscription_user_id", "") == "") {
          subscription.setVisibility(View.VISIBLE)
        }
      }
    }

    val refresh = rootView.findViewById<View>(ViewIds.refreshButton)
    refresh.setOnClickListener({ view -> onRefreshClick(this,view) })
    val home = rootView.findViewById<View>(ViewIds.homeButton)
    home.setOnClickListener({ view -> onHomeClick(this,view) })
    // Shows the email when one is stored. A null or empty email falls back to the account id, so
    // id 42 gives "Account# 42".
    var accountID = TorteTor.getEmail()
    if (accountID == null || accountID == "") {
      accountID = "Account# " + TorteTor.getAccountId()
    }
    (rootView.findViewById<View>(ViewIds.accountLabel) as LocalizedLabel).setText(accountID)
    return rootView
  }

  private fun onHomeClick(f: AccountFragment, v: View?) {
    f.navigateHome(v)
  }

  /**
   * The refresh button only clears the image cache. It reloads no account data.
   */
  private fun onRefreshClick(f: AccountFragment, view: View?) {
    f.clearImageCache()
  }

  private fun onSubscriptionClick(f: AccountFragment, view: View?) {
    f.openSubscription()
  }

  private fun onChangeEmailClick(f: AccountFragment, view: View?) {
    f.showEmailDialog(view)
  }

  private fun onDeleteClick(f: AccountFragment, view: View?) {
    f.showDeleteDialog(view)
  }

  private fun onPushClick(f: AccountFragment, view: View?) {
    f.checkPushStatus(view)
  }

  private fun onChangePasswordClick(f: AccountFragment, view: View?) {
    f.showPasswordDialog(view)
  }

  private fun openSubscription() {
    startActivity(Intent(context, LinkSubscriptionActivity::class.java))
  }

  /**
   * requireActivity throws IllegalStateException when the fragment is detached. The cast requires
   * the host to be a BottomNavigationActivity.
   */
  private fun navigateHome(view: View?) {
    (requireActivity() as BottomNavigationActivity).navigateHome()
  }

  /**
   * Reads the current push registration with GET /me/push, shows it in a bottom sheet, and lets
   * the user flip it. The sender must be the push Button, because it is cast and its label shows a
   * checking state while the request runs. The label is restored on both paths; on failure this
   * happens only after the error dialog's confirm callback runs.
   */
  private fun checkPushStatus(sender: View?) {
    val button = sender as Button?
    button!!.setText(TorteTor.getLocalizedString(context, "Checking"))
    TorteTor.getRequest("/me/push", null, false, context, object : HttpRequest.ResponseListener {
      override fun onFailure(message: String?, code: Int, responseObject: JSONObject?) {
        TorteTor.showConfirmDialog(context, TorteTor.getLocalizedString(context, "ServerError"), {
          button.setText(TorteTor.getLocalizedString(context, "PushNotificationSettings"))
        })
      }

      override fun onSuccess(statusCode: Int, responseObject: JSONObject?) {
        button.setText(TorteTor.getLocalizedString(context, "PushNotificationSettings"))
        try {
          // A null body or a missing "status" field throws here and lands in the catch, which
          // shows the server-error alert instead of the sheet.
          val enabled = responseObject!!.getBoolean("status")
          var dialog = BottomSheetDialog(context!!, StyleIds.bottomSheetTheme)
          val sheetView = LayoutInflater.from(context).inflate(LayoutIds.pushSettingsSheet, null)
          dialog.setContentView(sheetView)
          // Each sheet view is looked up with a null check, so a layout lacking one still shows
          // and only the views that exist are filled.
          var closeButton = dialog.findViewById<View?>(ViewIds.closeButton) as Button?
          if (closeButton != null)
            closeButton.setOnClickListener({ _ -> dialog.dismiss() })
          var statusLabel = dialog.findViewById<View?>(ViewIds.pushStatusLabel) as TextView?
          if (statusLabel != null)
            statusLabel.setText(TorteTor.getLocalizedString(context, if (enabled) "PushNotificationsEnabled" else "PushNotificationsDisabled"))
          val enabledToggle = dialog.findViewById<View?>(ViewIds.pushToggleButton) as Button?
          if (enabledToggle != null)
            enabledToggle.setText(TorteTor.getLocalizedString(context, if (enabled) "DisablePushNotifications" else "EnablePushNotifications"))
          // The text colour signals the current state: colorEnabled when registered, colorDisabled
          // when not.
          enabledToggle?.setTextColor(context!!.getColor(if (enabled) ColorRes.colorEnabled else ColorRes.colorDisabled))
          // enabled is captured from this response, so the toggle sends the opposite of the state
          // shown when the sheet opened. The sheet closes before the request goes out.
          enabledToggle?.setOnClickListener({ _ ->
            dialog.dismiss()
            // Enabled: unregister with DELETE; disabled: register with POST
            if (enabled)
              TorteTor.deleteRequest("/me/push", null, context, object : HttpRequest.ResponseListener {
                override fun onFailure(message: String?, code: Int, responseObject: JSONObject?) {
                }

                override fun onSuccess(statusCode: Int, responseObject: JSONObject?) {
                }
              })
            else
              TorteTor.postRequest("/me/push", null, null, context, object : HttpRequest.ResponseListener {
                override fun onFailure(message: String?, code: Int, responseObject: JSONObject?) {
                }

                override fun onSuccess(statusCode: Int, responseObject: JSONObject?) {
                }
              })
          })
          dialog.show()
        } catch (exc: Exception) {
          TorteTor.showAlert(context, TorteTor.getLocalizedString(context, "ServerError"))
        }
      }
    })
  }

  /**
   * Shows one email field prefilled with the stored email. On OK the checks run in this order:
   * format, then length above 3, then length below 100. The first failing check shows its alert
   * and stops, so accepted lengths run from 4 to 99 characters.
   */
  private fun showEmailDialog(sender: View?) {
    val alert = AlertDialog.Builder(context)
    alert.setTitle(LocalizedText.localize("ChangeEmail"))
    val layout = LinearLayout(context)
    layout.setOrientation(LinearLayout.VERTICAL)
    alert.setView(layout)
    val emailInput = EditText(context)
    emailInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    layout.addView(emailInput)
    emailInput.setHint(LocalizedText.localize("Email"))
    emailInput.setText(TorteTor.getEmail(), TextView.BufferType.EDITABLE)
    alert.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, whichButton ->
      if (!LocalizedText.isValidEmail(emailInput.getText().toString())) {
        TorteTor.showAlert(context, "InvalidEmailAddress")
        return@OnClickListener
      }
      if (emailInput.getText().toString().length <= 3) {
        TorteTor.showAlert(context, "TooShort")
        return@OnClickListener
      }
      if (emailInput.getText().toString().length >= 100) {
        TorteTor.showAlert(context, "TooLong")
        return@OnClickListener
      }
      val params = JSONObject()
      try {
        // The email is posted to /account/{id}/email. A 409 is reported as a duplicate email and
        // any other failure as a generic error.
        params.put("email", emailInput.getText())
        TorteTor.postRequest("/account/" + TorteTor.getAccountId() + "/email", params, null, context, object : HttpRequest.ResponseListener {
          override fun onFailure(reason: String?, statusCode: Int, responseObject: JSONObject?) {
            if (statusCode == 409) {
              TorteTor.showAlert(context, "DuplicateEmail")
            } else {
              TorteTor.showAlert(context, "ThereWasAnError")
            }
          }

          override fun onSuccess(statusCode: Int, responseObject: JSONObject?) {
            TorteTor.showAlert(context, "EmailVerificationInstruction")
            dialog.dismiss()
          }
        })
      } catch (exc: Exception) {
        TorteTor.showAlert(context, "ThereWasAnError")
      }
    })
    alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton -> dialog.cancel() })
    alert.show()
  }

  /**
   * Shows three password fields: current, new and repeat. On OK the new password must equal the
   * repeat and be 4 to 24 characters long. For example, a matching "abc" fails as TooShort and 25
   * characters fail as TooLong. The current password is not checked locally.
   */
  private fun showPasswordDialog(sender: View?) {
    val alert = AlertDialog.Builder(context)
    val layout = LinearLayout(context)
    layout.setOrientation(LinearLayout.VERTICAL)
    alert.setView(layout)
    val currentPasswordInput = EditText(context)
    currentPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    layout.addView(currentPasswordInput)
    currentPasswordInput.setHint(TorteTor.getLocalizedString(context, "Password"))
    val newPasswordInput = EditText(context)
    newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    layout.addView(newPasswordInput)
    newPasswordInput.setHint(TorteTor.getLocalizedString(context, "NewPassword"))
    val repeatPasswordInput = EditText(context)
    repeatPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    layout.addView(repeatPasswordInput)
    repeatPasswordInput.setHint(TorteTor.getLocalizedString(context, "RepeatNewPassword"))
    alert.setTitle(TorteTor.getLocalizedString(context, "ChangePassword"))
    alert.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, _ ->
      if (newPasswordInput.getText().toString() != repeatPasswordInput.getText().toString()) {
        TorteTor.showAlert(context, "PasswordMismatch")
        return@OnClickListener
      }
      if (newPasswordInput.getText().toString().length <= 3) {
        TorteTor.showAlert(context, "TooShort")
        return@OnClickListener
      }
      if (newPasswordInput.getText().toString().length >= 25) {
        TorteTor.showAlert(context, "TooLong")
        return@OnClickListener
      }
      val params = JSONObject()
      try {
        params.put("old_password", currentPasswordInput.getText())
        params.put("password", newPasswordInput.getText())
        // The old and new passwords go to /account/{id}/password. A 403 means the server rejected
        // the current password.
        TorteTor.postRequest("/account/" + TorteTor.getAccountId() + "/password", params, null, context, object : HttpRequest.ResponseListener {
          override fun onFailure(reason: String?, statusCode: Int, responseObject: JSONObject?) {
            if (statusCode == 403)
              TorteTor.showAlert(context, "UsernameOrPasswordIncorrect")
            else TorteTor.showAlert(context, "ThereWasAnError")
          }

          override fun onSuccess(statusCode: Int, responseObject: JSONObject?) {
            TorteTor.showAlert(context, "Success")
            dialog.dismiss()
          }
        })
      } catch (exc: Exception) {
        TorteTor.showAlert(context, "ThereWasAnError")
      }
    })
    alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton -> dialog.cancel() })
    alert.show()
  }

  /**
   * Clears the image cache held by the app instance and confirms with a success alert. No network
   * call is made.
   */
  private fun clearImageCache() {
    TorteTor.getInstance().imageCache.clear(true)
    TorteTor.showAlert(context, "Success")
  }

  /**
   * Confirms deletion by asking for the current password. The title set first is replaced by the
   * localized confirmation title further down.
   */
  private fun showDeleteDialog(sender: View?) {
    val alert = AlertDialog.Builder(context)
    alert.setTitle("Title")
    val layout = LinearLayout(context)
    layout.setOrientation(LinearLayout.VERTICAL)
    alert.setView(layout)
    val currentPasswordInput = EditText(context)
    currentPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    layout.addView(currentPasswordInput)
    currentPasswordInput.setHint(TorteTor.getLocalizedString(context, "Password"))
    alert.setTitle(TorteTor.getLocalizedString(context, "AreYouSure?"))
    alert.setMessage(TorteTor.getLocalizedString(context, "DeleteAccountWarning"))
    alert.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, whichButton ->
      if (currentPasswordInput.getText().toString() == "") {
        TorteTor.showAlert(context, "UsernameOrPasswordIncorrect")
        return@OnClickListener
      }
      val params = JSONObject()
      try {
        params.put("password", currentPasswordInput.getText())
        // Sends a DELETE to /account/{id} with the password in the body. A 403 is reported as
        // wrong credentials.
        TorteTor.deleteRequest("/account/" + TorteTor.getAccountId(), params, context, object : HttpRequest.ResponseListener {
          override fun onFailure(reason: String?, statusCode: Int, responseObject: JSONObject?) {
            if (statusCode == 403) TorteTor.showAlert(context, "UsernameOrPasswordIncorrect")
            else TorteTor.showAlert(context, "ThereWasAnError")
          }

          // Logs out locally first, then navigates the host home, then shows the alert.
          // requireActivity throws if the fragment has been detached before the response arrives.
          override fun onSuccess(statusCode: Int, responseObject: JSONObject?) {
            TorteTor.logoutWithError()
            (requireActivity() as BottomNavigationActivity).navigateHome()
            TorteTor.showAlert(context, "Success")
            dialog.dismiss()
          }
        })
      } catch (exc: Exception) {
        TorteTor.showAlert(context, "ThereWasAnError")
      }
    })
    alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton -> dialog.cancel() })
    alert.show()
  }
}
