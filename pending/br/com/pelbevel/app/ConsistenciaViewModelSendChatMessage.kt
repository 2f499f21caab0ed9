package br.com.pelbevel.app

suspend fun ConsistenciaViewModel.sendChatMessage(clean: String) {
    // The local reply is computed first so it can stand in for a missing remote one.
    val localReply = SupportChatEngine.reply(clean, checkIns, goals)
    // The remote assistant is only asked when an API base URL is configured
    val remoteReply = if ("https://agenda-api.example".isNotBlank()) {
        BackendAiGateway.requestSupportChat(
            getApplication(),
            clean,
            chatMessages.takeLast(6),
            checkIns.take(7),
            goals.take(10)
        )
    } else {
        null
    }
    // A null or blank remote reply falls back to localReply.
    chatMessages = chatMessages + ChatMessage(text = remoteReply?.takeIf { it.isNotBlank() } ?: localReply, fromUser = false)
    // Cleared only after the reply is appended.
    chatProcessing = false
}
