/*
 * Keeps one process-wide queue of distinct messages for the user: scheduling ignores an exact
 * duplicate, and messages come out oldest first.
 */
package alerte.pollen

object InAppMessageManager {

    private val messages = mutableListOf<String>()

    fun scheduleMessageForUser(message: String){
        if(!messages.contains(message)) {
            messages.add(message)
        }
    }

    fun hasScheduledMessage(): Boolean{
        return messages.isNotEmpty()
    }

    /**
     * first() throws on an empty list, so callers check hasScheduledMessage beforehand.
     */
    fun getNextMessage(): String{
        val next = messages.first()
        messages.remove(next)
        return next
    }
}
