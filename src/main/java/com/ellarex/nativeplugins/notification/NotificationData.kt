/*
 * Holds the five string fields of a pushed notification, with serial names matching the JSON keys
 * that the messaging service reads.
 */
package com.ellarex.nativeplugins.notification

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationData (
  @SerialName("title")
  val title : String,
  @SerialName("message")
  val message :String,
  @SerialName("smallUrl")
  val smallUrl :String,
  @SerialName("bigUrl")
  val bigUrl :String,
  @SerialName("intentType")
  val intentType :String
    )
