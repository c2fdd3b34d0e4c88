/*
 * Follows a widget from picking to removal through the component's widget host and the feed
 * manager's widget feed. A second test checks that the chooser screen rebuilds its preview row
 * when the dimension units change. Both tests install a widget provider before home starts, so the
 * picker can find it.
 */
package dralalio.launcher.widget

import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.SecondaryWidgetPreviewScreen
import unnamed.WidgetItem

@RunWith(RobolectricTestRunner::class)
class WidgetPickerTest {
    /** A picked widget (provider bound without asking) becomes the home widget feed item, takes the filled style and is removed again. */
    @Test
    fun pickedWidgetIsStoredStyledAndRemoved() {
        val info = TestLauncher.installWidgetProvider()
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        val component = TestLauncher.component()

        component.widgetHost.pickWidget(home, info)
        val feed = component.feedManager.widgetFeed
        // Binding and storing happen asynchronously, so the test waits until the feed holds a
        // WidgetItem.
        TestLauncher.settle { feed.feedItem is WidgetItem }
        val widget = feed.feedItem as WidgetItem
        assertEquals(info.provider, widget.widgetInfo.componentName)
        // A change of the placed widget keeps it in the widget feed.
        component.feedManager.onWidgetItemChanged(widget)
        // assertSame, not assertEquals: the very same item object must stay in the feed after the
        // change callback.
        assertSame(widget, feed.feedItem)

        component.widgetHost.setWidgetStyle(2)
        // The style set on the widget host is applied to the placed item, whose sizeMode reads
        // back 2.
        assertEquals(2, widget.sizeMode)

        // removeItem takes a list of items; after idling, the widget feed holds no item.
        feed.removeItem(listOf(widget))
        TestLauncher.idle()
        assertNull(feed.feedItem)
    }

    /** The chooser's preview row is rebuilt when the list height changes while the chooser is shown. */
    @Test
    fun chooserPreviewFollowsAHeightChange() {
        TestLauncher.installWidgetProvider()
        TestLauncher.acceptedTerms()
        val home = TestLauncher.startHome().get()
        val component = TestLauncher.component()
        TestLauncher.await { TestLauncher.modelIdle() }
        component.widgetHost.pickWidget(home)
        val chooser = component.homeScreen.getCurrentScreen() as SecondaryWidgetPreviewScreen
        // The chooser is loaded once it has two rows; the first is kept for comparison after the
        // resize.
        TestLauncher.await { chooser.hsiList.size == 2 }
        val preview = chooser.hsiList[0]
        component.dimensionUnits.setSize(1)
        component.dimensionUnits.recalculate()
        // A different object at index 0 shows that recalculation rebuilt the preview row instead
        // of reusing it.
        assertNotSame(preview, chooser.hsiList[0])
    }
}
