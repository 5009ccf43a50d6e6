// Stand-in for Firebase Instance ID, which needs Play services and Google's token service: none is
// reachable here, so it never has a token.
package com.google.firebase.iid;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Always null, whereas Firebase returns null only until a token has been fetched.
        return null;
    }
}
