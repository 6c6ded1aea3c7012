package selsano.view.data.model.request.user

/**
 * The whole profile sent to the backend when the name, the campaign consent or the password changes.
 */
data class EditProfileRequest(
    val name: String?,
    val surname: String?,
    val email: String,
    val oldPassword: String?,
    val newPassword: String?,
    val newPasswordAgain: String?,
    val contactPermission: Boolean,
    val providerToken: String?
)
