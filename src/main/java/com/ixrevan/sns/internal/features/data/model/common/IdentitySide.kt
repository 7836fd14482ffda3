package com.ixrevan.sns.internal.features.data.model.common

/** Which side of an identity document an upload shows. */
enum class IdentitySide {
    Front,
    Back,
}
