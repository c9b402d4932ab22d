/*
 * Registers Firebase Cloud Messaging handling, inheriting all behavior unchanged.
 */
package com.seltaria.holidayrecipes

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService()
