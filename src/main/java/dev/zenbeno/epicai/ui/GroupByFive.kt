package dev.zenbeno.epicai.ui

/** Buckets indices into groups of five. */
private val GroupByFive: (Int) -> Int = { idx: Int -> idx / 5 }
