package com.tellalix.chipdnamobile

import java.util.Locale

// Puts the DFEE2D tag ahead of all other tags
internal object GroupTagPriority : Function1<String, Comparable<*>> {
    override fun invoke(p1: String): Comparable<*> {
        // DFEE2D matches in any case; all other tags tie at 2.
        return if (p1.uppercase(Locale.ROOT) == "DFEE2D") 1 else 2
    }
}
