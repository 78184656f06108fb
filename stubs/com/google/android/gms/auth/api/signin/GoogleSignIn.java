// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In, not served by
// Maven Central as a usable jar). The signed-in account and its granted scopes are kept in the
// app's shared preferences "com.google.android.gms.signin", as Play services keeps them on the
// device: set by a successful sign-in screen (GoogleSignInApi.getSignInResultFromIntent),
// cleared by GoogleSignInClient.signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    private static Context sAppContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        remember(context);
        SharedPreferences prefs = prefs();
        String name = prefs.getString("account", null);
        if (name == null) {
            return null;
        }
        Set<Scope> scopes = new LinkedHashSet<Scope>();
        for (String uri : prefs.getStringSet("scopes", new LinkedHashSet<String>())) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(name, scopes);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        remember(activity);
        return new GoogleSignInClient(activity, options);
    }

    /** Records the signed-in account, or none when account is null. */
    static void store(GoogleSignInAccount account) {
        SharedPreferences.Editor editor = prefs().edit();
        if (account == null) {
            editor.remove("account").remove("scopes");
        } else {
            Set<String> uris = new LinkedHashSet<String>();
            for (Scope scope : account.getGrantedScopes()) {
                uris.add(scope.getScopeUri());
            }
            editor.putString("account", account.getId()).putStringSet("scopes", uris);
        }
        editor.commit();
    }

    private static void remember(Context context) {
        sAppContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return sAppContext.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }
}
