package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/** Body of the backend's login request for a purchase. */
@Serializable
class LoginRequest(
    val purchaseToken: String,
    val skuId: String,
    val deviceId: String?,
    val keyId: String?,
)

/** The backend's login answer: a launcher token, or an error. */
@Serializable
class LoginResponse(
    val token: String? = null,
    val error: String? = null,
)
