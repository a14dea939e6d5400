package com.dorviro.nextbusmvd.accounts

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
class GenericAccountService : Service() {

  /**
   * A new authenticator is created for every bind, so it keeps no state between binds.
   */
  override fun onBind(intent: Intent): IBinder {
    // Return an instance to the framework system
    return Authenticator(this).iBinder
  }

  // Implement AbstractAccountAuthenticator and stub out all methods.
  inner class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {

    // Editing properties is not supported
    override fun editProperties(accountAuthenticatorResponse: AccountAuthenticatorResponse, s: String): Bundle {
      // Throwing makes a call to an unsupported operation fail instead of returning an empty
      // result.
      throw UnsupportedOperationException()
    }

    // Don't add additional accounts
    override fun addAccount(
      accountAuthenticatorResponse: AccountAuthenticatorResponse,
      s: String,
      s2: String,
      strings: Array<String>,
      bundle: Bundle
    ): Bundle? {
      // This adds no account and returns no result bundle.
      return null
    }

    // Ignore attempts to confirm credentials
    override fun confirmCredentials(accountAuthenticatorResponse: AccountAuthenticatorResponse, account: Account,
                                    bundle: Bundle): Bundle? {
      // Returning null gives the caller no confirmation result.
      return null
    }

    // Getting an authentication token is not supported
    override fun getAuthToken(accountAuthenticatorResponse: AccountAuthenticatorResponse, account: Account, s: String,
                              bundle: Bundle): Bundle {
      throw UnsupportedOperationException()
    }

    // Getting a label for the auth token is not supported
    override fun getAuthTokenLabel(s: String): String {
      throw UnsupportedOperationException()
    }

    // Updating user credentials is not supported
    override fun updateCredentials(accountAuthenticatorResponse: AccountAuthenticatorResponse, account: Account, s: String,
                                   bundle: Bundle): Bundle {
      throw UnsupportedOperationException()
    }

    // Checking features for the account is not supported
    override fun hasFeatures(accountAuthenticatorResponse: AccountAuthenticatorResponse, account: Account,
                             strings: Array<String>): Bundle {
      throw UnsupportedOperationException()
    }
  }

  companion object {
    // Returns a new instance of the sync account on every call
    fun getAccount(): Account {
      // Account equality uses name and type, so each new instance equals the others. The type must
      // match the one this authenticator is registered for.
      return Account("sync", "nextbus.uy")
    }
  }
}
