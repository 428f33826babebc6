// Stands in for the Firebase KTX entry point (com.google.firebase.ktx.Firebase), not served here:
// the receiver of the `auth` and `firestore` extensions.
package com.google.firebase.ktx

object Firebase
