/*
 * Fills the shared DrawState from a view's TouchCanvas XML attributes. read writes columns, rows
 * and cell size straight into the model, whose fields the Renderer and HitResolver read.
 */
package drawing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.afw.retail.R;

import state.DrawState;

/**
 * Считывает XML-атрибуты холста (R.styleable.TouchCanvas) в общую модель;
 * отсутствующий атрибут оставляет значение модели.
 */
public class AttributeReader {
    private final DrawState model;

    public AttributeReader(DrawState model) {
        this.model = model;
    }

    public void read(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchCanvas);
        model.columns = a.getInt(R.styleable.TouchCanvas_canvasColumns, model.columns);
        model.rows = a.getInt(R.styleable.TouchCanvas_canvasRows, model.rows);
        // getDimension converts units such as dp to pixels, which matches HitResolver's pixel
        // maths.
        model.cellSize = a.getDimension(R.styleable.TouchCanvas_canvasCellSize, model.cellSize);
        a.recycle();
    }
}
