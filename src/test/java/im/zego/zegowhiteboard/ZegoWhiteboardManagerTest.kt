/*
 * Tests the ZegoWhiteboardManager singleton under Robolectric. Before each test it is initialised
 * with a listener that must report 0 at once, and after each test it is uninitialised. createBoard
 * creates a 16:9, three-page whiteboard view and runs the main looper so the creation callback
 * fires. layOut gives the view an exact 1600x900 size. stroke sends down, move and up touch
 * events. boardOf walks three child levels to the content view, whose graphs in z order show what
 * a stroke left on the board.
 */
package im.zego.zegowhiteboard

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import im.zego.zegowhiteboard.callback.IZegoWhiteboardCreateListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardGetListListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener
import im.zego.zegowhiteboard.core.ZegoWhiteboardContentView
import im.zego.zegowhiteboard.graph.BrushGraph
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The whiteboard of the live class: the manager creates and lists the room's whiteboards as views,
 * and what the user draws with the manager's tool lands on the board, when drawing is allowed.
 */
@RunWith(RobolectricTestRunner::class)
class ZegoWhiteboardManagerTest {

    private val manager = ZegoWhiteboardManager.getInstance()

    @Before
    fun initManager() {
        var initCode = -1
        manager.init(RuntimeEnvironment.getApplication(), object : IZegoWhiteboardInitListener {
            override fun onInit(errorCode: Int) {
                initCode = errorCode
            }
        })
        // No looper idling happens before this check, so init must call its listener
        // synchronously.
        assertEquals(0, initCode)
    }

    @After
    fun uninitManager() {
        // The manager is one shared instance, so it is uninitialised after every test.
        manager.uninit()
    }

    @Test
    fun createdWhiteboardComesBackWithItsDocumentAndIsListed() {
        val view = createBoard("lesson 1", "doc-1")
        val model = view.whiteboardViewModel
        assertEquals("lesson 1", model.name)
        assertEquals("doc-1", model.fileInfo.fileID)
        // The file type 8 and the three pages set in createBoard come back unchanged on the model.
        assertEquals(8, model.fileInfo.fileType)
        assertEquals(3, model.pageCount)

        var listed: Array<out ZegoWhiteboardView>? = null
        manager.getWhiteboardViewList(object : IZegoWhiteboardGetListListener {
            override fun onGetList(errorCode: Int, whiteboardViewList: Array<out ZegoWhiteboardView>?) {
                assertEquals(0, errorCode)
                listed = whiteboardViewList
            }
        })
        // The list callback only runs once the looper is idled; if it never runs, listed stays
        // null and the !! fails.
        idle()
        // any rather than single, so other boards in the list do not fail the check.
        assertTrue(listed!!.any {
            it.whiteboardViewModel.whiteboardID == model.whiteboardID && it.whiteboardViewModel.fileInfo.fileID == "doc-1"
        })
    }

    @Test
    fun penStrokeIsKeptOnTheBoardAndTheEraserTakesItOff() {
        val view = layOut(createBoard("draw", ""))
        // Drawing is switched on here; the look-only test skips this call and expects no graph.
        view.setCanDraw(true)
        // Tool 1 is the tool this test expects to leave a BrushGraph; tool 64, set below, is
        // expected to take it away.
        manager.setToolType(1)
        manager.setBrushColor(Color.BLUE)

        stroke(view, 100f to 100f, 200f to 150f, 300f to 220f)

        // single() fails if the three-point stroke left no graph or more than one.
        val stroke = boardOf(view).graphsInZOrder().single()
        assertTrue(stroke is BrushGraph)
        assertTrue("the SDK gave the stroke a graphic id", stroke.graphId > 0)
        assertEquals(Color.BLUE, stroke.color)

        manager.setToolType(64)
        // A one-point stroke is a down and an up at 200,150, the stroke's middle point.
        stroke(view, 200f to 150f)
        assertTrue(boardOf(view).graphsInZOrder().isEmpty())
    }

    @Test
    fun boardTheUserMayNotDrawOnOnlyScrolls() {
        val view = layOut(createBoard("look only", ""))
        manager.setToolType(1)

        stroke(view, 100f to 100f, 200f to 150f, 300f to 220f)

        // With drawing never allowed, the same stroke as in the pen test leaves the board empty.
        assertTrue(boardOf(view).graphsInZOrder().isEmpty())
    }

    private fun createBoard(name: String, fileId: String): ZegoWhiteboardView {
        val model = ZegoWhiteboardViewModel().apply {
            this.name = name
            // The 16:9 aspect matches the 1600x900 size that layOut gives the view.
            aspectWidth = 16
            aspectHeight = 9
            pageCount = 3
            fileInfo.fileID = fileId
            fileInfo.fileName = "$name.pdf"
            fileInfo.fileType = 8
        }
        var created: ZegoWhiteboardView? = null
        manager.createWhiteboardView(model, object : IZegoWhiteboardCreateListener {
            override fun onCreate(errorCode: Int, whiteboardView: ZegoWhiteboardView?) {
                assertEquals(0, errorCode)
                created = whiteboardView
            }
        })
        // onCreate is only delivered once the looper runs; if not, created stays null and the !!
        // fails.
        idle()
        return created!!
    }

    private fun layOut(view: ZegoWhiteboardView): ZegoWhiteboardView {
        // EXACTLY specs force the size whatever layout params the view has.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, 1600, 900)
        // Work posted during layout runs before any touch is sent.
        idle()
        return view
    }

    /** One finger down at the first point, moved through the others, and lifted at the last. */
    private fun stroke(view: View, vararg points: Pair<Float, Float>) {
        // All events share one downTime, so they form a single gesture.
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, point: Pair<Float, Float>) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, point.first, point.second, 0)
            view.dispatchTouchEvent(event)
            // Each event is recycled after dispatch, so none is reused across calls.
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, points.first())
        // With a single point, drop(1) is empty and only the down and up are sent.
        points.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, points.last())
    }

    /** ZegoWhiteboardView > ScrollWhiteboardViewParent > scroll view > board. */
    private fun boardOf(view: ZegoWhiteboardView): ZegoWhiteboardContentView {
        // Each cast throws ClassCastException if the view hierarchy differs from the one in the
        // KDoc.
        val parent = view.getChildAt(0) as ViewGroup
        val scrollView = parent.getChildAt(0) as ViewGroup
        return scrollView.getChildAt(0) as ZegoWhiteboardContentView
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
