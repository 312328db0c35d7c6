package app.camera3

import app.transfer2.TemplateChoice

data class StaleOutcome(
        val choice: TemplateChoice,
        val code: String
    ) : TemplateSelection {
        /**
         * Prints as Stale(...), not the default StaleOutcome(...) form.
         */
        override fun toString(): String = "Stale(choice=$choice, code=$code)"
    }
