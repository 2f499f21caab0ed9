package br.com.pelbevel.app

import androidx.compose.runtime.MutableState

// State accessors and click handlers for the admin users screen. They read and write its
// state cells and handle the approve, reject and category filter actions.

private fun readCategory(categoryState: MutableState<String>): String = categoryState.value

private fun writeCategory(categoryState: MutableState<String>, value: String) {
    categoryState.value = value
}

private fun readSearchQuery(searchQueryState: MutableState<String>): String = searchQueryState.value

private fun writeSearchQuery(searchQueryState: MutableState<String>, value: String) {
    searchQueryState.value = value
}

private fun readExpandedUserId(expandedUserIdState: MutableState<String?>): String? = expandedUserIdState.value

/**
 * Null is accepted here.
 */
private fun writeExpandedUserId(expandedUserIdState: MutableState<String?>, value: String?) {
    expandedUserIdState.value = value
}

private fun readVisibleCount(visibleCountState: MutableState<Int>): Int = visibleCountState.value

private fun writeVisibleCount(visibleCountState: MutableState<Int>, value: Int) {
    visibleCountState.value = value
}

private fun readReviewTarget(reviewTargetState: MutableState<ProfessionalApplication?>): ProfessionalApplication? =
    reviewTargetState.value

private fun writeReviewTarget(reviewTargetState: MutableState<ProfessionalApplication?>, value: ProfessionalApplication?) {
    reviewTargetState.value = value
}

private fun readReviewAction(reviewActionState: MutableState<String?>): String? = reviewActionState.value

private fun writeReviewAction(reviewActionState: MutableState<String?>, value: String?) {
    reviewActionState.value = value
}

private fun readReviewNote(reviewNoteState: MutableState<String>): String = reviewNoteState.value

private fun writeReviewNote(reviewNoteState: MutableState<String>, value: String) {
    reviewNoteState.value = value
}

// Opens the review dialog for an application with the approve action and an empty note.
private fun selectForApproval(
    item: ProfessionalApplication,
    reviewTargetState: MutableState<ProfessionalApplication?>,
    reviewActionState: MutableState<String?>,
    reviewNoteState: MutableState<String>
) {
    writeReviewTarget(reviewTargetState, item)
    // These handlers set the action only to the plain strings "APPROVE" or "REJECT", so anything
    // reading this cell must compare against the same literals.
    writeReviewAction(reviewActionState, "APPROVE")
    // Clearing the note stops text typed during an earlier review from carrying over to the newly
    // selected application.
    writeReviewNote(reviewNoteState, "")
}

// Opens the review dialog for an application with the reject action and an empty note.
private fun selectForRejection(
    item: ProfessionalApplication,
    reviewTargetState: MutableState<ProfessionalApplication?>,
    reviewActionState: MutableState<String?>,
    reviewNoteState: MutableState<String>
) {
    // Both selection handlers replace the target, action and note together, so the three cells
    // describe one review.
    writeReviewTarget(reviewTargetState, item)
    writeReviewAction(reviewActionState, "REJECT")
    writeReviewNote(reviewNoteState, "")
}

private fun selectCategory(value: String, categoryState: MutableState<String>) {
    writeCategory(categoryState, value)
}

/**
 * Writes the same category cell as selectCategory and does not check that the value is one of the
 * offered options.
 */
private fun selectCategoryOption(value: String, categoryState: MutableState<String>) {
    writeCategory(categoryState, value)
}
