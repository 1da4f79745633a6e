/*
 * Compares two tags by their index in IdTechConfigurationGenerator.ApplicationTags, looking each
 * up in uppercase.
 */
package com.tellalix.chipdnamobile

import java.util.Locale

// Orders tags by their position in IdTechConfigurationGenerator.ApplicationTags
class ApplicationTagComparator : Comparator<String> {

    override fun compare(o1: String, o2: String): Int {
        // A tag missing from the list gets index -1, so it sorts before every listed tag.
        return compareValues(
            IdTechConfigurationGenerator.ApplicationTags.indexOf(o1.toUpperCase(Locale.ROOT)),
            IdTechConfigurationGenerator.ApplicationTags.indexOf(o2.toUpperCase(Locale.ROOT))
        )
    }
}
