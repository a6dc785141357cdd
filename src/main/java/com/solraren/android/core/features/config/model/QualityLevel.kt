package com.solraren.android.core.features.config.model

/**
 * Session-replay capture quality; its ordinal is the image quality value.
 */
enum class QualityLevel(val fps: Int) {
    LOW(1),
    MEDIUM(2),
    HIGH(4);

    companion object {
        fun valueOfIgnoreCase(name: String?): QualityLevel =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: MEDIUM
    }
}
