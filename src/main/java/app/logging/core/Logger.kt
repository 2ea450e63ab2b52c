package app.logging.core

/**
 * The app's one logging facade (the code also names it app.log.Logger, app.log.file.Logger,
 * debug.log.core.Logger, tools.logging.core.Logger, logging.util.internal.FileLog and others).
 * It hands each line to the orhanobut Logger, whose adapters the Application sets up: logcat,
 * disk and the daily chat log file.
 */
object Logger {
    @JvmStatic fun log(message: String?) = com.orhanobut.logger.Logger.d(message.toString())
    @JvmStatic fun logFormatted(message: String?) = com.orhanobut.logger.Logger.d(message.toString())
    @JvmStatic fun write(message: String?) = com.orhanobut.logger.Logger.d(message.toString())
    @JvmStatic fun debug(message: String?) = com.orhanobut.logger.Logger.d(message.toString())
    @JvmStatic fun info(message: String?) = com.orhanobut.logger.Logger.i(message.toString())
    @JvmStatic fun error(message: String?) = com.orhanobut.logger.Logger.e(message.toString())
    @JvmStatic fun logError(message: String?) = com.orhanobut.logger.Logger.e(message.toString())
    @JvmStatic fun e(message: String?) = com.orhanobut.logger.Logger.e(message.toString())
    @JvmStatic fun e(throwable: Throwable?) = com.orhanobut.logger.Logger.e(throwable, throwable?.message.toString())
}
