/*
 * Two sparse arrays keyed by layout resource id, filled once by the static block through add, hold
 * each layout's expected root tag and its binding constructor. getDataBinder checks the root
 * view's tag before it builds a binding, and getLayoutId looks a tag up the other way. A layout
 * that was never registered gives null or 0.
 */
package androidx.databinding;

import android.util.SparseArray;
import android.view.View;

import app.ui.binding.CameraScanBindingImpl;
import app.ui.binding.OverlayCardBindingImpl;
import app.ui.binding.VisualizerBindingImpl;
import com.afw.retail.R;

/**
 * The mapper DataBindingUtil loads (no binding compiler here): each data-bound layout, with the root tag its layout
 * carries ("layout/<name>_0"), gives its hand-written binding. A layout is one more {@code add} line.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private interface Factory {
        ViewDataBinding create(DataBindingComponent component, View root);
    }

    private static final SparseArray<String> TAGS = new SparseArray<>();
    private static final SparseArray<Factory> FACTORIES = new SparseArray<>();

    static {
        add(R.layout.activity_scan_qr_code, "activity_scan_qr_code", CameraScanBindingImpl::new);
        add(R.layout.activity_visualizer, "activity_visualizer", VisualizerBindingImpl::new);
        add(R.layout.view_visualizer_overlay, "view_visualizer_overlay", OverlayCardBindingImpl::new);
    }

    private static void add(int layoutId, String name, Factory factory) {
        // For example, activity_visualizer is stored as "layout/activity_visualizer_0".
        TAGS.put(layoutId, "layout/" + name + "_0");
        FACTORIES.put(layoutId, factory);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Factory factory = FACTORIES.get(layoutId);
        if (factory == null) {
            return null;
        }
        // A missing or different root tag throws rather than binding the views of another layout;
        // a null tag also fails equals.
        if (!TAGS.get(layoutId).equals(view.getTag())) {
            throw new IllegalArgumentException("The tag for " + TAGS.get(layoutId) + " is invalid. Received: " + view.getTag());
        }
        return factory.create(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout is registered for several root views, so this returns null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A linear search over the registered tags, in which an unknown or null tag ends at 0.
        for (int i = 0; i < TAGS.size(); i++) {
            if (TAGS.valueAt(i).equals(tag)) {
                return TAGS.keyAt(i);
            }
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
