package ai.garvozo.data

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.ByReference

/** Stores keys in the desktop secret service through libsecret, bound with JNA. */
internal object LibSecretKeyring {
    /** A GError as returned by libsecret. */
    @Structure.FieldOrder("domain", "code", "message")
    internal class GError(
        pointer: Pointer,
    ) : Structure(pointer) {
        /**
         * Boxed nullable fields, because the structure is read from memory that libsecret owns.
         */
        @JvmField
        var domain: Int? = null

        @JvmField
        var code: Int? = null

        @JvmField
        var message: String? = null
    }

    /** Out-parameter for a libsecret `GError**`: one pointer-sized slot that [error] reads back. */
    internal class GErrorByRef : ByReference(Native.POINTER_SIZE) {
        init {
            // The slot has to start as NULL, since libsecret only fills a GError when the slot
            // starts empty.
            pointer.setPointer(0, Pointer.NULL)
        }

        fun error(): GError? {
            // The pointer read back here is NULL when the call succeeded.
            val raw = pointer.getPointer(0) ?: return null
            if (raw == Pointer.NULL) return null
            return GError(raw).also { it.read() }
        }
    }

    /**
     * The method names must match the C symbols exactly, since JNA binds each one by name.
     */
    @Suppress("FunctionNaming")
    interface SecretLibrary : Library {
        /**
         * The attribute varargs come in name-and-type pairs and end with a null name.
         */
        fun secret_schema_new(
            name: String,
            flags: Int,
            vararg attributes: Any?,
        ): Pointer?

        fun secret_schema_unref(schema: Pointer?)

        /**
         * After the fixed parameters, the attributes come as name and value C strings in pairs,
         * ending with null.
         */
        fun secret_password_store_sync(
            schema: Pointer?,
            collection: String?,
            label: String,
            password: String,
            cancellable: Pointer?,
            error: GErrorByRef?,
            vararg attributes: Any?,
        ): Boolean

        // Returns a string that must be released with secret_password_free, or NULL when no entry matches.
        fun secret_password_lookup_sync(
            schema: Pointer?,
            cancellable: Pointer?,
            error: GErrorByRef?,
            vararg attributes: Any?,
        ): Pointer?

        fun secret_password_clear_sync(
            schema: Pointer?,
            cancellable: Pointer?,
            error: GErrorByRef?,
            vararg attributes: Any?,
        ): Boolean

        /**
         * The buffer returned by a lookup must be freed here and nowhere else.
         */
        fun secret_password_free(password: Pointer?)

        /** The matching items as a GList, freed with [g_list_free_full]; NULL when none match. */
        fun secret_password_search_sync(
            schema: Pointer?,
            flags: Int,
            cancellable: Pointer?,
            error: GErrorByRef?,
            vararg attributes: Any?,
        ): Pointer?

        // GLib's, reached through libsecret, which links it.
        fun g_list_free_full(list: Pointer?, freeFunc: Pointer?)
    }

    // Loaded on first use, so a machine without libsecret only fails once the keyring is touched.
    private val library: SecretLibrary by lazy { Native.load("secret-1", SecretLibrary::class.java) }

    /**
     * JNA Memory is not zero-terminated on its own, so the extra byte adds the terminating NUL.
     * For example, "account" takes 8 bytes.
     */
    private fun cString(text: String): Memory {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return Memory(bytes.size + 1L).apply {
            write(0, bytes, 0, bytes.size)
            setByte(bytes.size.toLong(), 0)
        }
    }

    // Attribute name buffers, created once and reused by every call.
    private val serviceAttr by lazy { cString("service") }
    /**
     * These buffers must stay reachable for as long as the schema may point at them, so they are
     * never closed.
     */
    private val accountAttr by lazy { cString("account") }
    /**
     * The schema is null if libsecret fails to create it. Later calls then pass that null on to
     * libsecret.
     */
    private val schema: Pointer? by lazy {
        library.secret_schema_new(
            SCHEMA_NAME,
            SCHEMA_DONT_MATCH_NAME,
            serviceAttr, ATTRIBUTE_STRING,
            accountAttr, ATTRIBUTE_STRING,
            null, // attribute list is terminated by a NULL name
        )
    }

    /**
     * `true` when libsecret loads and a lookup under a throwaway probe schema returns without a
     * GError. Any failure, including a missing native library, yields `false`.
     */
    fun isServiceReachable(): Boolean {
        // Calling the library here is what triggers its lazy load, so a load failure is caught
        // below.
        return try {
            // The same buffer serves as both the attribute name and its value in the lookup below.
            val probeAttr = cString("garvozo-probe")
            val probeSchema =
                library.secret_schema_new(
                    "ai.garvozo.probe",
                    SCHEMA_DONT_MATCH_NAME,
                    probeAttr, ATTRIBUTE_STRING,
                    null,
                )
            try {
                val error = GErrorByRef()
                // The probe only checks for an error. A found secret is freed at once and
                // otherwise ignored.
                library.secret_password_lookup_sync(
                    probeSchema, null, error,
                    probeAttr, probeAttr,
                    null,
                )?.let { library.secret_password_free(it) }
                val failure = error.error()
                if (failure != null) {
                    println("[Keyring] libsecret probe failed: domain=${failure.domain} code=${failure.code} message=${failure.message}")
                }
                // This returns from inside the try, and the finally block still unrefs the schema
                // and closes the buffer.
                return failure == null
            } finally {
                library.secret_schema_unref(probeSchema)
                // Release the probe buffer now rather than waiting for the collector.
                probeAttr.close()
            }
        } catch (e: Throwable) {
            // Catch Throwable, not Exception: a missing native library surfaces as UnsatisfiedLinkError.
            println("[Keyring] libsecret unusable: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /** @throws KeyVaultUnavailableException when libsecret refuses the write. */
    fun store(
        service: String,
        account: String,
        hexKey: String,
    ) {
        // A fresh out-parameter for each call, so an error left from an earlier call cannot be
        // read again.
        val error = GErrorByRef()
        val stored =
            library.secret_password_store_sync(
                schema, null,
                "$service — $account", // display label of the keyring item
                hexKey,
                null,
                error,
                serviceAttr, cString(service),
                accountAttr, cString(account),
                null,
            )
        val failure = error.error()
        // Both signals are checked, since a false return may come without a GError, and then the
        // message says "unknown".
        if (!stored || failure != null) {
            throw KeyVaultUnavailableException("libsecret refused to store the key: ${failure?.message ?: "unknown"}")
        }
    }

    /**
     * Returns `null` when there is no such entry; throws [KeyVaultUnavailableException] when
     * libsecret reports an error.
     */
    fun lookup(
        service: String,
        account: String,
    ): String? {
        val error = GErrorByRef()
        val secret =
            library.secret_password_lookup_sync(
                schema, null, error,
                serviceAttr, cString(service),
                accountAttr, cString(account),
                null,
            )
        val failure = error.error()
        if (failure != null) {
            // The secret is freed even on failure, so the native string does not leak before the
            // throw.
            secret?.let { library.secret_password_free(it) }
            throw KeyVaultUnavailableException("libsecret could not read the key: ${failure.message}")
        }
        if (secret == null) return null
        // The string is copied into the JVM before the free call, since the pointer is invalid
        // afterwards.
        val key = secret.getString(0)
        library.secret_password_free(secret)
        return key
    }

    /**
     * `true` when no item for [service] and [account] is there, locked ones included; asks for no
     * unlock. Throws [KeyVaultUnavailableException] when the keyring can't be searched, as
     * gnome-keyring answers for a locked item.
     */
    fun isAbsent(
        service: String,
        account: String,
    ): Boolean {
        val error = GErrorByRef()
        val items =
            library.secret_password_search_sync(
                schema, SEARCH_ALL, null, error,
                serviceAttr, cString(service),
                accountAttr, cString(account),
                null,
            )
        items?.let { library.g_list_free_full(it, NativeLibrary.getInstance("secret-1").getFunction("g_object_unref")) }
        error.error()?.let { throw KeyVaultUnavailableException("libsecret could not search the keyring: ${it.message}") }
        return items == null
    }

    fun clear(
        service: String,
        account: String,
    ) {
        // Clear failures are dropped in silence, and the GError out-parameter is null, so a
        // missing entry and a failed clear look the same.
        runCatching {
            library.secret_password_clear_sync(
                schema,
                null,
                null,
                serviceAttr, cString(service),
                accountAttr, cString(account),
                null,
            )
        }
    }

    private const val SCHEMA_NAME = "ai.garvozo.app"
    /**
     * With this flag, items are matched by attributes only, not by the schema name.
     */
    private const val SCHEMA_DONT_MATCH_NAME = 2
    private const val ATTRIBUTE_STRING = 0

    /** Locked items too, not only the first unlocked one. */
    private const val SEARCH_ALL = 2
}
