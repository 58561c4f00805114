// Stand-in for the Kotlin extensions of Firebase Realtime Database
// (com.google.firebase.database.ktx), which no registry here serves: Firebase.database gives the
// process's one in-memory database.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
