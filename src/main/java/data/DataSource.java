package data;

/**
 * Источник данных рендерера: цвет каждой клетки сетки.
 */
public interface DataSource {
    int getColor(int column, int row);
}
