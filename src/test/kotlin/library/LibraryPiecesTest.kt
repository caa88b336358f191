/*
 * Checks small library classes against worked numbers. The text spans each change a TextPaint or
 * FontMetricsInt, TextBoundaries gives word offsets, and GraphView is drawn before any layout. Two
 * CoordinatorLayout behaviours report a snackbar's offset to a listener, and ShowToast shows its
 * notice on the first call only. Each check builds its own objects from the application context.
 */
package library

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.mellaren.musicplayer.ConstraintLayoutBehaviour
import com.mellaren.musicplayer.RelativeLayoutBehaviour
import com.mellaren.musicplayer.ScrollOffsetListener
import com.mellaren.musicplayer.root.GraphView
import com.pridalio.ShowToast
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import text.boundary.TextBoundaries
import text.spans.BaselineShiftSpan
import text.spans.FixedLineHeightSpan
import text.spans.RelativeLetterSpacingSpan
import text.spans.SkewXSpan
import java.util.Locale

/** The library pieces do what their comments' examples say. */
@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    // text/spans

    @Test
    fun baselineShiftOfHalfAnAscentOfMinus27IsMinus13() {
        // Only ascent is overridden, so the span reads -27 from it.
        val paint = object : TextPaint() {
            override fun ascent() = -27f
        }
        BaselineShiftSpan(0.5f).updateDrawState(paint)
        // Half of -27 is -13.5; the expected -13 is that value cut toward zero.
        assertEquals(-13, paint.baselineShift)
    }

    @Test
    fun fixedLineHeightOf30RescalesDescent5Ascent20To6And24() {
        // The line is 25 high (20 above the baseline, 5 below).
        val metrics = Paint.FontMetricsInt().apply { ascent = -20; descent = 5 }
        FixedLineHeightSpan(30).chooseHeight("a", 0, 1, 0, 0, metrics)
        // Scaling 25 to 30 multiplies by 1.2: the descent 5 becomes 6 and the ascent -20 becomes
        // -24, and 6 + 24 = 30.
        assertEquals(6, metrics.descent)
        assertEquals(-24, metrics.ascent)
    }

    @Test
    fun relativeLetterSpacing2AtSize20IsATenthOfAnEm() {
        val paint = TextPaint().apply { textSize = 20f; textScaleX = 1f }
        RelativeLetterSpacingSpan(2f).updateDrawState(paint)
        // The expected 0.1 em is 2 divided by the text size of 20.
        assertEquals(0.1f, paint.letterSpacing, 1e-6f)
    }

    @Test
    fun skewOfPointOneInsideMinusQuarterIsMinusPointFifteen() {
        val paint = TextPaint().apply { textSkewX = -0.25f }
        SkewXSpan(0.1f).updateDrawState(paint)
        // The span adds to the paint's existing skew: -0.25 + 0.1 = -0.15.
        assertEquals(-0.15f, paint.textSkewX, 1e-6f)
    }

    // text/boundary

    @Test
    fun wordBoundariesAroundTheComma() {
        // The offsets are h at 0 to o at 4, the comma at 5, the space at 6, and w at 7 to d at 11.
        val boundaries = TextBoundaries(Locale.US, "hello, world")
        assertEquals(5, boundaries.following(0)) // end of "hello"
        assertEquals(6, boundaries.following(5)) // end of ","
        assertEquals(5, boundaries.preceding(6)) // start of ","
        assertEquals(7, boundaries.preceding(9)) // start of "world"
        assertEquals(6, boundaries.following(6)) // no word at the space: the offset itself
    }

    // root/GraphView

    @Test
    fun graphViewGivenFourBytesBeforeLayoutDrawsAllZeroPoints() {
        // The attribute set is empty and the view never gets a layout, so its size is 0 by 0.
        val view = GraphView(context, Robolectric.buildAttributeSet().build())
        view.setData(byteArrayOf(10, 64, -128, 127))
        var drawn: FloatArray? = null
        view.draw(object : Canvas() {
            override fun drawLines(pts: FloatArray, paint: Paint) {
                // The values are copied as they are at the call, so later changes to the array
                // cannot affect the check.
                drawn = pts.copyOf()
            }
        })
        // Sixteen zeros: drawLines takes four floats per line, which means four lines for the four
        // bytes, all collapsed to the origin by the zero size.
        assertArrayEquals(FloatArray(16), drawn, 0f)
    }

    // ConstraintLayoutBehaviour, RelativeLayoutBehaviour

    @Test
    fun constraintLayoutBehaviourReportsA48PxSnackbarThenZero() {
        // The listener is told -48, the snackbar's height, while the snackbar is shown, then 0
        // once it is removed.
        assertEquals(listOf(-48f, 0f), snackbarOffsets(::ConstraintLayoutBehaviour, ConstraintLayout(context)))
    }

    @Test
    fun relativeLayoutBehaviourReportsA48PxSnackbarThenZero() {
        assertEquals(listOf(-48f, 0f), snackbarOffsets(::RelativeLayoutBehaviour, RelativeLayout(context)))
    }

    /** What the behaviour tells its listener for a 48 px snackbar at rest, then removed. */
    private fun <V : View> snackbarOffsets(
        behaviour: (ScrollOffsetListener) -> CoordinatorLayout.Behavior<V>,
        child: V
    ): List<Float> {
        val offsets = mutableListOf<Float>()
        // Every offset the behaviour reports is collected in order.
        val tested = behaviour(ScrollOffsetListener { offsets.add(it) })
        val parent = CoordinatorLayout(context)
        // The snackbar is laid out at 200 by 48, and only its height is expected to reach the
        // listener.
        val snackbar = View(context).apply { layout(0, 0, 200, 48) }
        tested.onDependentViewChanged(parent, child, snackbar)
        tested.onDependentViewRemoved(parent, child, snackbar)
        return offsets
    }

    // com/pridalio/ShowToast (MainActivity.onCreate calls ShowToast.ModInfo(this))

    @Test
    fun noticeToastOnFirstStartOnly() {
        // A plain activity, set up fully, so ModInfo is called directly rather than through the
        // app's start.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShowToast.ModInfo(activity)
        assertEquals("Rebuild by Example Builder", ShadowToast.getTextOfLatestToast())
        // The first call also leaves a dialog showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Resetting the toast shadow means the count below reflects only the second call.
        ShadowToast.reset()
        ShowToast.ModInfo(activity)
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
