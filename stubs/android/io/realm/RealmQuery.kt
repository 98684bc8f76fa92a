// Stand-in for Realm Java (see Realm.kt): a query over a snapshot of one class's objects.
package io.realm

class RealmQuery<E>(private val items: List<E>) {

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = RealmQuery(items.filter { fieldOf(it, fieldName) == value })

    fun contains(fieldName: String, value: String): RealmQuery<E> =
        RealmQuery(items.filter { (fieldOf(it, fieldName) as? String)?.contains(value) == true })

    fun findAll(): RealmResults<E> = RealmResults(items)

    fun findFirst(): E? = items.firstOrNull()

    private fun fieldOf(item: E, fieldName: String): Any? =
        item!!.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }.get(item)
}

class RealmResults<E>(items: List<E>) : ArrayList<E>(items)
