package dev.zenbeno.epicai

// A signed-in account.
data class Account(
    val email: String,
    val name: String,
    val photo: String?,
    val uid: String,
)
