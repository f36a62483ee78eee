// Stand-in for Firebase sign-in: the signed-in account is the e-mail in system property "cryptomemo.account"; none when unset.
package com.google.firebase.auth;

public class FirebaseAuth {
    public static FirebaseAuth getInstance() {
        return new FirebaseAuth();
    }

    public FirebaseUser getCurrentUser() {
        String email = System.getProperty("cryptomemo.account");
        return email == null ? null : new FirebaseUser(email);
    }
}
