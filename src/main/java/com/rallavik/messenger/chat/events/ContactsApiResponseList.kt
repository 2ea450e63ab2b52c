/*
 * Wraps an ArrayList of UserApiResponse items in a class marked Serializable.
 */
package com.rallavik.messenger.chat.events

import com.rallavik.messenger.network.api.responses.UserApiResponse
import java.io.Serializable
import java.util.ArrayList

class ContactsApiResponseList(val list : ArrayList<UserApiResponse>) : Serializable
