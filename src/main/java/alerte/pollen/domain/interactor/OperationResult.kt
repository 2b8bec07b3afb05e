/*
 * Mutable result holder with a success flag, optional data or error, a loading state and a
 * message.
 */
package alerte.pollen.domain.interactor

data class OperationResult<T>(var isSuccess: Boolean) {
    var data: T? = null
    var error: Exception? = null
    var isLoading = false
    var errorMessage: String = ""
}
