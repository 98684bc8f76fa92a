// Stand-in for Realm Java (see Realm.kt): the model types and the configuration builder.
package io.realm

interface RealmModel

open class RealmObject : RealmModel

class RealmList<E> : ArrayList<E>()

class RealmConfiguration {
    class Builder {
        fun schemaVersion(schemaVersion: Long) = this
        fun name(filename: String) = this
        fun deleteRealmIfMigrationNeeded() = this
        fun build() = RealmConfiguration()
    }
}
