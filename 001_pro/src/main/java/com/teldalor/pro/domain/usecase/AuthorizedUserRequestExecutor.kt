package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.datastore.AuthSession

/** 优先按用户 UUID、其次按邮箱（忽略大小写）判断是否为同一账户，两者都缺失时才比较令牌。 */
internal fun AuthSession.isSameAccountAs(other: AuthSession): Boolean =
    when {
        // When both sides have a UUID, it alone decides; matching or differing emails are then
        // ignored.
        userUuid != null && other.userUuid != null -> userUuid == other.userUuid
        userEmail != null && other.userEmail != null -> userEmail.equals(other.userEmail, ignoreCase = true)
        else -> accessToken == other.accessToken ||
            refreshToken != null && refreshToken == other.refreshToken
    }
