// Stand-in for Firebase instance id (the push service): an instance id with its push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
