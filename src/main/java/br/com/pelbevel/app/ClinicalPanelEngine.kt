/*
 * Builds a clinician's pre-session insight from one patient view while respecting the patient's
 * sharing flags. create filters check-ins and goals by those flags, averages the seven newest
 * check-ins and compares them with the seven before through direction. It then assembles a
 * Portuguese brief that always ends with a fixed disclaimer.
 */
package br.com.pelbevel.app

object ClinicalPanelEngine {
    /**
     * Returns null for an empty list, because average() yields NaN there.
     */
    private fun avg(values: List<Int>): Double? = values.average().takeIf { !it.isNaN() }

    /**
     * Differences under 0.6 count as stable: 3.5 against 3.0 gives a delta of 0.5, so "estável".
     * With higherIsConcern, a rise reads as concern and a fall as a reduction.
     */
    private fun direction(current: Double?, previous: Double?, higherIsConcern: Boolean = false): String {
        if (current == null || previous == null) return "sem comparação"
        val delta = current - previous
        return when {
            kotlin.math.abs(delta) < 0.6 -> "estável"
            delta > 0 && higherIsConcern -> "em alta"
            delta > 0 -> "melhora recente"
            higherIsConcern -> "redução recente"
            else -> "em queda"
        }
    }

    fun create(item: ClinicianPatientView): ClinicalPanelInsight {
        val canViewTrends = item.authorization.shareTrends
        val canViewGoals = item.authorization.shareGoals
        val canViewSummary = item.authorization.shareSummary
        // When trends are not shared this is an empty list, so every average, the signal and
        // lastRecordAt come out null and each direction reads "sem comparação".
        val records = if (canViewTrends) item.checkIns.sortedByDescending { it.createdAt } else emptyList()
        val recent = records.take(7)
        // Check-ins eight to fourteen by recency form the comparison window; with seven or fewer
        // records, the previous averages are null.
        val previous = records.drop(7).take(7)
        val mood = avg(recent.map { it.mood })
        val anxiety = avg(recent.map { it.anxiety })
        val energy = avg(recent.map { it.energy })
        val previousMood = avg(previous.map { it.mood })
        val previousAnxiety = avg(previous.map { it.anxiety })
        val previousEnergy = avg(previous.map { it.energy })
        val goals = if (canViewGoals) item.goals else emptyList()
        val completedGoals = goals.count { it.completed }
        val signal = if (canViewTrends) FollowUpSignalEngine.create(records) else null
        val brief = buildList {
            // The averages are non-null here because recent holds at least one record, so the
            // formatting never receives null.
            if (canViewTrends && recent.isNotEmpty()) {
                add(
                    "Nos registros recentes autorizados: humor ${String.format("%.1f", mood)}, " +
                        "ansiedade ${String.format("%.1f", anxiety)} e energia ${String.format("%.1f", energy)}."
                )
                signal?.let(::add)
            } else if (canViewTrends) {
                add("Não há registros compartilhados para calcular tendências no momento.")
            } else {
                add("Tendências emocionais não foram compartilhadas por este paciente.")
            }
            if (canViewGoals) {
                add(
                    if (goals.isEmpty()) "Não há metas compartilhadas no momento."
                    else "$completedGoals de ${goals.size} meta(s) compartilhada(s) estão marcadas como concluídas."
                )
            }
            if (canViewSummary) {
                add(
                    if (item.sessionSummary.isNullOrBlank()) "O paciente ainda não publicou um resumo para a próxima sessão."
                    else "Há um resumo preparado e explicitamente compartilhado pelo paciente para orientar a conversa."
                )
            }
            // Appended whatever is shared, so the brief is never empty.
            add("Use esta síntese apenas como apoio à preparação; ela não substitui escuta clínica, avaliação ou registro profissional.")
        }.joinToString(" ")
        return ClinicalPanelInsight(
            recentCheckInCount = recent.size, avgMood = mood, avgAnxiety = anxiety, avgEnergy = energy,
            moodDirection = direction(mood, previousMood), anxietyDirection = direction(anxiety, previousAnxiety, true),
            energyDirection = direction(energy, previousEnergy), completedGoals = completedGoals, totalGoals = goals.size,
            followUpSignal = signal, lastRecordAt = records.maxOfOrNull { it.createdAt }, preSessionBrief = brief
        )
    }
}
