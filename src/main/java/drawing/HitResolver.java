package drawing;

import android.util.Pair;

import state.DrawState;

/**
 * Разрешает точку в клетку сетки модели.
 */
public class HitResolver {

    /**
     * Returns the cell under the point as (column, row), or null when the point lies outside the grid
     * (the right and bottom edges belong to no cell).
     */
    public Pair<Integer, Integer> resolve(DrawState state, int x, int y) {
        if (state.cellSize <= 0 || x < 0 || y < 0) {
            return null;
        }
        int column = (int) (x / state.cellSize);
        int row = (int) (y / state.cellSize);
        if (column >= state.columns || row >= state.rows) {
            return null;
        }
        return new Pair<>(column, row);
    }
}
