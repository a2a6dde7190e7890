/*
 * Holds the parameters of one sign-in request: account, requested scopes, flags, view, account
 * name, tag and sign-in options, all fixed at construction, plus a session id that can be set
 * later. The constructor derives allScopes as the union of the direct scopes and the scope
 * collection held by each extras value. Builder sets only account, scopes, account name and tag,
 * and builds with null extras, zero flags and a null view, so its requests have allScopes equal to
 * scopes.
 */
package auth;

import android.accounts.Account;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import androidx.collection.ArraySet;

import com.google.android.gms.common.internal.zab;
import com.google.android.gms.signin.SignInOptions;

public final class AuthRequest {
    private final Account account;
    private final Set scopes;
    private final int flags;
    private final View view;
    private final String accountName;
    private final String tag;

    private final Map extras;
    private final Set allScopes;
    private final SignInOptions options;
    private Integer sessionId;

    public AuthRequest(Account account, Set scopes, Map extras, int flags, View view,
                       String accountName, String tag, SignInOptions clientOptions, boolean unused) {
        this.account = account;
        if (scopes == null) {
            this.scopes = Collections.emptySet();
        } else {
            // Wraps rather than copies, so later changes to the caller's set show through
            // getScopes but not through allScopes, which is copied below.
            this.scopes = Collections.unmodifiableSet(scopes);
        }
        if (extras == null) {
            extras = Collections.emptyMap();
        }
        this.extras = extras;
        this.view = view;
        this.flags = flags;
        this.accountName = accountName;
        this.tag = tag;
        // A null options argument falls back to SignInOptions.zaa, the same value Builder starts
        // with.
        this.options = (clientOptions == null) ? SignInOptions.zaa : clientOptions;
        Set allScopes = new HashSet(this.scopes);
        // Each extras value must be a zab, or the cast throws ClassCastException; with null extras
        // the map is empty and the loop adds nothing.
        for (Object obj : extras.values()) {
            allScopes.addAll(((zab) obj).zaa);
        }
        this.allScopes = Collections.unmodifiableSet(allScopes);
    }

    public Account getAccount() {
        return account;
    }

    public Account getAccountOrDefault() {
        // Never returns null: with no account set, a new placeholder Account is created on each
        // call.
        return (account != null) ? account : new Account("<<default account>>", "com.google");
    }

    public Set getAllScopes() {
        return allScopes;
    }

    public String getAccountName() {
        return accountName;
    }

    public Set getScopes() {
        return scopes;
    }

    public final SignInOptions getOptions() {
        return options;
    }

    public final Integer getSessionId() {
        return sessionId;
    }

    public final String getTag() {
        return tag;
    }

    public final void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public static final class Builder {
        private Account account;
        private ArraySet scopes;
        private String accountName;
        private String tag;

        private SignInOptions options = SignInOptions.zaa;

        public AuthRequest build() {
            return new AuthRequest(account, scopes, null, 0, null,
                    accountName, tag, options, false);
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public final Builder addScopes(Collection scopes) {
            // The set is created lazily, so a Builder that never gets scopes passes null and the
            // request ends up with an empty scope set.
            if (this.scopes == null) {
                this.scopes = new ArraySet();
            }
            this.scopes.addAll(scopes);
            return this;
        }

        public final Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public final Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }
    }
}
