/*
 * Keeps one Realm tied to the thread that opened it, keyed by thread name plus id, and reopens it
 * whenever get or open runs on another thread.
 */
package alerte.pollen.data.datasource

import io.realm.Realm

class DbConnector {

    private var db: Realm? = null
    private var threadUsed: String = ""

    fun getThreadUid(): String {
        return Thread.currentThread().name + "-" + Thread.currentThread().id
    }

    fun get(): Realm {
        if (this.db == null)
            this.open()

        if (getThreadUid() != this.threadUsed) {
            this.close()
            this.open()
        }

        return this.db!!
    }

    /**
     * open database
     */
    fun open() {
        if (this.db != null) {
            if (getThreadUid() != this.threadUsed) {
                this.close()
                threadUsed = getThreadUid()
                this.db = Realm.getDefaultInstance()
            }
        } else {
            threadUsed = getThreadUid()
            this.db = Realm.getDefaultInstance()
        }
    }

    /**
     * close database
     */
    fun close() {
        // On another thread the Realm is not closed, only dropped, since a Realm instance is
        // confined to the thread that opened it.
        if (getThreadUid() == this.threadUsed)
            this.db?.close()
        this.db = null
    }

}
