package app.touch.canvas;

import android.content.Context;
import android.util.AttributeSet;

import data.DataSource;
import drawing.AttributeReader;
import drawing.HitResolver;
import drawing.Renderer;
import state.DrawState;

/**
 * Адаптер между внешним API и ядром рисования.
 * Дает доступ к модели (DrawState), считывает атрибуты,
 * передает отрисовку и события рендереру.
 */
public class TouchCanvasController {
    private DrawState model;       // Состояние отрисовки
    private Renderer renderer;     // Рисует и обрабатывает события
    private HitResolver hitResolver; // Разрешает точку по координатам
    private AttributeReader attributeReader; // Считывает атрибуты из XML

    public TouchCanvasController() {
        // The model is created first because the renderer and the attribute reader are built with
        // this same instance and share it.
        this.model = new DrawState();
        this.renderer = new Renderer(model);
        this.hitResolver = new HitResolver();
        this.attributeReader = new AttributeReader(model);
    }

    /**
     * Делегирует вызов отрисовки рендереру.
     */
    public void draw(android.graphics.Canvas canvas) {
        renderer.draw(canvas);
    }

    /**
     * A model created here would reach neither the renderer nor the attribute reader, because both
     * keep the instance they got in the constructor.
     */
    public DrawState getModel() {
        // Создает модель, если ее нет
        if (model == null) {
            model = new DrawState();
        }
        return model;
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        attributeReader.read(context, attrs); // Делегирует чтение XML-атрибутов
    }

    public android.util.Pair<Integer, Integer> resolvePoint(int x, int y) {
        // The hit test uses the controller's current model field.
        return hitResolver.resolve(model, x, y);
    }

    public void setCallback(Renderer.Callback callback) {
        renderer.setCallback(callback); // Передает обратные вызовы рендереру
    }

    public void onTouchEvent(android.view.MotionEvent event) {
        renderer.onTouchEvent(event); // Передает событие касания рендереру
    }

    public void setDataSource(DataSource dataSource) {
        renderer.setDataSource(dataSource); // Привязывает источник данных
    }
}
