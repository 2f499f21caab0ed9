package br.com.pelbevel.app

/** Platform snapshot: totals, attention metrics, activity counts, users, feedback and system info. */
data class AdminPlatformSnapshot(
    val totals: List<AdminMetric>,
    val attention: List<AdminMetric>,
    val activity: Map<String, Int>,
    val users: List<AdminUserSummary>,
    val feedback: List<AdminFeedbackItem>,
    val system: Map<String, String>
)
