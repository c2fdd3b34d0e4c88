/*
 * Picks up to two suggested actions for a notification by asking the text classifier for entity
 * links in its text. Each accepted link is classified again and turned into a NotificationAction.
 * Empty text, or text with no links, gives an empty list. Links are tried from the end of the text
 * backwards. A link is skipped when it has no entity type, its confidence is not above 0.9, or its
 * entity type has already given an action.
 */
package dralalio.launcher.notification

import android.content.Context
import androidx.textclassifier.TextClassification
import androidx.textclassifier.TextClassificationManager
import androidx.textclassifier.TextLinks
import androidx.textclassifier.TextLinks.TextLink

object SmartActionsProvider {

    fun suggestActions(launcherNotification: LauncherNotification, context: Context): List<NotificationAction> {
        val notificationText = launcherNotification.text
        if (notificationText.isEmpty()) {
            return emptyList()
        }

        val textClassificationManager = TextClassificationManager.of(context)
        val textClassifier = textClassificationManager.textClassifier
        val notificationTimeMillis = launcherNotification.timestamp

        // Limit how much text is given to classification
        val textToClassify = if (notificationText.length > textClassifier.maxGenerateLinksTextLength) {
            notificationText.subSequence(0, textClassifier.maxGenerateLinksTextLength)
        } else {
            notificationText
        }

        val linkRequest = TextLinks.Request.Builder(textToClassify).apply {
            setReferenceTime(notificationTimeMillis)
        }.build()
        val links = textClassifier.generateLinks(linkRequest)

        if (links.links.isEmpty()) {
            return emptyList()
        }

        val aiActions = ArrayList<NotificationAction>(2)
        val aiEntities = ArrayList<String>(2)

        // The comparator orders links by descending start, so a link near the end of the text is
        // tried before one near the start.
        for (link in links.links.sortedWith(LinkStartComparator())) {
            val entityCount = link.entityTypeCount
            // A link that reports no entity types is skipped, and only the first type is
            // considered.
            val entityType = if (entityCount > 0) link.getEntityType(0) else continue
            if (entityType == "") {
                continue
            }

            // The threshold is strict: a score of exactly 0.9 is rejected.
            if (link.getConfidenceScore(entityType) <= 0.9) {
                continue
            }

            // Only one action is made per entity type, so two qualifying links of the same type
            // give at most one action.
            if (aiEntities.contains(entityType)) {
                continue
            }

            // The second request covers only the linked span, so its range runs from 0 to the
            // span's length.
            val linkedText = textToClassify.subSequence(link.start, link.end)
            val classificationRequest = TextClassification.Request.Builder(
                linkedText,
                0,
                link.end - link.start,
            ).apply {
                setReferenceTime(notificationTimeMillis)
            }.build()
            val classification = textClassifier.classifyText(classificationRequest)

            // A link whose classification has no actions is skipped without using up one of the
            // two slots.
            val action = classification.actions.firstOrNull() ?: continue
            aiActions.add(NotificationAction.fromRemoteAction(action, context))
            aiEntities.add(entityType)

            if (aiActions.size >= 2) break
        }

        return aiActions
    }

    /**
     * Comparing o2 against o1 reverses the natural order, giving larger start offsets first.
     */
    private class LinkStartComparator : Comparator<TextLink> {
        override fun compare(o1: TextLink, o2: TextLink): Int {
            return compareValues(o2.start, o1.start)
        }
    }
}
