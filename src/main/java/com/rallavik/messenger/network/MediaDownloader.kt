/*
 * Downloads chat media and group pictures from a fixed storage bucket into local files, and
 * reports progress and results. downloadMedia chooses a task by message type and hands it to
 * executor; the task's run only creates the target file and starts the transfer, and its listener
 * class reacts to transfer callbacks later. Each listener stores the saved file path in the
 * message database, notifies the registered DownloadListeners and posts OnDownloadMediaResult
 * events. All tasks share pendingIds, which blocks repeat downloads of the same id and decides
 * when the transfer service may stop.
 */
package com.rallavik.messenger.network

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.eventbus.OnDownloadMediaResult
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.TaskQueue
import com.rallavik.messenger.xmpp.MessageSender
import app.logging.core.Logger
import org.greenrobot.eventbus.EventBus
import java.io.File

class MediaDownloader {


    companion object {
        /**
         * Created eagerly with the companion, so every caller of getInstance shares one listeners
         * list and one pendingIds set.
         */
        private val instance : MediaDownloader=MediaDownloader()

        fun getInstance():MediaDownloader{
            return instance
        }
    }


    /**
     * Receives only the per-message tasks; downloadGroupMedia starts its transfer directly on the
     * caller's thread instead.
     */
    private val executor= TaskQueue("downloaderThread")
    /**
     * Observers told about progress and completion for both message and group downloads, in the
     * order they were added.
     */
    private val listeners= ArrayList<DownloadListener>()
    /**
     * Ids with a download started and not yet ended; group ids and message ids share this one set,
     * so equal strings are treated as the same download.
     */
    private val pendingIds = HashSet<String>()

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice stays
     * registered once.
     */
    fun removeListener(del:DownloadListener){
        listeners.remove(del)
    }

    /**
     * Duplicates are not filtered: a listener added twice receives each callback twice.
     */
    fun addListener(del:DownloadListener){
        listeners.add(del)
    }

    /**
     * Starts a download for one message unless one is already pending for that id; the callback
     * receives the percentage and the id.
     */
    fun downloadMedia(messageId:String,messageType:String,filename:String,callback:(progress:Int,messageId:String)->Unit){
        // Runs before the duplicate check, so it is also called for a message whose download is
        // already pending.
        ApplicationSingleton.getInstance().startTransferService(false)
        val eventBus=EventBus.getDefault()
        // The id enters pendingIds before the task is queued, so a second call made before the
        // task runs still returns here.
        if(pendingIds.contains(messageId)){
            return
        }else{
            pendingIds.add(messageId)
            // The type strings "image", "video", "file" and "audio" each select their own task
            // class.
            when(messageType){
                "image"->{
                    executor.enqueue(
                        ImageDownloadTask(filename,messageId,callback,eventBus)
                    )
                }
                "video"->{
                    executor.enqueue(VideoDownloadTask(filename,messageId,callback,eventBus))
                }
                "file"->{
                    // File and audio tasks take no callback; their progress reaches only the
                    // DownloadListeners.
                    executor.enqueue(FileDownloadTask(filename,messageId,eventBus))
                }
                "audio"->    executor.enqueue(AudioDownloadTask(filename,messageId,eventBus))
            }
        }
    }

    /**
     * Downloads a group's picture, using the group id as both the remote key and the pendingIds
     * entry.
     */
    fun downloadGroupMedia(groupId: String){
        if(pendingIds.contains(groupId))return
        val eventBus=EventBus.getDefault()
        pendingIds.add(groupId)
        // The target file comes from the group id, so each group always downloads into the same
        // local file.
        val file=ChatUtils.helpers.createGroupPictureFile(groupId)
        val downloader= ChatUtils.helpers.createTransferUtility(ApplicationSingleton.getInstance())
        val observer= downloader.download("example-media-bucket",groupId,file)
        observer.setTransferListener(object :TransferListener{
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                // Percent is truncated toward zero: 512 of 2048 bytes gives 25.0, so 25, and 2047
                // of 2048 gives 99.95, so 99. With bytesTotal 0 the division gives NaN (toInt 0)
                // or Infinity (toInt Int.MAX_VALUE).
                val progress=((bytesCurrent.toDouble()/bytesTotal.toDouble())*100).toInt()
                // Iterating over a copy lets a listener call removeListener from inside its
                // callback without changing the list being looped over.
                for(listener in ArrayList(listeners)){
                    listener.onProgress(groupId,progress)
                }

            }

            override fun onStateChanged(id: Int, state: TransferState?) {
                if(state==null)return
                when(state){
                    // Unlike message downloads, nothing is written to the database and no
                    // OnDownloadMediaResult is posted on success; only listeners hear of it.
                    TransferState.COMPLETED->{
                        for(listener in ArrayList(listeners)){
                            listener.onComplete(groupId)
                        }
                        // Removing the id first lets the emptiness check see whether any other
                        // download is still pending before the service is stopped.
                        pendingIds.remove(groupId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    // The partially written file is deleted so a failed or cancelled picture is
                    // not left behind, then code 64 is posted with the group id.
                    TransferState.CANCELED->{
                        file.delete()
                        eventBus.post(OnDownloadMediaResult(64,groupId))
                        pendingIds.remove(groupId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.FAILED->{
                        file.delete()
                        eventBus.post(OnDownloadMediaResult(64,groupId))
                        pendingIds.remove(groupId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    else->{}
                }

            }

            // Only logs and clears the pending id, so a later downloadGroupMedia call for this
            // group can start again; no event is posted and the service is not stopped here.
            override fun onError(id: Int, ex: java.lang.Exception?) {
                if (ex != null) {
                    ex.message?.let { Logger.error(it) }
                }
                pendingIds.remove(groupId)
            }

        })

    }


    /**
     * Downloads an image attachment into a new encrypted picture file and reports progress through
     * both listeners and the caller's callback.
     */
    private inner class ImageDownloadTask(private val imageUrl:String, private val messageId:String,
                                          private val callback:(progress:Int,messageId:String)->Unit,private val eventBus:EventBus):Runnable{
        /**
         * Returns as soon as the listener is attached; completion, failure and progress are all
         * handled later in ImageTransferListener.
         */
        override fun run() {
            val file=ChatUtils.helpers.createEncryptedPictureFile()
            val downloader= ChatUtils.helpers.createTransferUtility(ApplicationSingleton.getInstance())
            val observer=downloader.download("example-media-bucket",imageUrl,file)
            observer.setTransferListener(ImageTransferListener(file))

        }

        private inner class ImageTransferListener(private val file:File):TransferListener{
            override fun onStateChanged(id: Int, state: TransferState?) {
                if(state==null)return
                when(state){
                    TransferState.COMPLETED->{
                        // The file's absolute path is saved for the message before any listener is
                        // told the download is complete.
                        ChatDatabase.getMessageDatabase().setAttachmentPath(file.absolutePath,messageId,"image")
                        for(listener in ArrayList(listeners)){
                            listener.onComplete(messageId)
                        }
                        pendingIds.remove(messageId)
                        // Code 32 is posted from the block handed to awaitMessage, not directly,
                        // so its timing depends on that call.
                        MessageSender.getInstance().awaitMessage(messageId) {
                            eventBus.post(OnDownloadMediaResult(32, messageId))

                        }

                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }

                    }
                    // No action: the id stays in pendingIds, so a repeated downloadMedia call for
                    // it is still ignored.
                    TransferState.PAUSED->{

                    }
                    // Posted each time IN_PROGRESS is reported, so a transfer that resumes may
                    // post code 128 more than once.
                    TransferState.IN_PROGRESS->{
                        eventBus.post(OnDownloadMediaResult(128, messageId))
                        ChatRepository.getInstance().clearCache() // reloads the message; removeById would delete it and its attachment row
                    }
                    // On cancel or failure the partial file is deleted, the message is cancelled
                    // with MessageSender, code 64 is posted and the id is released.
                    TransferState.CANCELED->{
                        file.delete()
                        MessageSender.getInstance().cancelMessage(messageId)
                        eventBus.post(OnDownloadMediaResult(64,messageId))
                        pendingIds.remove(messageId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.FAILED->{
                        file.delete()
                        MessageSender.getInstance().cancelMessage(messageId)
                        eventBus.post(OnDownloadMediaResult(64,messageId))
                        pendingIds.remove(messageId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    else->{}
                }
            }

            /**
             * Same truncating percent as the group download, sent first to listeners and then to
             * the callback passed to downloadMedia.
             */
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                val percent=((bytesCurrent.toDouble()/bytesTotal.toDouble())*100).toInt()
                for(listener in ArrayList(listeners)){
                    listener.onProgress(messageId,percent)
                }
                callback.invoke(percent,messageId)
                Logger.info("porcentaje de descarga $percent")

            }

            /**
             * Clears the pending id but posts no event and leaves the partial file in place.
             */
            override fun onError(id: Int, ex: java.lang.Exception?) {
                if (ex != null) {
                    ex.message?.let { Logger.error(it) }
                }

                pendingIds.remove(messageId)

            }

        }

    }


    /**
     * Same flow as the image task, downloading into a new encrypted movie file.
     */
    private inner class VideoDownloadTask(private val videoLink:String,private val messageId: String,
                                          private val callback: (progress:Int,messageId:String)->Unit,private val eventBus:EventBus):Runnable{

        override fun run() {
            val remoteVideoLink=videoLink
            val file=ChatUtils.helpers.createEncryptedMovieFile()
            val downloader= ChatUtils.helpers.createTransferUtility(ApplicationSingleton.getInstance())
            val observer=downloader.download("example-media-bucket",remoteVideoLink,file)
            observer.setTransferListener(VideoTransferListener(file))

        }

        private inner class VideoTransferListener(private val file: File):TransferListener{
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                val percent=((bytesCurrent.toDouble()/bytesTotal.toDouble())*100).toInt()
                for(listener in ArrayList(listeners)){
                    listener.onProgress(messageId,percent)
                }
                callback.invoke(percent,messageId)
                Logger.info("porcentaje de descarga $percent")
            }

            override fun onStateChanged(id: Int, state: TransferState?) {
                if(state==null) return
                when(state){
                    TransferState.COMPLETED->{
                        // Videos are recorded with setVideoPath rather than setAttachmentPath.
                        ChatDatabase.getMessageDatabase().setVideoPath(file.absolutePath,messageId)
                        for(listener in ArrayList(listeners)){
                            listener.onComplete(messageId)
                        }
                        pendingIds.remove(messageId)
                        MessageSender.getInstance().awaitMessage(messageId) {
                            eventBus.post(OnDownloadMediaResult(32, messageId))

                        }

                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.IN_PROGRESS->{
                        ChatRepository.getInstance().clearCache() // reloads the message; removeById would delete it and its attachment row
                        eventBus.post(OnDownloadMediaResult(128, messageId))

                    }
                    TransferState.PAUSED->{

                    }
                    TransferState.CANCELED->{
                        file.delete()
                        MessageSender.getInstance().cancelMessage(messageId)
                        eventBus.post(OnDownloadMediaResult(64,messageId))
                        pendingIds.remove(messageId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.FAILED->{
                        file.delete()
                        MessageSender.getInstance().cancelMessage(messageId)
                        eventBus.post(OnDownloadMediaResult(64,messageId))
                        pendingIds.remove(messageId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    else->{}
                }
            }

            /**
             * Only logs: the id stays in pendingIds until a COMPLETED, CANCELED or FAILED state
             * removes it.
             */
            override fun onError(id: Int, ex: java.lang.Exception?) {
                if (ex != null) {
                    ex.message?.let { Logger.error(it) }
                }

            }

        }

    }

    /**
     * Downloads a document attachment; unlike image and video it has no progress callback.
     */
    private inner class FileDownloadTask(private val fileKey:String,private val messageId: String,
                                         private val eventBus: EventBus):Runnable{

        override fun run() {
            val remoteFileKey=fileKey
            val file=ChatUtils.helpers.createDocumentFile(".qbcrypt")
            val downloader= ChatUtils.helpers.createTransferUtility(ApplicationSingleton.getInstance())
            val observer=downloader.download("example-media-bucket",remoteFileKey,file)
            observer.setTransferListener(FileTransferListener(file))

        }
        /**
         * PAUSED here can stop the service, which the image, video and audio listeners never do on
         * pause.
         */
        private inner class FileTransferListener(private val file: File):TransferListener{
            override fun onStateChanged(id: Int, state: TransferState?) {
                if(state==null)return
                when(state){
                    TransferState.COMPLETED->{
                        // Stored with type "file" through the same setAttachmentPath call the
                        // image task uses with "image".
                        ChatDatabase.getMessageDatabase().setAttachmentPath(file.absolutePath,messageId,"file")
                        for(listener in ArrayList(listeners)){
                            listener.onComplete(messageId)
                        }
                        pendingIds.remove(messageId)
                        MessageSender.getInstance().awaitMessage(messageId) {
                            eventBus.post(OnDownloadMediaResult(32, messageId))

                        }

                        // Like the other tasks, this stops the transfer service only once no other
                        // downloads are still pending.
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.PAUSED->{
                        // A paused file transfer stops the service only if no downloads are
                        // pending, so paused and other transfers can continue.
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.IN_PROGRESS->{
                        ChatRepository.getInstance().clearCache() // reloads the message; removeById would delete it and its attachment row
                        eventBus.post(OnDownloadMediaResult(128, messageId))


                    }
                    TransferState.CANCELED->{
                        file.delete()
                        MessageSender.getInstance().cancelMessage(messageId)
                        eventBus.post(OnDownloadMediaResult(64,messageId))
                        pendingIds.remove(messageId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.FAILED->{
                        file.delete()
                        MessageSender.getInstance().cancelMessage(messageId)
                        eventBus.post(OnDownloadMediaResult(64,messageId))
                        pendingIds.remove(messageId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    else->{}
                }
            }

            /**
             * Progress goes only to the DownloadListeners and the log.
             */
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                val percent=((bytesCurrent.toDouble()/bytesTotal.toDouble())*100).toInt()
                for(listener in ArrayList(listeners)){
                    listener.onProgress(messageId,percent)
                }
                Logger.info("porcentaje de descarga $percent")

            }

            /**
             * Stops the transfer service whatever pendingIds holds and leaves this id in the set.
             */
            override fun onError(id: Int, ex: java.lang.Exception?) {
                if (ex != null) {
                    ex.message?.let { Logger.error(it) }
                }
                ApplicationSingleton.getInstance().stopTransferService()

            }

        }

    }


    /**
     * Downloads a voice or audio attachment into a new audio file; progress reaches only the
     * DownloadListeners.
     */
    private inner class AudioDownloadTask(private val audioLink:String, private val messageId:String,
                                          private val eventBus:EventBus):Runnable{
        override fun run() {
            val remoteAudioLink=audioLink
            val file=ChatUtils.helpers.createAudioFile()
            val downloader= ChatUtils.helpers.createTransferUtility(ApplicationSingleton.getInstance())
            val observer=downloader.download("example-media-bucket",remoteAudioLink,file)
            observer.setTransferListener(AudioTransferListener(file))

        }

        private inner class AudioTransferListener(val file:File):TransferListener{
            override fun onStateChanged(id: Int, state: TransferState?) {
                if(state==null)return
                when(state){
                    TransferState.COMPLETED->{
                        // Audio paths are recorded with setAudioPath before listeners are told of
                        // completion.
                        ChatDatabase.getMessageDatabase().setAudioPath(file.absolutePath,messageId)
                        for(listener in ArrayList(listeners)){
                            listener.onComplete(messageId)
                        }
                        pendingIds.remove(messageId)
                        MessageSender.getInstance().awaitMessage(messageId) {
                            eventBus.post(OnDownloadMediaResult(32, messageId))

                        }

                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.IN_PROGRESS->{
                        ChatRepository.getInstance().clearCache() // reloads the message; removeById would delete it and its attachment row
                        eventBus.post(OnDownloadMediaResult(128, messageId))


                    }
                    TransferState.PAUSED->{

                    }
                    TransferState.CANCELED->{
                        file.delete()
                        MessageSender.getInstance().cancelMessage(messageId)
                        eventBus.post(OnDownloadMediaResult(64,messageId))
                        pendingIds.remove(messageId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    TransferState.FAILED->{
                        file.delete()
                        MessageSender.getInstance().cancelMessage(messageId)
                        eventBus.post(OnDownloadMediaResult(64,messageId))
                        pendingIds.remove(messageId)
                        if(pendingIds.isEmpty()){
                            ApplicationSingleton.getInstance().stopTransferService()
                        }
                    }
                    else->{}
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                val percent=((bytesCurrent.toDouble()/bytesTotal.toDouble())*100).toInt()
                for(listener in ArrayList(listeners)){
                    listener.onProgress(messageId,percent)
                }
                Logger.info("porcentaje de descarga $percent")
            }

            /**
             * Only logs; the id is released only through a COMPLETED, CANCELED or FAILED state.
             */
            override fun onError(id: Int, ex: java.lang.Exception?) {
                if (ex != null) {
                    ex.message?.let { Logger.error(it) }
                }

            }

        }
    }

    /**
     * Callbacks for any download started by this class; the id is a message id, or a group id for
     * group pictures, and progress is a truncated 0 to 100 percentage.
     */
    interface DownloadListener{
        fun onProgress(messageId: String,progress:Int)
        fun onComplete(messageId: String)
    }

}
