package dralalio.launcher.widget

import dralalio.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val feed = component.restoreManager.itemUpdater
        TestLauncher.settle { feed.feedItem is WidgetItem }
        val widget = feed.feedItem as WidgetItem
        assertEquals(info.provider, widget.widgetInfo.componentName)

        component.widgetHost.setWidgetStyle(2)
        assertEquals(2, widget.sizeMode)

        feed.removeItem(listOf(widget))
        TestLauncher.idle()
        assertNull(feed.feedItem)
    }
}
