package selsano.view.data.model.internal.user

/**
 * The logged-in user as the app keeps it on the device.
 */
data class User(
    val fullName: String?,
    val email: String?,
    val profileImagePath: String?,
    val contactPermission: Boolean?,
    val providerToken: String?
)
