/*
 * Drives TouchCanvasController under Robolectric with a 3 x 2 grid of 10 px cells read from a
 * built AttributeSet, so the grid covers x from 0 to 30 and y from 0 to 20. A Canvas subclass
 * records each drawRect call as its edges and colour, and ShadowLog captures what the callback
 * logs. The tests check the drawing, point resolution and which touches reach the callback. No
 * cell resolves until the attributes have been read.
 */
package app.touch.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.afw.retail.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TouchCanvasControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The cell size is given in px, so it reads as exactly 10 whatever the screen density.
     */
    private final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.canvasColumns, "3")
            .addAttribute(R.attr.canvasRows, "2")
            .addAttribute(R.attr.canvasCellSize, "10px")
            .build();
    private final List<String> drawn = new ArrayList<>();
    private final Canvas canvas = new Canvas() {
        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Each rectangle is stored as "left,top,right,bottom:colour". Opaque colours are
            // negative ints, so Integer.toHexString prints all 8 digits: ff000000 for BLACK and
            // ffffffff for WHITE.
            drawn.add(left + "," + top + "," + right + "," + bottom + ":" + Integer.toHexString(paint.getColor()));
        }
    };

    @Test
    public void readmeExampleReadsDrawsAndReportsTouches() {
        // The README's example, line for line
        TouchCanvasController controller = new TouchCanvasController();
        controller.readAttributes(context, attrs);
        // A cell is black when its column and row add up to an even number: (0,0) is black, while
        // (1,0) and (0,1) are white.
        controller.setDataSource((column, row) -> (column + row) % 2 == 0 ? Color.BLACK : Color.WHITE);
        controller.setCallback((column, row) -> Log.i("canvas", "cell " + column + "," + row));
        controller.draw(canvas);
        // The arguments are MotionEvent.obtain(downTime, eventTime, action, x, y, metaState). x =
        // 25 falls in column 2 (20 to 30) and y = 5 in row 0, which gives the logged "cell 2,0".
        controller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 25, 5, 0));
        Pair<Integer, Integer> cell = controller.resolvePoint(25, 15);

        assertEquals(3, controller.getModel().columns);
        assertEquals(2, controller.getModel().rows);
        assertEquals(10f, controller.getModel().cellSize, 0f);
        // Rectangles arrive row by row, with columns left to right, and each spans column*10 to
        // column*10+10 across and row*10 to row*10+10 down.
        assertEquals(List.of("0.0,0.0,10.0,10.0:ff000000", "10.0,0.0,20.0,10.0:ffffffff",
                "20.0,0.0,30.0,10.0:ff000000", "0.0,10.0,10.0,20.0:ffffffff",
                "10.0,10.0,20.0,20.0:ff000000", "20.0,10.0,30.0,20.0:ffffffff"), drawn);
        assertEquals("cell 2,0", ShadowLog.getLogsForTag("canvas").get(0).msg);
        assertEquals(Pair.create(2, 1), cell);
    }

    @Test
    public void pointsOffTheGridResolveToNothing() {
        TouchCanvasController controller = new TouchCanvasController();
        assertNull("no cells before the attributes are read", controller.resolvePoint(0, 0));
        controller.readAttributes(context, attrs);
        assertEquals(Pair.create(0, 0), controller.resolvePoint(0, 0));
        assertEquals(Pair.create(2, 1), controller.resolvePoint(29, 19));
        // x = 30 is one past the last column: 30 / 10 = 3, which equals the column count.
        assertNull("right edge", controller.resolvePoint(30, 0));
        assertNull("bottom edge", controller.resolvePoint(0, 20));
        // -5 / 10 truncates toward zero to 0, so a point left of the grid has to be refused
        // without relying on that quotient.
        assertNull("left of the grid", controller.resolvePoint(-5, 0));
        assertNull("above the grid", controller.resolvePoint(0, -5));
    }

    @Test
    public void onlyAFingerGoingDownOnACellIsReported() {
        TouchCanvasController controller = new TouchCanvasController();
        controller.readAttributes(context, attrs);
        List<String> cells = new ArrayList<>();
        controller.setCallback((column, row) -> cells.add(column + "," + row));
        // A move and an up inside cell (0,0), and a down at x = 35 (column 3, off the grid), must
        // all be ignored; only the down in cell (1,1) is reported.
        controller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0));
        controller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        controller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 35, 5, 0));
        controller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 15, 0));
        assertEquals(List.of("1,1"), cells);
    }
}
