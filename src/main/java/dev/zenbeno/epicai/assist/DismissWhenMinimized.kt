package dev.zenbeno.epicai.assist

/** Fires dismiss() once the view model has signalled a minimize request. */
internal fun AssistActivity.dismissWhenMinimized(dismiss: () -> Unit) {
    // Any positive tick counts, so a later call after one request dismisses again.
    if (vm.minimizeTick > 0) dismiss()
}
