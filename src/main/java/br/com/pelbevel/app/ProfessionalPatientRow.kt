/*
 * Pairs a patient with its computed insight; each content flag needs the matching sharing
 * permission as well as data.
 */
package br.com.pelbevel.app

internal data class ProfessionalPatientRow(
    val patient: ClinicianPatientView,
    val insight: ClinicalPanelInsight
) {
    val hasSignal: Boolean get() = patient.authorization.shareTrends && insight.followUpSignal != null
    val hasGoals: Boolean get() = patient.authorization.shareGoals && insight.totalGoals > 0
    val hasSummary: Boolean get() = patient.authorization.shareSummary && !patient.sessionSummary.isNullOrBlank()
    /**
     * True when any of the three sharing permissions is granted, whether or not there is content.
     */
    val hasAuthorization: Boolean
        get() = patient.authorization.shareSummary || patient.authorization.shareTrends || patient.authorization.shareGoals
}
