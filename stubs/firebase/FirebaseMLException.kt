// Stand-in for Firebase ML's FirebaseMLException (Firebase ML Vision is not served): the error a
// failed recognition reports.
package com.google.firebase.ml.common

/**
 * Unlike Firebase's class, it carries no error code.
 */
class FirebaseMLException(message: String, cause: Throwable? = null) : Exception(message, cause)
