/*
 * Stateless marker class whose instances carry no data beyond their type.
 */
package com.rallavik.messenger.contacts.events

class UpdateRoster
