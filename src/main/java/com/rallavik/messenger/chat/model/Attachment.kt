/*
 * Describes a chat attachment that Gson turns into JSON and back, and builds one for each
 * attachment kind. The factory methods set type and put the details for that kind into extraParams
 * as a nested JSON string. The convert methods parse that string back into FileExtraParams, Media,
 * Contact or Location. To decode extraParams, callers use the converter that matches type.
 * messageId, dialogId and localPath are @Transient, so they never appear in the JSON.
 */
package com.rallavik.messenger.chat.model

import com.rallavik.messenger.voip.params.IceCandidateParams
import com.rallavik.messenger.voip.params.NotificationParams

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

import org.json.JSONException

data class Attachment(
    // Local-only fields, excluded from JSON serialization
    @Transient var messageId: String,
    @Transient var dialogId: String,
    @Transient var localPath:String,
    @SerializedName("key")val key: String,
    @SerializedName("filename")val filename: String,
    @SerializedName("hash")val hash: String,
    @SerializedName("thumbnail")val thumbnail: String,
    @SerializedName("fileLength")val fileLength: Long,
    @SerializedName("duration")val duration: Long,
    @SerializedName("contentType")val contentType: String,
    @SerializedName("type")val type: String,
    @SerializedName("extraParams")var extraParams: String
) {
    companion object {
        /**
         * Takes dialogId before messageId, while the contact and location factories take messageId
         * first, so check the order when passing them by position. publicName is stored only in
         * extraParams, so "a.pdf" becomes {"text":"a.pdf"}.
         */
        fun createFileAttachment(dialogId:String,messageId:String
                                 ,publicName: String,filename: String,
                                 contentType: String, hash: String
                                 ,localPath: String,thumbnail: String,password: String,fileLength: Long,
                                 duration: Long
        ):Attachment=Attachment(messageId = messageId,dialogId =dialogId
            , localPath =localPath,
            key = password,
            filename = filename,
            hash = hash,
            thumbnail = thumbnail,
            fileLength = fileLength,
            duration = duration ,
            contentType = contentType,
            type = AttachmentType.FILE,extraParams = GsonBuilder().create().toJson(FileExtraParams(publicName))
        )

        /**
         * Reverses the extraParams written by createFileAttachment. A Gson syntax error is printed
         * and rethrown as IllegalStateException.
         */
        fun convertExtrasToDocument(extraParams: String): FileExtraParams {
            try{
                return GsonBuilder().create().fromJson<FileExtraParams>(extraParams, FileExtraParams::class.java)
            }catch (e: JSONException) {
                e.printStackTrace()
                throw IllegalStateException("could not convert extras to media")
            }catch (e: com.google.gson.JsonSyntaxException){
                e.printStackTrace()
                throw IllegalStateException("could not convert extras to media")

            }
        }
        /**
         * Reads the Media extras that createVideoAttachment writes, such as the watermark flag.
         */
        fun convertExtrasToMedia(extraParams: String): Media {
            try{
                return GsonBuilder().create().fromJson<Media>(extraParams, Media::class.java)
            }catch (e: JSONException) {
                e.printStackTrace()
                throw IllegalStateException("could not convert extras to media")
            }catch (e: com.google.gson.JsonSyntaxException){
                e.printStackTrace()
                throw IllegalStateException("could not convert extras to media")

            }
        }
        /**
         * Transient fields are not read from the JSON, so messageId, dialogId and localPath have
         * to be set afterwards through their var setters.
         */
        fun convertToAttachment(json: String): Attachment {
            try{
                return GsonBuilder().create().fromJson<Attachment>(json, Attachment::class.java)
            }catch (e: JSONException) {
                e.printStackTrace()
                throw IllegalStateException("could not convert extras to media")
            }catch (e: com.google.gson.JsonSyntaxException){
                e.printStackTrace()
                throw IllegalStateException("could not convert extras to media")
            }

        }
        /**
         * Parses voice-call parameters from a string given by the caller. No Attachment fields are
         * involved.
         */
        fun convertToExtrasVoiceCall(params: String): IceCandidateParams {
            try{
                return GsonBuilder().create().fromJson<IceCandidateParams>(params, IceCandidateParams::class.java)
            }catch (e: JSONException) {
                e.printStackTrace()
                throw IllegalStateException("couls not convert extras to media")
            }

        }
        fun convertToExtrasVoiceCallParameters(params: String):NotificationParams{
            try {
                return GsonBuilder().create().fromJson<NotificationParams>(params, NotificationParams::class.java)
            }catch (e: JSONException) {
                e.printStackTrace()
                throw IllegalStateException("couls not convert extras to media")
            }
        }


        /**
         * Reads the {"name","phone"} JSON that createContactAttachment writes.
         */
        fun convertExtrasToContact(extraParams: String): Contact {
            try{
                return GsonBuilder().create().fromJson<Contact>(extraParams, Contact::class.java)
            }catch (e: JSONException) {
                e.printStackTrace()
                throw IllegalStateException("could not convert extras to contact")
            }
        }
        fun convertExtrasToLocation(extraParams: String): Location {
            try{
                return GsonBuilder().create().fromJson<Location>(extraParams, Location::class.java)
            }catch (e: JSONException) {
                e.printStackTrace()
                throw IllegalStateException("could not convert extras to location")
            }
        }
        /**
         * Arguments are positional. The five empty strings fill localPath, key, filename, hash and
         * thumbnail, the two 0L values fill fileLength and duration, and the last empty string is
         * contentType. For example, name "A" and number "555" give extraParams
         * {"name":"A","phone":"555"}.
         */
        fun createContactAttachment(messageId: String,dialogId: String,name: String,
                                    number: String):Attachment= Attachment(
            messageId, dialogId, "", "", "", "", "",  0L,
            0L, "", AttachmentType.CONTACT, GsonBuilder().create().toJson(Contact(name, number))
        )

        /**
         * Latitude and longitude stay strings. The boolean is stored as an int watermark, where
         * true gives 1 and false gives 0.
         */
        fun createLocationAttachment(messageId: String,dialogId: String,latitude: String,longitude: String,
                                     name: String,address: String,useWatermark: Boolean):Attachment= Attachment(
            messageId = messageId, dialogId =  dialogId, localPath = "",key = "",filename = "",hash = "",thumbnail = "",
            fileLength =  0L, duration =  0L,contentType =  "", type =   AttachmentType.LOCATION,
            extraParams =  GsonBuilder().create().toJson(Location(latitude, longitude, name, address,
                if (useWatermark) 1 else 0)))


        /**
         * contentType is always "video/mov", whatever file is given. extraParams holds a Media
         * with only the watermark set, 1 or 0.
         */
        fun createVideoAttachment(dialogId: String,messageId: String,filename: String,
                                  hash: String,localPath: String,thumbnail: String,password: String,
                                  fileLength: Long,duration: Long,useWaterMark: Boolean):Attachment=
            Attachment(messageId = messageId,dialogId = dialogId,  localPath =   localPath,
                key = password,filename = filename,hash = hash,
                thumbnail =   thumbnail,fileLength =  fileLength,
                duration = duration,contentType = "video/mov",
                type = AttachmentType.VIDEO,extraParams = GsonBuilder().create().toJson(Media(watermark = if (useWaterMark) 1 else 0)))
    }


}
