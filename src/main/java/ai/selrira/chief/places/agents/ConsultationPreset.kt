package ai.selrira.chief.places.agents

/** The limits on agents asking each other, as one of the two presets or custom numbers. */
enum class ConsultationPreset { CAREFUL, NORMAL, CUSTOM }
