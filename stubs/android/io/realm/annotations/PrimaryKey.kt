// Stand-in for Realm Java (see ../Realm.kt): marks the field that keys an object in its class's store.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
