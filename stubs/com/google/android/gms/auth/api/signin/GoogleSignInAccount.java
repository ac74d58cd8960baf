/*
 * Only name, email, id; the real class adds tokens, scopes.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/** Stand-in for a signed-in Google account. */
public class GoogleSignInAccount {
    private final String displayName, email, id;

    GoogleSignInAccount(String displayName, String email, String id) {
        this.displayName = displayName;
        this.email = email;
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }
}
