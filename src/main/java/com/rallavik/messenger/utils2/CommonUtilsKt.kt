/*
 * Small Kotlin extensions: view visibility shortcuts, EditText text as a String, an MD5 digest,
 * lookups of XMPP message extensions, and a helper that replaces list elements.
 */
package com.rallavik.messenger.utils2

import android.view.View
import android.widget.EditText
import com.rallavik.messenger.xmpp.extensions.MessageTypeExtension
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message

fun EditText.textAsString(): String {
    return this.text.toString()
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hide() {
    this.visibility = View.GONE
}

/** The same as show(), hide() and invisible(), under the names most screens call. */
fun View.makeVisible() = show()

fun View.makeGone() = hide()

fun View.makeInvisible() = invisible()

@Throws(NoSuchAlgorithmException::class)
fun String.md5(): ByteArray {
    val md5 = MessageDigest.getInstance("MD5")
    // Bytes come from the platform default charset, so the digest of non-ASCII text depends on
    // that setting.
    md5.update(this.toByteArray(Charset.defaultCharset()))
    return md5.digest()
}

fun Message.getMessageType(): String {
    // A message without the type extension counts as text.
    val messageType = this.getExtension(MessageTypeExtension.defaultElementName, MessageTypeExtension.defaultNamespace) as MessageTypeExtension?

    return messageType?.messageType ?: "text"
}

fun Message.getMessageExtensions(): HashMap<String, ExtensionElement> {
    val extensionByName = HashMap<String, ExtensionElement>()
    // Keyed by element name; when two extensions share a name, the later one overwrites the
    // earlier.
    this.extensions.map { extension -> extensionByName.put(extension.elementName, extension) }
    return extensionByName
}

/**
 * Returns a new list and leaves the receiver unchanged: [1, 2, 1].replace(0) { it == 1 } gives [0,
 * 2, 0].
 */
fun <T> List<T>.replace(o: T, block: (T) -> Boolean): List<T> {
    val newList = mutableListOf<T>()
    this.forEach { v ->
        if (block.invoke(v)) newList.add(o) else newList.add(v)
    }
    return newList
}
