/*
 * Test helper that writes a Compose screen to stdout as a title banner, followed by every node's
 * descriptions, texts and editable text, in tree order.
 */
package fr.galvavex.edrmobile

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot

/** Prints what a screen shows: the texts and descriptions of its semantics trees (dialogs too), in order. */
fun printScreen(rule: ComposeTestRule, title: String) {
    rule.waitForIdle()
    println("──── $title ────")
    // Depth first: each node's own labels print before its children's, so the output follows the
    // layout's nesting.
    fun walk(node: SemanticsNode) {
        val desc = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        val text = node.config.getOrNull(SemanticsProperties.Text).orEmpty()
        val edit = node.config.getOrNull(SemanticsProperties.EditableText)
        desc.forEach { println("  [$it]") }
        text.forEach { println("  $it") }
        if (edit != null) println("  «$edit»")
        node.children.forEach(::walk)
    }
    // The unmerged tree keeps each Text as its own node instead of folding it into its parent.
    rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
}
