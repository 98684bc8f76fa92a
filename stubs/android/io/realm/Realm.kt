// Stand-in for Realm Java, whose native library runs only on Android: an in-memory store with only the members
// that the app calls. Objects are kept per class by their @PrimaryKey field and queried by field name.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.util.concurrent.ConcurrentHashMap

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    var isClosed = false
        private set

    fun close() {
        isClosed = true
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> =
        RealmQuery(tableOf(clazz).values.map { clazz.cast(it)!! })

    fun <E : RealmModel> copyFromRealm(realmObject: E): E = realmObject

    fun insertOrUpdate(realmObject: RealmModel) {
        tableOf(realmObject.javaClass)[primaryKeyOf(realmObject)] = realmObject
    }

    fun insertOrUpdate(realmObjects: Collection<RealmModel>) = realmObjects.forEach { insertOrUpdate(it) }

    fun delete(clazz: Class<out RealmModel>) = tableOf(clazz).clear()

    // The transaction runs at once; the callbacks come later on the calling looper, as Realm delivers them,
    // unless the returned task is cancelled first
    fun executeTransactionAsync(transaction: Transaction) = executeTransactionAsync(transaction, {}, {})

    fun executeTransactionAsync(transaction: Transaction,
                                onSuccess: Transaction.OnSuccess,
                                onError: Transaction.OnError): RealmAsyncTask {
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        val task = RealmAsyncTask()
        try {
            transaction.execute(this)
            handler.post { if (!task.isCancelled) onSuccess.onSuccess() }
        } catch (e: Exception) {
            handler.post { if (!task.isCancelled) onError.onError(e) }
        }
        return task
    }

    companion object {
        private val tables = ConcurrentHashMap<Class<*>, MutableMap<Any?, Any>>()

        private fun tableOf(clazz: Class<*>) = tables.getOrPut(clazz) { ConcurrentHashMap() }

        private fun primaryKeyOf(realmObject: Any): Any? =
            realmObject.javaClass.declaredFields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
                ?.apply { isAccessible = true }?.get(realmObject) ?: realmObject

        // A new process starts with an empty store
        fun init(context: Context) = tables.clear()

        fun setDefaultConfiguration(configuration: RealmConfiguration) {}

        fun getDefaultInstance(): Realm = Realm()
    }
}

class RealmAsyncTask {
    @Volatile
    var isCancelled = false
        private set

    fun cancel() {
        isCancelled = true
    }
}
