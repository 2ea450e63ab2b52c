package com.rallavik.messenger.utils

import com.amazonaws.services.s3.model.GetObjectMetadataRequest
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.settings.DatabaseUploadTask
import com.rallavik.messenger.settings.event.RestoreStatusEvent
import com.rallavik.messenger.util.encoding.toHex
import app.logging.core.Logger
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.regex.Pattern

object BackupUtils {
  private var ZIP_SUFFIX = ".zip"
  val secureRandom = SecureRandom()
  private val HEX_CHARS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
  private val ALPHANUMERIC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray()

  /**
   * Copies the whole source channel from offset 0. Errors are logged here and then passed on to
   * the caller.
   */
  private fun copyFile(src: File, dst: File) {
    try {
      FileInputStream(src).channel.use { `in` ->
        FileOutputStream(dst).channel.use { out ->
          `in`.transferTo(0, `in`.size(), out)
        }
      }
    } catch (e: Exception) {
      e.message?.let { Logger.error(it) }
      throw e
    }
  }

  /**
   * Uploads the database to S3 by creating a background task.
   *
   */
  fun uploadDatabase() {
    val accountInfo = SessionManager.getInstance().account
    if (accountInfo != null) {
      // The export path is named after the account jid, e.g. "user@host" gives "user-_-host.zip".
      // Without a signed-in account this does nothing.
      val appDirectoryPath = ApplicationSingleton.getInstance().getExternalFilesDir("temp-db-exports")?.absolutePath
      val updatedDbZipFile = File(appDirectoryPath, toBackupName(accountInfo.jid.getBareJidString()))
      if (updatedDbZipFile.exists()) {
        Logger.debug("Utils:uploadDatabase: uploading database...")
        DatabaseUploadTask().execute(updatedDbZipFile)
      } else {
        Logger.error("Utils:uploadDatabase: Database zip doesn't exists.")
      }
    }
  }

  /**
   * Password: min 8 and 20 max and 1 lower 1 upper
   */
  fun hasUpperAndLower(password:String): Boolean {
    // The character class keeps "+-." as a range from '+' to '.', so ',' and '-' are accepted too.
    // Length must be 8 to 20 characters.
    val pattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])[a-zA-Z\\d!@#\$%&=?^*+-._]{8,20}$")
    val matcher = pattern.matcher(password)
    return matcher.matches()
  }

  /**
   * Password: min 8 and 20 max with 1 lower + 1 digit
   */
  fun hasLowerAndDigit(password:String): Boolean {
    val pattern = Pattern.compile("^(?=.*[a-z])(?=.*\\d)[a-zA-Z\\d!@#$%&=?^*+-._]{8,20}$")
    val matcher = pattern.matcher(password)
    return matcher.matches()
  }

  /**
   * Password: min 8 and 20 max with 1 upper 1 digit
   */
  fun hasUpperAndDigit(password:String): Boolean {
    val pattern = Pattern.compile("^(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d!@#$%&=?^*+-._]{8,20}$")
    val matcher = pattern.matcher(password)
    return matcher.matches()
  }

  /**
   * Password: min 8 and 20 max with 1 lower 1 upper 1 digit
   */
  fun hasUpperLowerDigit(password:String): Boolean {
    val pattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d!@#$%&=?^*+-._]{8,20}$")
    val matcher = pattern.matcher(password)
    return matcher.matches()
  }

  fun md5Hex(md5: String): String {
    val md = MessageDigest.getInstance("MD5")
    val digest = md.digest(md5.toByteArray())

    val out = CharArray(digest.size shl 1)
    var i = 0
    var j = 0
    while (i < digest.size) {
      // Each digest byte becomes two lowercase hex characters, high nibble first, so byte 0xAB
      // gives "ab" and a 16-byte MD5 gives 32 characters.
      out[j++] = HEX_CHARS[(0xF0 and digest[i].toInt()).ushr(4)]
      out[j++] = HEX_CHARS[0x0F and digest[i].toInt()]
      i++
    }
    return String(out)
  }

  /**
   * Checks if we have a database backup on S3 and posts the result through an event.
   * @param jid    the backup name (file name minus the extension) or jid.
   *
   */
  fun findBackup(jid: String) {
    // Stays RESTORE_FAILED unless metadata is read; any exception, including a missing
    // Content-Length that fails toLong(), also ends as RESTORE_FAILED.
    var restoreStatus: RestoreStatusEvent.RestoreStatus = RestoreStatusEvent.RestoreStatus.RESTORE_FAILED
    var mbSize = ""
    var lastModified = ""
    try {
      val awsFileName = BackupUtils.toBackupName(jid)
      val backupClient = FileHelper.getS3Client()
      if(backupClient != null) {
        val s3ObjectMetadata = backupClient.getObjectMetadata(GetObjectMetadataRequest("qbitschat-cloud", awsFileName))
        if(s3ObjectMetadata != null) {
          val metadata = s3ObjectMetadata.rawMetadata
          lastModified = "${metadata["Last-Modified"]}"
          Logger.debug("Utils:findBackup:Metadata:Last-Modified:$lastModified")
          val contentLength = "${metadata["Content-Length"]}"
          mbSize = contentLength.toLong().toString()
          Logger.debug("Utils:findBackup:Metadata:Content-Length:$mbSize")
          restoreStatus = RestoreStatusEvent.RestoreStatus.RESTORE_ALLOWED
        } else {
          restoreStatus = RestoreStatusEvent.RestoreStatus.RESTORE_NOT_ALLOWED
        }
      }else{
        restoreStatus = RestoreStatusEvent.RestoreStatus.RESTORE_FAILED
      }
    } catch (e: Exception) {
      restoreStatus = RestoreStatusEvent.RestoreStatus.RESTORE_FAILED
      e.message?.let { Logger.error(it) }
    }
    Logger.info("Utils:findBackup:restoreBackupStatus: ${restoreStatus.name}")
    // Posted exactly once per call, even after an exception.
    EventBus.getDefault().post(RestoreStatusEvent(restoreStatus, 0, jid, lastModified, mbSize))
  }

  /**
   * Restores the database from a downloaded backup zip and posts the result through an event.
   * @param jid    the backup name (file name minus the extension) or jid.
   */
  fun restoreBackup(jid: String) {
    // Listeners always get IN_PROGRESS first and exactly one COMPLETED or FAILED at the end,
    // whichever branch fails.
    EventBus.getDefault().post(RestoreStatusEvent(RestoreStatusEvent.RestoreStatus.RESTORE_IN_PROGRESS, 0, jid, "", ""))
    val importDir = ApplicationSingleton.getInstance().getExternalFilesDir("temp-db-imports")
    var restoreSuccessful = false
    // Given a jid find its downloaded database backup and extract it
    val zipFile = File(importDir?.absolutePath, toBackupName(jid))
    if (zipFile.exists()) {
      // A file left from an earlier import is removed first, so the exists() check after unzipping
      // only passes for a file this extraction produced.
      val oldDb = File(ApplicationSingleton.getInstance().getExternalFilesDir("temp-db-imports"), "RallavikChatEncrypt.db")
      if (oldDb.exists()) {
        FileHelper.deleteFile(oldDb)
      }
      if (ZipExtractor.unzip(importDir?.absolutePath + "/", zipFile.name)) {
        // Extraction complete now replace the old database file with the downloaded backup database file.
        val backupDbKF = File(importDir?.absolutePath, "RallavikChatEncrypt.db")
        // Database File Full Path On Device
        val database = ApplicationSingleton.getInstance().getDatabasePath("RallavikChatEncrypt.db")
        if (backupDbKF.exists()) {
          try {
            database.createNewFile()
            copyFile(backupDbKF, database)
            ChatDatabase.getInstance().close()
            ChatDatabase.getInstance()
            zipFile.delete()
            backupDbKF.delete()
            restoreSuccessful = true
          } catch (e : Exception) {
            Logger.error("Restore backup failed: " + e.message)
          }
        } else {
          Logger.error("Unzipped database backup not found")
        }
      } else {
        Logger.error("Backup unzip failed")
      }
    } else {
      Logger.error("Downloaded ZIP backup not found")
    }

    val restoreStatus = if (restoreSuccessful) RestoreStatusEvent.RestoreStatus.RESTORE_COMPLETED else RestoreStatusEvent.RestoreStatus.RESTORE_FAILED
    Logger.info("Utils:restoreBackUp:restoreBackupStatus: ${restoreStatus.name}")
    EventBus.getDefault().post(RestoreStatusEvent(restoreStatus, 0, jid, "", ""))
  }

  /**
   * Convenience method to convert a given string (usually) a jid into a backup name.
   */
  fun toBackupName(JID: String): String {
    // Each "@" becomes "-_-" and ".zip" is appended, e.g. "user@host" gives "user-_-host.zip".
    return JID.replace("@","-_-") + ZIP_SUFFIX
  }

  /**
   * Generates a random alphanumeric string of the given length.
   * @param len the length of the required string.
   */
  fun randomAlphanumeric(len: Int): String {
    val rng = SecureRandom()

    // A negative len throws from this capacity; zero gives an empty string.
    val buffer = StringBuilder(len)

    for (i in 0..len-1) {
      // nextInt(62) picks each of the 62 characters with equal chance.
      buffer.append(ALPHANUMERIC_CHARS[rng.nextInt(ALPHANUMERIC_CHARS.size)])
    }
    return buffer.toString()
  }

  private fun randomHexQuad(): String {
    return Integer.toHexString(Math.floor(Math.random() * 65536).toInt()).padStart(4, '0').uppercase(Locale.ROOT)
  }

  /**
   * Generates a UUID like string using Math.random().
   */
  fun generateUuid(): String {
    return randomHexQuad()+randomHexQuad()+"-"+randomHexQuad()+"-"+randomHexQuad()+
              "-"+randomHexQuad()+"-"+randomHexQuad()+randomHexQuad()+randomHexQuad()+
              "-"+randomHexQuad()+"-"+randomHexQuad()+randomHexQuad()+randomHexQuad()+
              randomHexQuad()
  }

  /**
   * Generates 16 random bytes, hex-encoded and converts them to string
   * Returns the hex string, cut to the given length if it is shorter
   */

  fun randomHexString(stringLength: Int): String {
    val random = SecureRandom()
    val bytes = ByteArray(16)
    random.nextBytes(bytes)
    val s = StringBuffer()
    for (b in bytes) {
      // "%02x" always gives two characters per byte, so the 16 bytes make 32 hex characters.
      s.append(String.format("%02x", b))
    }
    var stringData = ""
    // Lengths above 32 return all 32 characters; zero returns an empty string.
    if(stringLength > s.toString().length){
        stringData = s.toString()
    }else{
        stringData = s.toString().substring(0,stringLength)
    }

    return stringData
  }

  /**
   * Hashes convert[start until start + length]; a range outside the array, or any other failure,
   * returns null instead of throwing.
   */
  fun sha256(convert: ByteArray, start: Int, length: Int): ByteArray? {
    return try {
      val digest = MessageDigest.getInstance("SHA-256")
      digest.update(convert, start, length)
      digest.digest()
    } catch (e: Exception) {
      Logger.error("" + e)
      null
    }
  }
  fun encodeBytes(input: ByteArray?): String {
    // A null input, such as a failed sha256, encodes as an empty string.
    return if (input == null) "" else input.toHex()
  }

  fun copyStream(inputStream: InputStream, file: File) {
    file.outputStream().use { inputStream.copyTo(it, 1024) }
  }

}
