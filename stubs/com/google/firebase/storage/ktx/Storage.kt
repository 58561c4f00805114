// Stand-in for the Kotlin extensions of Firebase Storage (com.google.firebase.storage.ktx),
// which no registry here serves: Firebase.storage(url) gives the storage kept on this machine.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

/** The bucket at [url]; every address leads to the one bucket on this machine's disk. */
@Suppress("UNUSED_PARAMETER")
fun Firebase.storage(url: String): FirebaseStorage = FirebaseStorage()
