package br.com.pelbevel.app

/**
 * A user holds a role's permission when the role is in the user's permissions set (the own role by
 * default, plus any granted by the platform).
 */
fun LocalUser.hasPermission(role: UserRole): Boolean = role in permissions

@JvmName("userHasPermission")
fun hasPermission(user: LocalUser, role: UserRole): Boolean = user.hasPermission(role)
