package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Pair;
import android.view.MotionEvent;

import data.DataSource;
import state.DrawState;

/**
 * Рисует сетку модели цветами источника данных и сообщает обратному вызову,
 * на какую клетку пришлось касание.
 */
public class Renderer {

    /** Получает клетку, на которую опустился палец. */
    public interface Callback {
        void onCellTouched(int column, int row);
    }

    private final DrawState model;   // Общая модель (та же, что у контроллера)
    private final HitResolver hitResolver = new HitResolver();
    private final Paint paint = new Paint();
    private Callback callback;
    private DataSource dataSource;

    public Renderer(DrawState model) {
        this.model = model;
    }

    /**
     * Fills each cell with the data source's colour; draws nothing without a data source.
     */
    public void draw(Canvas canvas) {
        if (dataSource == null) {
            return;
        }
        float size = model.cellSize;
        for (int row = 0; row < model.rows; row++) {
            for (int column = 0; column < model.columns; column++) {
                paint.setColor(dataSource.getColor(column, row));
                canvas.drawRect(column * size, row * size, (column + 1) * size, (row + 1) * size, paint);
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A finger going down on a cell is reported to the callback; other actions and points outside
     * the grid are not.
     */
    public void onTouchEvent(MotionEvent event) {
        if (callback == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return;
        }
        Pair<Integer, Integer> cell = hitResolver.resolve(model, (int) event.getX(), (int) event.getY());
        if (cell != null) {
            callback.onCellTouched(cell.first, cell.second);
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
