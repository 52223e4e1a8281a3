// Stand-in for Google Play services sign-in, not part of the app. GoogleAccountCredential asks
// GoogleAuthUtil.getToken for a token before each Calendar request; under Robolectric this shadow
// hands out the token that the host's AccountManager holds for that account and scope, and refuses
// when it holds none.
package stubs

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        @JvmStatic
        @Implementation
        fun getToken(context: Context, accountName: String, scope: String): String {
            // GoogleAccountCredential asks for "oauth2: <scopes>"; the token type that the app
            // saves in AccountManager names the same scopes as "oauth2:<scopes>".
            val tokenType = "oauth2:" + scope.removePrefix("oauth2:").trim()
            // The real GoogleAuthUtil can fetch a fresh token, but this only reads one already
            // held.
            return AccountManager.get(context).peekAuthToken(Account(accountName, "com.google"), tokenType)
                ?: throw GoogleAuthException("No token for $accountName")
        }
    }
}
