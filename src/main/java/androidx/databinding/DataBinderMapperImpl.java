package androidx.databinding;

import android.util.SparseArray;
import android.view.View;

import app.ui.binding.OverlayCardBindingImpl;
import app.ui.binding.VisualizerBindingImpl;

/**
 * The mapper DataBindingUtil loads (the project has no binding compiler): each layout with a
 * hand-written binding, by its root tag "layout/NAME_0". To add a layout, add one put line.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private interface Factory {
        ViewDataBinding create(DataBindingComponent component, View root);
    }

    private static final SparseArray<String> NAMES = new SparseArray<>();
    private static final SparseArray<Factory> FACTORIES = new SparseArray<>();

    private static void put(int layoutId, String name, Factory factory) {
        NAMES.put(layoutId, name);
        FACTORIES.put(layoutId, factory);
    }

    static {
        put(com.afw.retail.R.layout.activity_visualizer, "activity_visualizer", VisualizerBindingImpl::new);
        put(com.afw.retail.R.layout.view_visualizer_overlay, "view_visualizer_overlay", OverlayCardBindingImpl::new);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Factory factory = FACTORIES.get(layoutId);
        if (factory == null) return null;
        Object tag = view.getTag();
        if (!("layout/" + NAMES.get(layoutId) + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + NAMES.get(layoutId) + " is invalid. Received: " + tag);
        }
        return factory.create(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no layout here has a merge root
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        for (int i = 0; i < NAMES.size(); i++) {
            if (("layout/" + NAMES.valueAt(i) + "_0").equals(tag)) return NAMES.keyAt(i);
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // the layouts declare no variables: BR holds only _all (0)
        return id == 0 ? "_all" : null;
    }
}
