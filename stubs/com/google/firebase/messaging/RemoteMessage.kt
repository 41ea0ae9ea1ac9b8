// Stands in for Firebase Messaging (com.google.firebase.messaging, not served here), as the app calls it.
// A test builds one: RemoteMessage(RemoteMessage.Notification("title", "body")).
package com.google.firebase.messaging

class RemoteMessage(val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
