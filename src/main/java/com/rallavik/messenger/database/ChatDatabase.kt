package com.rallavik.messenger.database

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.security.DatabaseKeyManager
import com.rallavik.messenger.utils.TaskQueue
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

/**
 * The encrypted chat database ("RallavikChatEncrypt.db"). It holds the stores, creates their
 * tables, runs their upgrade steps version by version and hands them the open database. The
 * code also names it DatabaseHelper and DatabaseManager.
 */
class ChatDatabase private constructor() : SQLiteOpenHelper(
    ApplicationSingleton.getInstance(), DATABASE_NAME, null, DATABASE_VERSION
) {

    /**
     * Tables come before the views and triggers that name them: contacts and jid_info first,
     * then occupants, dialogs, messages and the rest.
     */
    override fun onCreate(db: SQLiteDatabase) {
        userStorage.onCreate(db)
        authStorage.onCreate(db)
        sqlContactStore.createContactsTable(db)
        jidInfoDatabase.upgrade(db)
        occupantStore.createTables(db)
        dialogStore.createAll(db)
        messageDatabase.createTables(db)
        mucKeyDatabase.createTables(db)
        mucKeyDatabase.createIndexes(db)
        callRepository.createSchema(db)
        uploadedLogStore.createTable(db)
        sqlContactStore.createSchema(db)
    }

    /**
     * Every step from oldVersion + 1 up to newVersion, each store in the order of onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (version in (oldVersion + 1)..newVersion) {
            userStorage.onUpgrade(db, version)
            authStorage.onUpgrade(db, version)
            sqlContactStore.upgradeSchema(db, version)
            jidInfoDatabase.upgrade(db, version)
            occupantStore.upgradeSchema(db, version)
            dialogStore.migrate(db, version)
            messageDatabase.onUpgrade(db, version)
            mucKeyDatabase.upgradeSchemaStep(db, version)
            callRepository.migrate(db, version)
            uploadedLogStore.upgradeSchema(db, version)
        }
    }

    /**
     * Hands the open database to the stores that keep it, and renews views and triggers. The
     * occupant store's view_occupants (nickname, fullname) replaces the dialog store's, so it
     * comes after.
     */
    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
        db ?: return
        authStorage.setDatabase(db)
        callRepository.setDatabase(db)
        jidInfoDatabase.createSchema(db)
        dialogStore.createViews(db)
        occupantStore.openDatabase(db)
        messageDatabase.initialize(db)
    }

    fun getDatabase(): SQLiteDatabase = getWritableDatabase(password)

    fun openWritableDatabase(): SQLiteDatabase = getDatabase()

    /** Keeps the sign-in (login and password) in the single credential row. */
    fun insertUser(login: String, password: String) {
        authStorage.saveCredentials(getDatabase(), login, password)
    }

    fun saveLicense(licenseId: Int, organizationId: Int, addonId: Int, addonLevelId: Int, roleId: Int, active: Boolean, expirationDate: Long) {
        userStorage.saveLicense(licenseId, organizationId, addonId, addonLevelId, roleId, active, expirationDate)
    }

    companion object Helper {
        const val DATABASE_NAME = "RallavikChatEncrypt.db"
        const val DATABASE_VERSION = 160

        private val queue = TaskQueue("database")
        private val userStorage = UserStorage(queue)
        private val authStorage = AuthStorage(queue)
        private val sqlContactStore = SqlContactStore(queue)
        private val jidInfoDatabase = JidInfoDatabase(queue)
        private val occupantStore = OccupantStore(queue)
        private val dialogStore = DialogStore(queue)
        private val messageDatabase = MessageDatabase(queue)
        private val mucKeyDatabase = MucKeyDatabase(queue)
        private val uploadedLogStore = UploadedLogStore(queue)
        private val callRepository = CallRepository(queue)

        @Volatile
        private var shared: ChatDatabase? = null

        /** The database password; until set it is the key DatabaseKeyManager gives. */
        @Volatile
        private var key: String? = null

        @JvmStatic
        fun getInstance(): ChatDatabase =
            shared ?: synchronized(this) { shared ?: ChatDatabase().also { shared = it } }

        @JvmStatic
        fun instance(): ChatDatabase = getInstance()

        val instance: ChatDatabase
            @JvmName("instanceValue") get() = getInstance()

        @JvmStatic
        fun getHelper(): ChatDatabase = getInstance()

        @JvmStatic
        fun getChatDatabase(): ChatDatabase = getInstance()

        /** ChatDatabase.Helper.getWritableDatabase: the instance's (not static, its name is taken there). */
        fun getWritableDatabase(password: String): SQLiteDatabase = getInstance().getWritableDatabase(password)

        @JvmStatic
        fun getDatabasePassword(): String =
            key ?: synchronized(this) { key ?: DatabaseKeyManager.getDatabaseKey().also { key = it } }

        @JvmStatic
        fun setDatabasePassword(password: String) {
            key = password
        }

        @JvmStatic
        fun getPassword(): String = getDatabasePassword()

        @JvmStatic
        fun getPassphrase(): String = getDatabasePassword()

        @JvmStatic
        fun password(): String = getDatabasePassword()

        val password: String
            @JvmName("passwordValue") get() = getDatabasePassword()

        val databasePassword: String
            @JvmName("databasePasswordValue") get() = getDatabasePassword()

        /**
         * Re-encrypts the open database (opened with oldKey) under the current password.
         */
        @JvmStatic
        fun rekey(db: SQLiteDatabase, oldKey: String) {
            val newKey = getDatabasePassword()
            if (newKey != oldKey) {
                db.changePassword(newKey)
            }
        }

        @JvmStatic
        fun execSql(db: SQLiteDatabase, sql: String) {
            db.execSQL(sql)
        }

        @JvmStatic
        fun execute(db: SQLiteDatabase, sql: String) = execSql(db, sql)

        @JvmStatic
        fun executeStatement(db: SQLiteDatabase, sql: String) = execSql(db, sql)

        @JvmStatic
        fun executeSql(db: SQLiteDatabase, sql: String) = execSql(db, sql)

        @JvmStatic
        fun dropTable(db: SQLiteDatabase, name: String) {
            db.execSQL("DROP TABLE IF EXISTS $name")
        }

        @JvmStatic
        fun getUserStorage(): UserStorage = userStorage

        @JvmStatic
        fun getAuthGate(): AuthStorage = authStorage

        @JvmStatic
        fun getContactStore(): SqlContactStore = sqlContactStore

        val contactStore: SqlContactStore
            @JvmName("contactStoreValue") get() = sqlContactStore

        @JvmStatic
        fun getJidInfoDatabase(): JidInfoDatabase = jidInfoDatabase

        @JvmStatic
        fun jidInfo(): JidInfoDatabase = jidInfoDatabase

        @JvmStatic
        fun getOccupantStore(): OccupantStore = occupantStore

        @JvmStatic
        fun getDialogStore(): DialogStore = dialogStore

        @JvmStatic
        fun getMessageDatabase(): MessageDatabase = messageDatabase

        @JvmStatic
        fun getMucKeyDatabase(): MucKeyDatabase = mucKeyDatabase

        @JvmStatic
        fun getUploadedLogStore(): UploadedLogStore = uploadedLogStore

        @JvmStatic
        val callRegistry: CallRepository
            get() = callRepository
    }
}
