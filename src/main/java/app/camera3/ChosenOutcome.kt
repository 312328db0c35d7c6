/*
 * A TemplateSelection that carries one TemplateChoice.
 */
package app.camera3

import app.transfer2.TemplateChoice

data class ChosenOutcome(
        val choice: TemplateChoice
    ) : TemplateSelection {
        override fun toString(): String = "Chosen(choice=$choice)"
    }
